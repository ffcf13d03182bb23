/*
 * Shows discovered hosts as a tree under a root "Network" node and drives connecting, logging in
 * and probing a host when its node is expanded. HostManager discovery and connection events arrive
 * through an EventQueueTrampoline proxy and are handled by hostFound, hostLost, hostConnected and
 * hostDisconnected. These insert or repaint host nodes, each owned by a NodeHandler kept in
 * handlerMap. Expanding a host node connects if needed, authenticates, then runs a DiscoveryTask
 * in the background; failures veto the expansion or collapse the node again. A custom renderer
 * greys, italicizes or strikes out nodes of hosts that are not logged in, and a filtered selection
 * model ignores single selections of plain nodes.
 */
package com.pelravex.hbaconfig.tree;

import com.pelravex.hba.mp.DataPathSet;
import com.pelravex.hba.mp.MultipathedTarget;
import com.pelravex.hbaconfig.ErrorInfo;
import com.pelravex.hbaconfig.Keyring;
import com.pelravex.hbaconfig.ProgressDialog;
import com.pelravex.hbaconfig.dialogs.ActionDialog;
import com.pelravex.hbaconfig.panels.RootTabPanel;
import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.service.auth.NullAuthenticationService;
import com.pelravex.service.auth.OsAuthenticationService;
import com.pelravex.service.auth.SspiAuthenticationService;
import com.pelravex.system.Host;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.event.HostDiscoveryEvent;
import com.pelravex.system.event.HostDiscoveryListener;
import com.pelravex.system.event.HostEvent;
import com.pelravex.system.event.HostListener;
import com.pelravex.system.remote.HostManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.security.auth.login.LoginException;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.swingworker.SwingWorker;
import org.jdesktop.swingx.JXLoginDialog;
import org.jdesktop.swingx.JXLoginPane;
import org.jdesktop.swingx.auth.LoginEvent;
import org.jdesktop.swingx.auth.LoginListener;
import org.jdesktop.swingx.auth.LoginService;

public class DeviceView extends JScrollPane {


	/**
	 * Preferences key, under each host's own node, holding the user name of the last successful
	 * login; login reads it to prefill the pane.
	 */
	private static final String PREF_KEY_LAST_USER = "LastUser";


	/**
	 * Parent of every host node; hostFound keeps its children sorted by HostNode.compareTo.
	 */
	private final MutableTreeNode rootNode = new RootNode();
	private final DefaultTreeModel devTreeModel = new DefaultTreeModel(rootNode);
	/**
	 * Given to the login pane as its password store only when Keyring.isAvailable() is true.
	 */
	private final Keyring keyring = new Keyring();


	/**
	 * Keeps each row's tooltip at a fixed place: region caches the bounds of the row last hovered
	 * and point the location computed for it.
	 */
	private final JTree devTree = new JTree(devTreeModel) {


		private Rectangle region;
		private Point point;


		@Override
		public Point getToolTipLocation(MouseEvent e) {

			// Recomputed only when the mouse leaves the cached row, so the tooltip stays put while
			// moving within one row. Example: row bounds y=40, height=18, entered at x=12 gives
			// (12, 40+9+20) = (12, 69).
			if ( region == null || !region.contains(e.getX(), e.getY()) ) {

				TreePath path = getPathForLocation(e.getX(), e.getY());

				if ( path == null ) {

					// Clearing region makes the next event over a row compute a fresh location.
					region = null;

					return null;
				}

				region = getPathBounds(path);
				point = new Point(e.getX(), region.y + region.height / 2 + 20);
			}

			return point;
		}

	};


	/**
	 * One handler per Host, so lookups depend on Host equality. Entries are added only by
	 * hostFound; nothing here removes them, so a lost host keeps its node.
	 */
	private final Map<Host, NodeHandler> handlerMap = new HashMap<Host, NodeHandler>();


	public DeviceView() {

		setBorder(
			new TitledBorder(
				BorderFactory.createEtchedBorder(Color.WHITE, new Color(134, 134, 134)),
				"Device Listing"
			)
		);

		// The filtered model must be installed before setting the mode, since setSelectionMode
		// acts on the model in place at that time.
		this.devTree.setSelectionModel(new FilteredSelectionModel());
		this.devTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		this.devTree.putClientProperty("JTree.lineStyle", "Angled");
		this.devTree.setCellRenderer(new DeviceCellRenderer());
		this.devTree.setShowsRootHandles(true);

		// Registration makes Swing ask the tree, and through it the renderer, for per-row tooltip
		// text.
		ToolTipManager.sharedInstance().registerComponent(this.devTree);

		// treeWillExpand may throw ExpandVetoException, which stops the expansion when connecting
		// or logging in fails.
		this.devTree.addTreeWillExpandListener(new TreeWillExpandListener(){

			@Override
			public void treeWillCollapse(TreeExpansionEvent e) { }

			@Override
			public void treeWillExpand(TreeExpansionEvent e) throws ExpandVetoException {

				DeviceView.this.treeWillExpand(e);
			}
		});

		this.devTree.addTreeExpansionListener(new TreeExpansionListener (){

			@Override
			public void treeExpanded(TreeExpansionEvent e) {

				DeviceView.this.treeExpanded(e);
			}

			@Override
			public void treeCollapsed(TreeExpansionEvent e) {

				DeviceView.this.treeCollapsed(e);
			}
		});

		// One HostChangeListener implements both interfaces; the proxy is built for both, so the
		// HostListener cast below succeeds.
		HostDiscoveryListener l =
			EventQueueTrampoline.newInstance(
				new HostChangeListener(),
				HostDiscoveryListener.class,
				HostListener.class
			);

		HostManager.getInstance().addHostDiscoveryListener(l);
		HostManager.getInstance().addHostListener((HostListener)l);

		getViewport().setView(this.devTree);
	}


	/**
	 * Null when nothing is selected, when the selection is not a CustomNode, or for the root node,
	 * whose handler is null.
	 */
	public Host getHostOfSelected() {

		Object node = this.devTree.getLastSelectedPathComponent();

		if ( node instanceof CustomNode ) {

			NodeHandler h = ((CustomNode)node).getHandler();

			if ( h != null ) return h.host;
		}

		return null;
	}


	/**
	 * A host already in handlerMap is only repainted; a new one gets a handler and a node inserted
	 * in sorted position.
	 */
	private void hostFound(Host newHost) {

		NodeHandler handler = this.handlerMap.get(newHost);

		if ( handler != null ) {

			hostSubtreeChanged(handler.getHostNode());

			return;
		}

		handler =
			new LocalNodeHandler(newHost, this.devTreeModel, this.devTree.getSelectionModel());

		this.handlerMap.put(newHost, handler);

		HostNode hostNode = handler.getHostNode();
		int index;

		// Walks back from the end while the new node sorts before its left neighbour. Example:
		// children [a, c, d], new b: index 3, d>b gives 2, c>b gives 1, a<b stops, so b goes in at
		// 1. Every root child is assumed to be a HostNode.
		for ( index = this.devTreeModel.getChildCount(rootNode);
				index > 0 && hostNode.compareTo((HostNode)this.devTreeModel.getChild(rootNode,
					index - 1)) < 0;
				--index );

		this.devTreeModel.insertNodeInto(hostNode, rootNode, index);

		// Called only after the node is in the model.
		handler.installed();

		// The first host makes the root expand so the host becomes visible; later hosts find it
		// already open.
		if ( rootNode.getChildCount() == 1 ) {

			this.devTree.expandPath(new TreePath(this.devTreeModel.getPathToRoot(rootNode)));
		}
	}


	private void hostLost(HostDiscoveryEvent e) {

		NodeHandler handler = this.handlerMap.get(e.getHost());

		if ( handler == null ) return;

		// The node stays in the tree; repainting lets the renderer show the host as unavailable.
		HostNode node = handler.getHostNode();

		hostSubtreeChanged(node);
	}


	// notify the model that this subtree has changed
	private void hostSubtreeChanged(HostNode node) {

		// The host node itself is reported changed, then each descendant via subtreeChanged.
		this.devTreeModel.nodeChanged(node);

		subtreeChanged(node);
	}


	/**
	 * Depth first: children are reported before their parent, so renderer sizes are recomputed for
	 * every row of the subtree.
	 */
	private void subtreeChanged(TreeNode node) {

		int[] children = new int[node.getChildCount()];

		for ( int i = 0; i < children.length; ++i ) {

			children[i] = i;

			TreeNode child = (TreeNode)this.devTreeModel.getChild(node, i);

			subtreeChanged(child);
		}

		// For a node with three children the array is {0, 1, 2}; a leaf is reported with
		// nodeChanged instead.
		if ( children.length != 0 ) this.devTreeModel.nodesChanged(node, children);

		else this.devTreeModel.nodeChanged(node);
	}


	private void hostConnected(Host host) {

		NodeHandler handler = this.handlerMap.get(host);

		if ( handler != null ) hostSubtreeChanged(handler.getHostNode());
	}


	private void hostDisconnected(Host host) {

		NodeHandler handler = this.handlerMap.get(host);

		if ( handler != null ) {

			hostSubtreeChanged(handler.getHostNode());

			HostNode node = handler.getHostNode();
			TreePath hostPath = new TreePath(this.devTreeModel.getPathToRoot(node));

			// When the host row is collapsed, anchor and lead paths inside it point at hidden
			// rows, so they are moved up to the host itself.
			if ( this.devTree.isCollapsed(hostPath) ) {

				TreePath selection = this.devTree.getAnchorSelectionPath();

				if ( selection != null && hostPath.isDescendant(selection) ) {

					this.devTree.setAnchorSelectionPath(hostPath);
				}

				selection = this.devTree.getLeadSelectionPath();

				if ( selection != null && hostPath.isDescendant(selection) ) {

					this.devTree.setLeadSelectionPath(hostPath);
				}
			}
		}
	}


	public void addTreeSelectionListener(TreeSelectionListener l) {

		this.devTree.addTreeSelectionListener(l);
	}


	public void removeTreeSelectionListener(TreeSelectionListener l) {

		this.devTree.removeTreeSelectionListener(l);
	}


	/**
	 * Only host nodes are gated. Order: connect if DISCONNECTED, authenticate, then start
	 * discovery; any veto leaves the node collapsed.
	 */
	private void treeWillExpand(TreeExpansionEvent e) throws ExpandVetoException {

		Object node = e.getPath().getLastPathComponent();

		if ( node instanceof HostNode ) {

			HostNode hostNode = (HostNode)node;
			Host host = hostNode.getHost();

			System.err.printf("%n%n-->> Expanding... %s%n%n", host.getHostName());

			// A logged-in host expands with no further work.
			if ( host.getState() == Host.State.LOGGED_IN ) return;

			if ( host.getState() == Host.State.DISCONNECTED ) {

				// Runs host.connect() off the event thread; get() below then rethrows a connect
				// failure wrapped in ExecutionException.
				ProgressDialog dlg =
					new ProgressDialog(
						JOptionPane.getRootFrame(),
						"Connecting",
						"Connecting to " + host.getHostName()
					)
					{

						@Override
						protected Void doInBackground() throws IOException, InterruptedException {

							host.connect();

							return null;
						}
					};

				dlg.setAsynchronous(false);
				dlg.setModal(true);
				dlg.execute();

				try {

					// A cancelled connect vetoes the expansion without an error dialog.
					if ( dlg.isCancelled() ) {

						STATUS.info("The connection attempt to " + host.getHostName() +
							" was cancelled.");

						throw new ExpandVetoException(e);
					}

					dlg.get();

					STATUS.info("Connected to " + host.getHostName() + ".");

				} catch ( ExecutionException ee ) {

					// A connect failure is shown with its cause and the expansion vetoed.
					ErrorInfo ei = ErrorInfo.newConnectError(host.getPrimaryAddress(),
						ee.getCause());

					ei.showDialogBox();

					throw new ExpandVetoException(e);
				}
			}

			OsAuthenticationService authService = host.getService(OsAuthenticationService.class);
			boolean loginPending = false;

			// NullAuthenticationService logs in without credentials unless the system property
			// forceLogin is "true". A LoginException here leaves loginPending false, so the
			// expansion is vetoed below.
			if ( authService instanceof NullAuthenticationService &&
					!Boolean.getBoolean("forceLogin") ) {

				try {

					((NullAuthenticationService)authService).login();
					loginPending = true;

				} catch ( LoginException le ) {

					STATUS.log(Level.SEVERE, "Authentication with " + host.getHostName() +
						" failed.", le);

				} catch ( InterruptedException ie ) {

					STATUS.info("Authentication with " + host.getHostName() +
						" was cancelled.");

					throw new ExpandVetoException(e);
				}

			} else {

				// SSPI first tries an integrated login; a LoginException falls through to the
				// credential dialog.
				if ( authService instanceof SspiAuthenticationService ) {

					try {

						((SspiAuthenticationService)authService).login();
						loginPending = true;

					} catch ( LoginException le ) {

						le.printStackTrace();

					} catch ( InterruptedException ie ) {

						STATUS.log(Level.SEVERE, "Authentication with " + host.getHostName() +
							" was interrupted.", ie);

						throw (ExpandVetoException)new ExpandVetoException(e).initCause(ie);
					}
				}

				// Also reached for NullAuthenticationService when forceLogin is set, which forces
				// the dialog.
				if ( !loginPending ) loginPending = login(host, authService);
			}

			if ( !loginPending ) {

				System.err.printf("-->>>> vetoing expansion...%n");

				throw new ExpandVetoException(e, "Login cancelled");
			}

			System.err.printf("%n%nConnecting to " + host.getHostName() + "......%n%n%n");

			final ActionDialog dlg = new ActionDialog("Connecting",
				"Connecting to " + host.getHostName(), true);

			// The task hands itself to the dialog before execute starts it.
			final DiscoveryTask discovery = new DiscoveryTask(hostNode, dlg);

			discovery.execute();

			// Called after the probe starts but before the dialog can appear; DiscoveryTask.done
			// calls expandFinished to close the pair.
			hostNode.getHandler().expandStarting();

			// Deferred until the current event finishes, so a probe that is already done never
			// shows the dialog.
			EventQueue.invokeLater(new Runnable(){

				@Override
				public void run() {

					if ( !discovery.isDone() ) {

						dlg.pack();
						dlg.setLocationRelativeTo(null);
						dlg.setVisible(true);
					}
				}
			});
		}
	}


	/**
	 * Shows a modal login dialog and returns true only when its status is SUCCEEDED; any other
	 * status disconnects the host so the next expansion reconnects.
	 */
	private boolean login(Host host, final OsAuthenticationService authService) {

			JXLoginDialog loginDlg =
				new JXLoginDialog(javax.swing.JOptionPane.getRootFrame(),
					"Login to " + host.getHostName(), true);

			final JXLoginPane loginPane = loginDlg.getPanel();

			loginPane.setBannerText("");
			loginPane.setMessage(
				"This host requires an administrator username and password to connect to it."
			);

			// Any exception from authService.login marks the attempt failed and reaches
			// loginFailed as the event cause.
			LoginService loginService = new LoginService(host.getHostName()){

				@Override
				public boolean authenticate(String username, char[] password, String server)

						throws Exception {

					authService.login(username, password);

					return true;
				}
			};

			loginService.addLoginListener(new LoginListener(){

				@Override
				public void loginStarted(LoginEvent le) { }

				@Override
				public void loginSucceeded(LoginEvent le) { }

				@Override
				public void loginCanceled(LoginEvent le) { }

				@Override
				public void loginFailed(LoginEvent le) {

					final Throwable cause = le.getCause();

					// A LoginException keeps the dialog open for another try, showing the message,
					// unless the service has closed, in which case an error box appears and the
					// dialog is hidden.
					if ( cause instanceof LoginException ) {

						loginPane.setErrorMessage(cause.getMessage());

						loginDlg.pack();

						if ( !authService.isOpen() ) {

							String msg = authService.getStatusMessage();

							if ( msg == null ) {

								msg = "The remote service has closed the connection.";
							}

							javax.swing.JOptionPane.showMessageDialog(

								null,
								"<html>" + msg + "</html>",
								"Fatal Login Error",
								javax.swing.JOptionPane.ERROR_MESSAGE
							);

							loginDlg.setVisible(false);
						}

					} else if ( cause instanceof InterruptedException ) {

						// cancelled

					} else {

						// Any other failure hides the dialog and reports the error on a later
						// event.
						EventQueue.invokeLater(new Runnable(){

							@Override
							public void run() {

								loginDlg.setVisible(false);

								javax.swing.JOptionPane.showMessageDialog(

									null,
									"An unexpected error occurred: " + cause.toString(),
									"Fatal Error",
									javax.swing.JOptionPane.ERROR_MESSAGE
								);
							}
						});
					}
				}
			});

			STATUS.info("Authenticating with " + host.getHostName() + "...");

			loginPane.setLoginService(loginService);

			if ( Keyring.isAvailable() ) {

				loginPane.setPasswordStore(keyring);
				loginPane.setSaveMode(JXLoginPane.SaveMode.PASSWORD);
			}

			// Per-host node under com.pelravex.hbaconfig/hosts, keyed by host name.
			Preferences hostPrefs =
				Preferences.userRoot().node("com.pelravex.hbaconfig").node("hosts")
					.node(host.getHostName());

			String name = hostPrefs.get(PREF_KEY_LAST_USER, null);

			if ( name != null ) loginPane.setUserName(name);

			// Blocks until the modal dialog closes, so getStatus below is final.
			loginDlg.setVisible(true);

			switch ( loginDlg.getStatus() ) {

				case SUCCEEDED:
					STATUS.info("Authenticated with " + host.getHostName());
					break;

				// FAILED, CANCELLED, NOT_STARTED and any other status all disconnect the host.
				case FAILED:
					host.disconnect();
					STATUS.severe("Authentication with " + host.getHostName() + " failed.");
					break;

				case CANCELLED:
				case NOT_STARTED:
					host.disconnect();
					STATUS.info("Authentication with " + host.getHostName() + " was cancelled.");
					break;

				default:
					host.disconnect();
					STATUS.severe("An unknown error occurred authenticating with " +
						host.getHostName() + ": " + loginDlg.getStatus());
					break;
			}

			JXLoginPane.Status status = loginDlg.getStatus();

			loginDlg.getStatus();

			// Only SUCCEEDED lets discovery start.
			boolean loginPending = ( status == JXLoginPane.Status.SUCCEEDED );

			if ( loginPending ) {

				try {

					// The user name is stored and flushed only after success; a flush failure is
					// printed and the login still counts.
					hostPrefs.put(PREF_KEY_LAST_USER, loginPane.getUserName());
					hostPrefs.flush();

				} catch ( BackingStoreException bse ) {

					bse.printStackTrace();
				}
			}

			return loginPending;
	}


	private void treeExpanded(TreeExpansionEvent e) {

		Object node = e.getPath().getLastPathComponent();

		if ( node instanceof HostNode ) {

			Host host = ((HostNode)node).getHost();
			// Every HostNode came from hostFound, which puts its host in handlerMap first.
			NodeHandler handler = this.handlerMap.get(host);

			handler.subtreeExpanded(e);
		}
	}


	private void treeCollapsed(TreeExpansionEvent e) {

		Object node = e.getPath().getLastPathComponent();

		if ( node instanceof HostNode ) {

			Host host = ((HostNode)node).getHost();
			NodeHandler handler = this.handlerMap.get(host);

			handler.subtreeCollapsed(e);

			// A disconnected host's subtree is hidden on collapse, so lead and anchor paths inside
			// it are pulled up to the host row.
			if ( host.getState() == Host.State.DISCONNECTED ) {

				if ( e.getPath().isDescendant(this.devTree.getLeadSelectionPath()) ) {

					this.devTree.setLeadSelectionPath(e.getPath());
				}

				if ( e.getPath().isDescendant(this.devTree.getAnchorSelectionPath()) ) {

					this.devTree.setAnchorSelectionPath(e.getPath());

				}
			}
		}
	}


	/**
	 * Receives user-facing status messages about connecting, authenticating and discovery.
	 */
	private static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");


	/**
	 * Probes one host off the event thread with a progress dialog; process updates the text and
	 * done hides the dialog and collapses the node on failure.
	 */
	private class DiscoveryTask extends SwingWorker<Void, String> {


		private final HostNode hostNode;
		private final Host host;
		private final ActionDialog dlg;
		private final NodeHandler nodeHandler;


		private DiscoveryTask(HostNode hostNode, ActionDialog dlg) {

			this.hostNode = hostNode;
			this.nodeHandler = hostNode.getHandler();
			this.host = hostNode.getHost();
			this.dlg = dlg;

			dlg.setFuture(this);
		}


		@Override
		protected Void doInBackground() throws Exception {

			// publish hands the text to process, which runs on the event thread.
			publish("Reading the device inventory on " + this.host.getHostName());

			this.host.probe();

			return null;
		}


		@Override
		protected void process(java.util.List<String> items) {

			// Several publishes may arrive together; only the last one is shown.
			this.dlg.setMessage(items.get(items.size() - 1));

			MutableTreeNode dummyNode = (MutableTreeNode)this.hostNode.getChildAt(0);

			// A lone child whose class is exactly DefaultMutableTreeNode is a placeholder; while
			// it is the only child the handler shows "Probing".
			if ( this.hostNode.getChildCount() == 1 &&
						dummyNode.getClass() == DefaultMutableTreeNode.class ) {

				this.nodeHandler.setMessage("Probing");
			}

			STATUS.info("Reading the device inventory on " + this.host.getHostName());
		}


		@Override
		protected void done() {

			// Hidden first so the dialog goes away whatever the outcome.
			this.dlg.setVisible(false);

			boolean success = false;

			if ( !isCancelled() ) {

				try {

					get();

					STATUS.log(Level.INFO, "Device discovery on {0} has completed.",
						this.host.getHostName());

					success = true;

				} catch ( ExecutionException ee ) {

					STATUS.log(Level.SEVERE, "Device discovery on " + this.host.getHostName() +
						" failed: " + ee.getCause().getMessage(), ee.getCause());

				} catch ( InterruptedException ie ) {

					STATUS.log(Level.SEVERE, "Internal device discovery error on " +
						this.host.getHostName(), ie);
				}

			} else {

				STATUS.info("The device discovery on " + this.host.getHostName() +
					" was cancelled.");
			}

			// Always called, pairing with the expandStarting call made when this task was started.
			this.hostNode.getHandler().expandFinished();

			// A failed or cancelled probe that produced no children collapses the host instead of
			// leaving it open and empty. The path assumes host nodes sit directly under the root.
			if ( !success && this.hostNode.getChildCount() == 0 ) {

				System.err.printf("%n->>> Collapsing path to host..%n%n");

				DeviceView.this.devTree.collapsePath(new TreePath(new Object[]{
					DeviceView.this.rootNode, this.hostNode }));

			}
		}
	}


	// Pseudo CustomNode class for the root Network node. Just provides content for the right side
	// info panel.

	private static class RootNode extends CustomNode {

		/**
		 * Null handler: the root belongs to no host, so the renderer draws it in the normal font
		 * and getHostOfSelected returns null for it.
		 */
		protected RootNode() {
			super("Network", null);
			this.panels.add(new RootTabPanel());
		}


		@Override
		public NodeHandler getHandler() {

			return null;
		}


		@Override
		public String toString() {
			return this.userObject.toString();
		}
	}


	/**
	 * Draws each node with its own icon and status styling and sets a per-row tooltip; selected is
	 * stored for paintComponent.
	 */
	private static class DeviceCellRenderer extends DefaultTreeCellRenderer {


		private Font normalFont = null;
		private Font italicsFont = null;
		private Font strikeFont = null;
		private ImageIcon imageIcon  = null;


		/**
		 * The three default icons are suppressed so only a node's own image, set below, is drawn.
		 */
		@Override
		public Icon getClosedIcon() { return null; }


		@Override
		public Icon getOpenIcon() { return null;}


		@Override
		public Icon getLeafIcon() { return null;}


		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
				boolean expanded, boolean leaf, int row, boolean hasFocus) {

			if ( value instanceof CustomNode ) this.imageIcon = ((CustomNode)value).getIconImage();

			else this.imageIcon = null;

			// Fonts are built once from the first tree rendered; italicsFont doubles as the "built
			// yet" marker. strikeFont is the italic font with strikethrough.
			if ( this.italicsFont == null ) {

				this.normalFont = tree.getFont();

				// On macOS the italic face is Verdana at the tree font's size; elsewhere it is the
				// tree font made italic.
				if ( OperatingSystem.getLocalInstance().isMacOSX() ) {

					this.italicsFont =
						new Font("Verdana", Font.ITALIC, this.normalFont.getSize());

				} else {

					this.italicsFont = this.normalFont.deriveFont(Font.ITALIC);
				}

				Map<TextAttribute, ?> attrs =
					Collections.singletonMap(

						TextAttribute.STRIKETHROUGH,
						TextAttribute.STRIKETHROUGH_ON
					);

				this.strikeFont = this.italicsFont.deriveFont(attrs);
			}

			setIcon(this.imageIcon);

			String text = tree.convertValueToText(value, selected, expanded, leaf, row, hasFocus);

			setText(text);

			String tooltip = text;

			// Tooltip defaults to the node text; multipathed targets show their path-set status,
			// and hosts show "name (address)".
			if ( value instanceof ScsiTargetNode ) {

				ScsiTargetNode node = (ScsiTargetNode)value;
				Object object = node.getUserObject();

				if ( object instanceof MultipathedTarget ) {

					DataPathSet pathSet = ((MultipathedTarget)object).getPathSet();

					if ( pathSet != null ) {

						tooltip = "Multipath Status: " + pathSet.getAttributes().getStatus();
					}
				}

			} else if ( value instanceof HostNode ) {

				Host host = ((HostNode)value).getHost();
				// InetAddress.getHostName may do a reverse lookup; when it yields only the literal
				// address the tooltip stays the node text.
				InetAddress inet = host.getPrimaryAddress().getAddress();
				String hostname = inet.getHostName();
				String address = inet.getHostAddress();

				if ( !address.equals(hostname) ) {

					tooltip = hostname + " (" + address + ")";
				}
			}

			setToolTipText(tooltip);

			// Stored for paintComponent, which picks the background colour from it.
			this.selected = selected;

			setComponentOrientation(tree.getComponentOrientation());

			// Plain nodes use their parent's handler, so placeholder rows share their host's
			// styling.
			NodeHandler h = null;

			// plain nodes take the handler of their parent
			if ( !(value instanceof CustomNode) ) {

				TreeNode parent = ((TreeNode)value).getParent();

				if ( parent instanceof CustomNode ) h = ((CustomNode)parent).getHandler();

			} else h = ((CustomNode)value).getHandler();

			// Host not logged in: the icon is redrawn into a grayscale image, text is grey (white
			// when selected), italic if the host is available and struck through if not.
			if ( h != null && h.getHostNode().getHost().getState() != Host.State.LOGGED_IN ) {

					// grey out the icon

				if ( this.imageIcon != null ) {

					BufferedImage grayScale =
						new BufferedImage(this.imageIcon.getIconWidth(),
							this.imageIcon.getIconHeight(),
							BufferedImage.TYPE_USHORT_GRAY);

					grayScale.createGraphics().drawImage(this.imageIcon.getImage(), 0, 0, null);

					setIcon(new ImageIcon(grayScale));
				}

				setForeground(selected ? Color.WHITE : Color.GRAY);

				if ( h.getHostNode().getHost().isAvailable() ) setFont(this.italicsFont);

				else setFont(this.strikeFont);

			} else {

				// Logged-in hosts and the root: normal font; selected rows are yellow except on
				// macOS, CustomNodes black and plain nodes grey.
				setFont(this.normalFont);

				if ( selected && !OperatingSystem.getLocalInstance().isMacOSX() ) {

					setForeground(Color.YELLOW);

				} else {

					if ( value instanceof CustomNode ) setForeground(Color.BLACK);

					else setForeground(Color.GRAY);
				}
			}

			return this;
		}


		/**
		 * Fills the background before the label paints. Off Linux every row gets a gradient from a
		 * brighter shade at the top to the base colour at the bottom; on Linux only selected rows
		 * get one, running from the base colour to a darker shade.
		 */
		@Override
		protected void paintComponent(Graphics g) {

			Dimension d = getSize();

			if (this.selected) {
				g.setColor(getBackgroundSelectionColor());
			} else {
				g.setColor(getBackgroundNonSelectionColor());
			}

			if (!OperatingSystem.getLocalInstance().isLinux()) {
				GradientPaint gp = new GradientPaint(
					0, 0, g.getColor().brighter(),
					0, d.height, g.getColor()
				);

				((Graphics2D)g).setPaint(gp);

			} else if (this.selected) {

				GradientPaint gp = new GradientPaint(
					0, 0, g.getColor(),
					0, d.height, g.getColor().darker()
				);
			((Graphics2D)g).setPaint(gp);
			}
			g.fillRect(0, 0, d.width, d.height);
			super.paintComponent(g);
		}


		@Override
		public void paint(Graphics g) {

			super.paint(g);
		}
	}


	/**
	 * A single-path selection whose last node is not a CustomNode is ignored, so clicking a plain
	 * row keeps the previous selection; other arrays pass through unchanged.
	 */
	private class FilteredSelectionModel extends DefaultTreeSelectionModel {


		@Override
		public void addSelectionPaths(TreePath[] paths) {

			if ( paths != null && paths.length == 1 ) {

				if ( !(paths[0].getLastPathComponent() instanceof CustomNode) ) return;
			}

			super.addSelectionPaths(paths);
		}


		@Override
		public void setSelectionPaths(TreePath[] paths) {

			if ( paths != null && paths.length == 1 ) {

				if ( !(paths[0].getLastPathComponent() instanceof CustomNode) ) return;
			}

			super.setSelectionPaths(paths);
		}
	}


	/**
	 * Forwards each discovery and connection event to the matching DeviceView method; the proxy
	 * built in the constructor wraps it.
	 */
	private final class HostChangeListener implements HostDiscoveryListener, HostListener {


		@Override
		public void hostFound(HostDiscoveryEvent e) {

			DeviceView.this.hostFound(e.getHost());
		}


		@Override
		public void hostLost(HostDiscoveryEvent e) {

			DeviceView.this.hostLost(e);
		}


		@Override
		public void hostConnected(HostEvent e) {

			DeviceView.this.hostConnected(e.getHost());
		}


		@Override
		public void hostDisconnected(HostEvent e) {

			DeviceView.this.hostDisconnected(e.getHost());
		}
	}
}
