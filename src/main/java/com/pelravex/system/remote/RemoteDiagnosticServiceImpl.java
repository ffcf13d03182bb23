/*
 * Runs diagnostics on the remote host and copies the resulting support archive into a local file.
 * runDiagnostics first creates or truncates the destination, then executes the diagnostics task.
 * It wraps the archive named in the reply as a read-only RemoteFileImpl and copies it with
 * RemoteFileServiceImpl.copyToLocal. Both the remote handle and the local channel are closed
 * whatever the outcome.
 */
package com.pelravex.system.remote;

import com.pelravex.service.file.RemoteFile;
import com.pelravex.service.host.DiagnosticService;
import com.pelravex.system.Host;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

class RemoteDiagnosticServiceImpl implements DiagnosticService {
    private final ProtocolProvider provider;
    private final Host host;

    RemoteDiagnosticServiceImpl(final Host host, final ProtocolProvider provider) {
        this.provider = provider;
        this.host = host;
    }

    public Host getHost() {
        return host;
    }

    public void runDiagnostics(final File dst) throws IOException, CfgdException {
        FileChannel fc = openOutputFile(dst);

        RemoteFile rf = null;
        try {
            @SuppressWarnings("unchecked")
            DefaultTask<CfgdDiagInfoCmd> task =
                    DefaultTask.runDiagnostics((short) 0);
            CfgdDiagInfoCmd cmd = provider.execute(task).getCommand();

            // The archive id from the reply serves as the remote file descriptor, and the transfer
            // size sets the chunk size.
            rf = new RemoteFileImpl(provider, RemoteFile.Location.SUPPORT_ARCHIVE,
                    cmd.getFilename(), true, false, cmd.getTransferSize(),
                     cmd.getFileSize(), cmd.getArchiveId());

            RemoteFileServiceImpl.copyToLocal(rf, fc);
        } finally {
            // Close failures are swallowed so they cannot replace an exception thrown by the copy.
            try {
                if (rf != null) {
                    rf.close();
                }
            } catch (IOException e) { }
            try {
                fc.close();
            } catch (IOException e) { }
        }
    }

    public void runLocalScript(final File script, final File dst) throws IOException {
        // Always fails with IOException.
        throw new IOException("not implemented");
    }

    /**
     * Opens dst for writing and empties it. If truncation fails, the channel is closed and a file
     * this call created is deleted, so no empty file is left behind.
     */
    private static FileChannel openOutputFile(final File dst) throws IOException {
        boolean created = !dst.exists();
        FileChannel fc = new RandomAccessFile(dst, "rw").getChannel();
        try {
            return fc.truncate(0);
        } catch (IOException ioe) {
            try {
                fc.close();
            } catch (IOException e) { }

            if (created) {
                dst.delete();
            }
            throw ioe;
        }
    }
}
