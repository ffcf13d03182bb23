/*
 * Represents one host as a node in the device tree, with an icon chosen by whether the host is
 * local and a label of its host name or primary address. The constructor registers three tab
 * panels. The SNMP tab starts with a not-connected message and swaps in an SnmpPanel or an error
 * message when the host reports a connection. compareTo puts the local host first, then hosts
 * whose address resolves to a name, sorted by name, then unresolved hosts sorted by address bytes.
 */
package com.pelravex.hbaconfig.tree;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.hbaconfig.panels.ContainerTabPanel;
import com.pelravex.hbaconfig.panels.HostTabPanel;
import com.pelravex.hbaconfig.panels.MessagePanel;
import com.pelravex.hbaconfig.panels.NotificationTabPanel;
import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.snmp.SnmpPanel;
import com.pelravex.service.snmp.SnmpService;
import com.pelravex.system.Host;
import com.pelravex.system.event.HostEvent;
import com.pelravex.system.event.HostListener;

import java.awt.Component;
import java.net.InetAddress;
import java.rmi.RemoteException;

import javax.swing.ImageIcon;

/**
 * Tree node that represents a host in a server list.  A host may be local or
 * remote.  Each host node is bound to the node handler that manages the
 * devices of this host.
 */
@SuppressWarnings("nls")
public class HostNode extends CustomNode implements Comparable<HostNode> {
    private static final ImageIcon LOCAL_HOST_ICON =
        ImageCache.getLocalHostIcon();
    private static final ImageIcon REMOTE_HOST_ICON =
        ImageCache.getRemoteHostIcon();

    /**
     * Chooses between host name and textual primary address in toString; because it is static, it
     * applies to every host node at once.
     */
    private static boolean DISPLAY_HOSTNAME = true;

    private final Host host;
    private final NodeHandler handler;


    HostNode(Host host, NodeHandler handler) {
        // getHostIcon is static because nothing of this instance may be used before the superclass
        // constructor returns.
        super(host, getHostIcon(host));

        this.host = host;
        this.handler = handler;

        panels.add(new HostTabPanel(this));
        panels.add(new NotificationTabPanel(this));
        panels.add(new SnmpContainerTabPanel());
    }


    /**
     * Returns the physical host bound to this host node.
     */
    public Host getHost() {
        return host;
    }


    @SuppressWarnings("javadoc")
	@Override
    public NodeHandler getHandler() {
        return handler;
    }


    /**
     * Sorts this node before, after, or equal to its specified sibling.
     */
    public int compareTo(HostNode node) {
        Host h = node.getHost();
        // A local host sorts before any remote one, and two local hosts compare equal.
        if( host.isLocalHost() )
            return h.isLocalHost() ? 0 : -1;
        else if( h.isLocalHost() )
            return 1;
        else {
            InetAddress lAddr = host.getPrimaryAddress().getAddress();
            InetAddress hAddr = h.getPrimaryAddress().getAddress();
            String lName = lAddr.getHostName();
            String hName = hAddr.getHostName();
            // InetAddress.getHostName returns the textual address when no name is found, so a name
            // equal to the address counts as unresolved; resolved hosts sort ahead of unresolved
            // ones.
            boolean lResolved = !lAddr.getHostAddress().equals(lName);
            boolean hResolved = !hAddr.getHostAddress().equals(hName);
            if( lResolved == hResolved ) {
                if( lResolved )
                    return lName.compareTo(hName);
                else {
                    byte[] ip = lAddr.getAddress();
                    byte[] ip2 = hAddr.getAddress();
                    if( ip.length == ip2.length ) {
                        for(int i = 0; i < ip.length; i++ )
                            if( ip[i] != ip2[i] )
                                return (ip[i] & 0xff) - (ip2[i] & 0xff);
                        return ip.length - ip2.length;
                    }
                    else
                        return 0;
                }
            }
            else if( lResolved )
                return -1;
            else
                return 1;
        }
    }


    /**
     * Tag for displaying this node in the tree.
     */
    public String toString() {
        if( DISPLAY_HOSTNAME )
            return host.getHostName();
        else
            return host.getPrimaryAddress().getAddress().getHostAddress();
    }


    private static ImageIcon getHostIcon(Host host) {
        if( host.isLocalHost() )
            return LOCAL_HOST_ICON;
        else
            return REMOTE_HOST_ICON;
    }


    private final class SnmpContainerTabPanel extends ContainerTabPanel {
        static final String NOT_CONNECTED_MSG = "This client must be connected to " +
            "the service to configure SNMP."; //$NON-NLS-1$

        /**
         * Stays null until a connection yields an SNMP service; while it is null, getComponent
         * returns the scroll pane that holds the current message.
         */
        SnmpPanel snmpPanel = null;

        SnmpContainerTabPanel() {
            super(
                "SNMP",  //$NON-NLS-1$
                "Configures the ATTO SNMP agent monitoring ATTO storage controllers", //$NON-NLS-1$
                new MessagePanel(NOT_CONNECTED_MSG));

            // The listener is registered once, when the tab is built, and hostConnected builds a
            // fresh SnmpPanel or message each time it is called.
            host.addHostListener(EventQueueTrampoline.newInstance(new HostListener() {
                @Override
				public void hostConnected(HostEvent he) {
                    try {
                        SnmpService snmp = host.getService(SnmpService.class);
                        if( snmp == null )
                            showMsgPanel("The service on this host does not support SNMP."); //$NON-NLS-1$
                        else
                            setSnmpPanel(new SnmpPanel(snmp));
                    }
                    catch(RuntimeException re) {
                        // Runtime failures while building the panel get a generic message, and the
                        // stack trace goes to standard error.
                        String msg = "<html>An internal error occurred reading the configuration " +  //$NON-NLS-1$
                            "from the SNMP service.</html>"; //$NON-NLS-1$
                        showMsgPanel(msg);
                        re.printStackTrace();
                    }
                    catch(RemoteException re) {
                    	String msg = "<html>An error occurred reading the " +  //$NON-NLS-1$
                            "configuration from the SNMP service. " + //$NON-NLS-1$
                            re.getMessage() + ".</html>"; //$NON-NLS-1$
                        showMsgPanel(msg);
                        re.printStackTrace();
                    }
                }

                @Override
				public void hostDisconnected(HostEvent he) {
                }
            }, HostListener.class));
        }

        /**
         * Returns the SNMP panel once one is set, otherwise the inherited scroll pane showing the
         * current message.
         */
        public Component getComponent() {
            if( snmpPanel != null )
                return snmpPanel;
            return jScrollPane;
        }

        void setSnmpPanel(SnmpPanel snmpPanel) {
            this.snmpPanel = snmpPanel;
            // Invalidation marks the layout stale, so the change in the component returned by
            // getComponent is laid out again.
            super.invalidate();
        }

        void showMsgPanel(String msg) {
            jScrollPane.setViewportView(new MessagePanel(msg));
            // Only when an SNMP panel was showing does it need to be dropped and the layout
            // invalidated; otherwise replacing the viewport view is enough.
            if( snmpPanel != null ) {
                snmpPanel = null;
                super.invalidate();
            }
        }
    }
}
