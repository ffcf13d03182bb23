/*
 * Maps remote file operations onto tasks run through a ProtocolProvider, and wraps each reply's
 * file id, size and transfer size in a RemoteFileImpl. getSystemLog, open and create each run one
 * task interruptibly and turn an interrupt into a ClosedByInterruptException that keeps the
 * original as its cause. delete instead restores the thread's interrupt flag. transfer uploads a
 * local file in 128 KiB chunks through create and write, and copyToLocal streams a remote file
 * into a local channel the same way.
 */
package com.pelravex.system.remote;

import com.pelravex.service.file.RemoteFile;
import com.pelravex.service.file.RemoteFileService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;

class RemoteFileServiceImpl implements RemoteFileService {

	private final ProtocolProvider provider;

	RemoteFileServiceImpl(ProtocolProvider provider) {
		this.provider = provider;
	}

	@Override
	public RemoteFile getSystemLog() throws IOException, CfgdException {
		try {
			DefaultTask<CfgdCreateFileArgs> create = provider.executeInterruptibly(
					DefaultTask.createOsLog());
			CfgdCreateFileArgs cmd = create.getResponse();
			return new RemoteFileImpl(provider,  RemoteFile.Location.TEMP, "$syslog",
					true, false,  cmd.getTransferSize(), cmd.getFileSize(), cmd.getFileId());
		} catch (InterruptedException ie) {
			throw (IOException)new ClosedByInterruptException().initCause(ie);
		}
	}

	@Override
	public RemoteFile open(RemoteFile.Location location, String name, String mode) throws IOException, CfgdException {
		try {
			boolean read = mode.contains("r");
			boolean write = mode.contains("w");
			// Exactly one character, either r or w, is accepted: "rw" fails the length test, and
			// "x" fails because read and write are both false.
			if ((mode.length() != 1) || (read == write)) {
				throw new IllegalArgumentException("Illegal file mode: " + mode);
			}
			// open mode: 1 = read, 2 = write
			short mod = (read) ? (short) 1 : (short) 2;
			FileTask<CfgdFileOpenCmd> open = FileTask.open(RemoteFileImpl.getLocation(location), name, mod);
			// The name is taken from the command before it executes, so the returned file carries
			// the filename as the task holds it.
			name = open.getCommand().getFilename();
			open = provider.executeInterruptibly(open);
			CfgdFileOpenCmd cmd = open.getCommand();
			return new RemoteFileImpl(provider,  location, name, read, write,  cmd.getTransferSize(),
					cmd.getFileSize(), cmd.getFileId());
		} catch (InterruptedException ie) {
			throw (IOException)new ClosedByInterruptException().initCause(ie);
		}
	}

	@Override
	public RemoteFile create(String name) throws IOException, CfgdException {
		try {
			// Opens in write mode (2) without a location, and the result is reported as a TEMP
			// file of size 0.
			FileTask<CfgdFileOpenCmd> open = FileTask.open(name, (short) 2);
			name = open.getCommand().getFilename();
			open = provider.executeInterruptibly(open);
			CfgdFileOpenCmd cmd = open.getCommand();
			return new RemoteFileImpl(provider,  RemoteFile.Location.TEMP, name, false, true, cmd.getTransferSize(),
					0,  cmd.getFileId());
		} catch (InterruptedException ie) {
			throw (IOException)new ClosedByInterruptException().initCause(ie);
		}
	}

	@Override
	public void delete(RemoteFile.Location location, String name) throws IOException, CfgdException {
		FileTask<CfgdFileDeleteCmd> delete = FileTask.delete(RemoteFileImpl.getLocation(location), name);
		try {
			provider.executeInterruptibly(delete);
		} catch (InterruptedException ie) {
			// An interrupt is not rethrown here; the flag is set again and the method returns
			// normally.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public RemoteFile transfer(File local) throws IOException, CfgdException {
		if (!local.isFile()) {
			throw new IOException("Only files can be transferred");
		}
		ByteBuffer data = ByteBuffer.allocate(131072);
		RandomAccessFile raf = new RandomAccessFile(local,"r");
		RemoteFile dst = null;
		FileChannel src = raf.getChannel();
		try {
			dst = this.create(local.getName());
			long size = src.size();
			// size counts down the bytes still to send. A 300000-byte file goes out in passes of
			// 131072, 131072 and 37856 bytes. An empty file skips the loop, but the remote file is
			// still created.
			while (size > 0) {
				while (data.hasRemaining() && (src.read(data) > -1)) {
				}
				data.flip();
				size -= data.remaining();
				while (data.hasRemaining()) {
					dst.write(data);
				}
				data.clear();
			}
		} finally {
			// Only the local file is closed; dst is returned without being closed here.
			try {raf.close();} catch( IOException x){}
		}
		return dst;
	}

	static void copyToLocal( RemoteFile src, FileChannel dst ) throws IOException {
		ByteBuffer data = ByteBuffer.allocate(131072);
		int read = 0;
		// read keeps the last result, so the loop stops after the pass that reached -1, once that
		// final partial buffer has been written.
		while (read >= 0) {
			while (data.hasRemaining() && (read = src.read(data)) > -1) {
			}
			data.flip();
			while (data.hasRemaining()) {
				dst.write(data);
			}
			data.clear();
		}
	}

}
