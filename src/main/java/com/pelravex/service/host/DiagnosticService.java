/*
 * Runs diagnostics into a destination path, or runs a local script given a script path and a log
 * path. It also reports the Host it works against.
 */
package com.pelravex.service.host;

import com.pelravex.system.Host;
import com.pelravex.system.remote.CfgdException;

import java.io.File;
import java.io.IOException;

public interface DiagnosticService {
    
    void runDiagnostics(File dstPath)
            throws IOException, CfgdException;
    
    void runLocalScript(File scriptPath, File logPath)
            throws IOException, CfgdException;
    
    Host getHost();
}
