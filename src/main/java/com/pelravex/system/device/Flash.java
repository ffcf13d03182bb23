/*
 * Describes access to a device's flash memory: whether it can be reached, reading it to a stream,
 * writing from a URL, checking a URL, and reading versions.
 */
package com.pelravex.system.device;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

public interface Flash {

    public boolean isAccessible();

    public void read(Object source, OutputStream out) throws IOException;

    public void write(URL url) throws IOException;

    public String getVersion() throws FlashException;

    public String check(URL url) throws IOException;

    public String getVersion(URL url) throws IOException;
}
