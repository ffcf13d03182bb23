/*
 * Client-side SnmpService that sends each operation to the agent as an SnmpTask through the
 * protocol provider, with configurations carried as XML plus a generation number. Reads and status
 * queries report every failure as RemoteException. Commit and test report agent refusals as
 * SnmpException, and a stale generation as SnmpGenerationException. The MIB archive is first
 * created by the agent, then downloaded as a temporary remote file.
 */
package com.pelravex.system.remote;

import com.pelravex.service.MarshalException;
import com.pelravex.service.UnmarshalException;
import com.pelravex.service.file.RemoteFile;
import com.pelravex.service.snmp.ServiceState;
import com.pelravex.service.snmp.ServiceStates;
import com.pelravex.service.snmp.SnmpConfiguration;
import com.pelravex.service.snmp.SnmpException;
import com.pelravex.service.snmp.SnmpGenerationException;
import com.pelravex.service.snmp.SnmpService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Reads, commits and tests the agent's SNMP configuration, exchanged as the XML form of
 * {@link SnmpConfiguration}.
 */
class RemoteSnmpServiceImpl implements SnmpService {
    private final ProtocolProvider provider;

    RemoteSnmpServiceImpl(final RemoteHost host, final ProtocolProvider provider) {
        this.provider = provider;
    }

    public SnmpConfiguration getSnmpConfiguration() throws java.rmi.RemoteException {
        return getConfiguration(SnmpTask.getSnmpConfig());
    }

    public SnmpConfiguration getDefaultSnmpConfiguration() throws java.rmi.RemoteException {
        return getConfiguration(SnmpTask.getSnmpDefaultConfig());
    }

    public int setSnmpConfiguration(SnmpConfiguration cfg, boolean override)
            throws SnmpException, java.rmi.RemoteException {
        // Generation 0 makes the agent skip its check for changes made since cfg was read.
        int generation = override ? 0 : cfg.getGeneration();
        // The generation returned by the agent belongs to the newly stored configuration and is
        // what the next commit must present.
        return execute(SnmpTask.setSnmpConfig(generation, toXml(cfg))).getGeneration();
    }

    public void testSnmpConfiguration(SnmpConfiguration cfg) throws SnmpException, java.rmi.RemoteException {
        // The reply carries nothing used here; success means the agent accepted the configuration,
        // and a refusal arrives as SnmpException.
        execute(SnmpTask.testSnmpConfig(toXml(cfg)));
    }

    public ServiceStates getSnmpServiceStates() throws java.rmi.RemoteException {
        try {
            int flags = provider.execute(SnmpTask.getSnmpStatus()).getResult().getFlags();
            ServiceState[] states = ServiceState.values();
            // The snmpd state is the ServiceState whose ordinal is the masked field. The trapd
            // field is masked and shifted down by 2 to become an ordinal. A field value beyond the
            // enum's size would throw ArrayIndexOutOfBoundsException.
            return new ServiceStates(states[flags & CfgdSnmpArgs.FLAGS_SNMPD_MASK],
                                     states[(flags & CfgdSnmpArgs.FLAGS_TRAPD_MASK) >> 2]);
        } catch (CfgdException e) {
            throw new RemoteException(e.getMessage(), e);
        } catch (IOException e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    public byte[] getCustomMibs() throws IOException {
        CfgdCreateFileArgs args;
        try {
            // The agent first packs the MIB files into a file on its side and answers with its ID,
            // file size and transfer size, which the reads below use.
            args = provider.execute(DefaultTask.createMibArchive()).getResponse();
        } catch (CfgdException e) {
            throw new RemoteException(e.getMessage(), e);
        }

        RemoteFile rf = new RemoteFileImpl(provider, RemoteFile.Location.TEMP, "$mibs", true, false,
                args.getTransferSize(), args.getFileSize(), args.getFileId());
        try {
            // The buffer is sized from the file size the agent reported. The loop reads until the
            // buffer is full or read returns -1.
            ByteBuffer data = ByteBuffer.allocate((int) args.getFileSize());
            while (data.hasRemaining() && rf.read(data) > -1) {
            }
            // The copy is trimmed to the bytes actually read, so a file that ends early yields a
            // shorter array rather than trailing zeros.
            return Arrays.copyOf(data.array(), data.position());
        } finally {
            // A failure on close is swallowed so it cannot replace the returned data or an
            // exception already in flight.
            try {
                rf.close();
            } catch (IOException e) { }
        }
    }

    private SnmpConfiguration getConfiguration(SnmpTask task) throws java.rmi.RemoteException {
        try {
            CfgdSnmpArgs result = provider.execute(task).getResult();
            // The generation is attached to the parsed configuration so it can be presented again
            // when the configuration is committed.
            return SnmpConfiguration.fromXml(result.getXmlData(), result.getGeneration());
        } catch (CfgdException e) {
            throw new RemoteException(e.getMessage(), e);
        } catch (IOException e) {
            throw new RemoteException(e.getMessage(), e);
        } catch (UnmarshalException e) {
            // An XML parse failure is reported separately, since it concerns the stored data and
            // not the connection.
            throw new RemoteException("The stored SNMP configuration is corrupt.", e);
        }
    }

    private CfgdSnmpArgs execute(SnmpTask task) throws SnmpException, java.rmi.RemoteException {
        try {
            return provider.execute(task).getResult();
        } catch (CfgdException e) {
            // Only the generation error gets its own type, so callers can offer to reread the
            // configuration or retry with override.
            if (e.getProtocolError() == CfgdException.CFGD_ERROR_CFG_GENERATION) {
                throw new SnmpGenerationException(e.getMessage(), e);
            }
            throw new SnmpException(e.getMessage(), e);
        } catch (IOException e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    /**
     * Marshalling failures surface as SnmpException, before anything is sent.
     */
    private static String toXml(SnmpConfiguration cfg) throws SnmpException {
        try {
            return cfg.toXml();
        } catch (MarshalException e) {
            throw new SnmpException(e.getMessage(), e);
        }
    }
}
