/*
 * Installs a driver on a remote host: the local file is copied across, a driver-update task runs
 * against the copy's remote name, and the returned bit mask and message become an
 * InstallationStatus. I/O and remote-daemon failures become InstallationException. An interrupt
 * becomes InterruptedInstallationException, with the thread's interrupt flag set again.
 */
package com.pelravex.system.remote;

import com.pelravex.service.file.RemoteFile;
import com.pelravex.service.file.RemoteFileService;
import com.pelravex.service.host.DriverInstallService;
import com.pelravex.service.host.InstallationException;
import com.pelravex.service.host.InstallationStatus;
import com.pelravex.service.host.InterruptedInstallationException;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

public class RemoteInstallationServiceImpl implements DriverInstallService {
    private final ProtocolProvider provider;
    private final RemoteFileService fileService;

    RemoteInstallationServiceImpl(ProtocolProvider provider, RemoteFileService fileService) {
        this.provider = provider;
        this.fileService = fileService;
    }


    @Override
    public InstallationStatus installDriver(File file) throws InstallationException {
        RemoteFile remote = null;

        try {
            remote = this.fileService.transfer(file);

            // done with the file transfer
            remote.close();

            final CfgdDriverUpdateCmd update = provider.executeInterruptibly(DefaultTask.driverUpdate(remote.getName())).getCommand();
            final int bitFlags = update.getFlags();

            // each set bit maps to the flag with the same ordinal
            final EnumSet<InstallationStatus.Flags> flags = EnumSet.noneOf(InstallationStatus.Flags.class);
            for (InstallationStatus.Flags flag : InstallationStatus.Flags.values()) {
                // Example: a mask of 5 (binary 101) adds the flags with ordinals 0 and 2 and
                // leaves out ordinal 1.
                if ((bitFlags & (1 << flag.ordinal())) != 0)
                    flags.add(flag);
            }

            return new InstallationStatus(flags, update.getMessage());
        } catch (IOException ioe) {
            throw new InstallationException(ioe.getMessage(), ioe);
        } catch (CfgdException ce) {
            final String msg = ce.getAdditionalMessage();
            if (msg != null) {
                // When the exception carries extra detail, that detail is passed on as a second
                // message.
                throw new InstallationException(ce.getMessage(), msg, ce);
            }
            throw new InstallationException(ce.getMessage(), ce);
        } catch (InterruptedException ie) {
            // Catching InterruptedException clears the interrupt flag, so it is set again for
            // callers further up the stack.
            Thread.currentThread().interrupt();
            throw new InterruptedInstallationException(ie);
        } finally {
            try {
                // remote is still null if the transfer itself threw. Errors from this close are
                // swallowed so they cannot replace the result or the exception already on its way
                // out.
                if (remote != null)
                    remote.close();
            } catch (IOException ioe) {
            }
        }
    }
}
