/*
 * Sends one text command to the adapter and returns the reply text; failures surface as
 * IOException.
 */
package com.pelravex.hba.vda;

import java.io.IOException;

/**
 * Sends a text command to the adapter's command line interface and returns its reply.
 */
public interface CLI {

  public String execute(String command) throws IOException;
}
