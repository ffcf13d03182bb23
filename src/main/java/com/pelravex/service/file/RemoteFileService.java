/*
 * Declares how callers get RemoteFile handles: the system log, a newly created file, an existing
 * file opened by location, name and mode, or a local File sent over by transfer. Deletion works by
 * location and name.
 */
package com.pelravex.service.file;

import com.pelravex.system.remote.CfgdException;

import java.io.File;
import java.io.IOException;

public interface RemoteFileService {
    
    RemoteFile getSystemLog() throws IOException, CfgdException;
    
    RemoteFile create(String name) throws IOException, CfgdException;
    
    void delete(RemoteFile.Location loc, String name)
            throws IOException, CfgdException;
    
    RemoteFile open(RemoteFile.Location loc, String name, String mode)
            throws IOException, CfgdException;
    
    RemoteFile transfer(File file) throws IOException, CfgdException;
}
