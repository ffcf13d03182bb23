/*
 * Drives the Swing main frame end to end: menus, the welcome fade, help, the About box, the
 * contact panel, the Find Host refusal path, and a full launch in a child JVM. One frame is built
 * once on the event thread for all tests, with user.home pointed at a temporary directory. The
 * helpers find menu items, click on the event thread, poll for windows by type and title, and walk
 * component trees gathering label text. disposeAll undoes everything: it closes windows, detaches
 * status handlers, restores user.home and deletes the directory.
 */
package com.pelravex.hbaconfig;

import static org.junit.Assert.*;

import com.pelravex.gui.AboutBox;
import com.pelravex.hbaconfig.dialogs.FindHostDialog;
import com.pelravex.hbaconfig.panels.ContactPanel;
import com.pelravex.hbaconfig.panels.WelcomePanel;
import com.pelravex.version.Versionable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;

import javax.help.HelpSet;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HBAConfigMainFrameTest
{
	static HBAConfigMainFrame frame;
	/**
	 * Captured at class load, before buildFrame replaces user.home, so disposeAll can restore it.
	 */
	static final String HOME = System.getProperty("user.home");
	static File home;

	@BeforeClass
	public static void buildFrame() throws Exception
	{
		// Saved hosts are read from (never written to) a temporary home.
		home = Files.createTempDirectory("hbaconfig").toFile();
		System.setProperty("user.home", home.getPath());
		// invokeAndWait returns only once the frame is built and visible, so every test starts
		// against a shown frame.
		EventQueue.invokeAndWait(new Runnable() {
			public void run()
			{
				frame = new HBAConfigMainFrame();
				frame.validate();
				frame.setVisible(true);
			}
		});
	}

	@AfterClass
	public static void disposeAll() throws Exception
	{
		EventQueue.invokeAndWait(new Runnable() {
			public void run()
			{
				for (Window w : Window.getWindows())
					w.dispose();
				// Clears the static default owner so option panes no longer refer to the disposed
				// frame.
				JOptionPane.setRootFrame(null);
			}
		});
		// STATUS is static, so its handlers would outlive the frame unless removed here.
		for (Handler h : HBAConfigMainFrame.STATUS.getHandlers())
			HBAConfigMainFrame.STATUS.removeHandler(h);
		System.setProperty("user.home", HOME);
		delete(home);
	}

	/**
	 * Deletes depth first. listFiles returns null for a plain file, which skips the loop, and
	 * failed deletes are ignored.
	 */
	static void delete(File f)
	{
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		f.delete();
	}

	static JMenuItem item(String menu, String text)
	{
		JMenuBar bar = frame.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
			if (bar.getMenu(i).getText().equals(menu))
				for (Component c : bar.getMenu(i).getMenuComponents())
					if (((JMenuItem)c).getText().equals(text))
						return (JMenuItem)c;
		// An absent item fails with its menu path.
		throw new AssertionError(menu + " > " + text);
	}

	/**
	 * With wait, the click and its listeners run to completion. Without it the click is only
	 * queued, which is needed when it opens a modal dialog that would block invokeAndWait.
	 */
	static void click(final AbstractButton b, boolean wait) throws Exception
	{
		Runnable r = new Runnable() { public void run() { b.doClick(); } };
		if (wait) EventQueue.invokeAndWait(r); else EventQueue.invokeLater(r);
	}

	/**
	 * Polls every 50 ms, 200 times, about 10 seconds. A null title matches any showing window of
	 * the type.
	 */
	static <T extends Window> T await(Class<T> type, String title) throws Exception
	{
		for (int i = 0; i < 200; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && (title == null || title.equals(
						w instanceof Frame ? ((Frame)w).getTitle() : ((java.awt.Dialog)w).getTitle())))
					return type.cast(w);
		throw new AssertionError("no window " + title);
	}

	static <T> T find(Container c, Class<T> type, StringBuilder labels)
	{
		return find(c, type, null, labels);
	}

	/**
	 * Depth first: the first match in component order wins, but the walk continues so labels
	 * gathers every label in the tree. A button text filter casts to AbstractButton, so it suits
	 * button types only.
	 */
	static <T> T find(Container c, Class<T> type, String button, StringBuilder labels)
	{
		T found = null;
		for (Component k : c.getComponents()) {
			if (k instanceof JLabel && labels != null)
				labels.append(((JLabel)k).getText()).append('\n');
			if (found == null && type.isInstance(k)
					&& (button == null || button.equals(((AbstractButton)k).getText())))
				found = type.cast(k);
			if (k instanceof Container) {
				T t = find((Container)k, type, button, labels);
				if (found == null) found = t;
			}
		}
		return found;
	}

	static Component right()
	{
		// The right side of the first split pane holds the welcome or contact panel.
		return find(frame.getContentPane(), JSplitPane.class, null).getRightComponent();
	}

	static JLabel statusLabel() throws Exception
	{
		Field f = HBAConfigMainFrame.class.getDeclaredField("statusLabel");
		f.setAccessible(true);
		return (JLabel)f.get(frame);
	}

	@Test
	public void frameHasThreeMenusAndFadesInTheWelcome() throws Exception
	{
		JMenuBar bar = frame.getJMenuBar();
		assertEquals(3, bar.getMenuCount());
		assertEquals("File", bar.getMenu(0).getText());
		assertEquals("Network", bar.getMenu(1).getText());
		assertEquals("Help", bar.getMenu(2).getText());
		item("File", "Exit");
		item("Network", "Find Host...");
		item("Network", "Delete Host...");
		item("Help", "About");
		assertTrue(right() instanceof WelcomePanel);

		// The fade is started on the event thread, and the sleep gives it time to finish before
		// the label texts are read.
		EventQueue.invokeAndWait(new Runnable() { public void run() { frame.animateWelcomePanel(); } });
		Thread.sleep(1500);
		StringBuilder text = new StringBuilder();
		find((Container)right(), JLabel.class, text);
		assertTrue(text.toString(), text.toString().contains(" ConfigTool for "));
	}

	@Test
	public void helpTextShowsTheHelpSet() throws Exception
	{
		HelpSet hs = new HelpSet(null, HBAConfigMainFrame.class.getResource("help/HelpSet.hs"));
		// The help set's home ID must map to a URL that opens before the Help window is tried.
		assertTrue(hs.getCombinedMap().isValidID(hs.getHomeID().id, hs));
		hs.getCombinedMap().getURLFromID(hs.getHomeID()).openStream().close();

		click(item("Help", "Help Text"), true);
		await(Frame.class, "Help").dispose();
	}

	@Test
	public void aboutShowsTheVersionFromTheResource() throws Exception
	{
		// The expected version is the one serialized as a Versionable in the VersionInfo/HBAConfig
		// classpath resource.
		ObjectInputStream in = new ObjectInputStream(
				getClass().getClassLoader().getResourceAsStream("VersionInfo/HBAConfig"));
		String version = ((Versionable)in.readObject()).getVersion().toString();
		in.close();
		assertEquals(version, ProductInfo.getVersionString());

		// Queued, not waited for, so this thread can go on to await the About box.
		click(item("Help", "About"), false);
		AboutBox box = await(AboutBox.class, "About " + ProductInfo.getModuleName());
		StringBuilder text = new StringBuilder();
		JTable table = find(box.getContentPane(), JTable.class, text);
		assertTrue(text.toString(), text.toString().contains("Version: " + version + "\n"));
		assertEquals(2, table.getRowCount());
		assertEquals(Arrays.asList("HBAConfig.jar", version),
				Arrays.asList(table.getValueAt(1, 0), table.getValueAt(1, 1)));
		click(find(box.getContentPane(), JButton.class, "Close", null), true);
		assertFalse(box.isShowing());
	}

	@Test
	public void contactInformationShownAndBack() throws Exception
	{
		JMenuItem contact = item("Help", "Contact Information");
		click(contact, true);
		assertTrue(right() instanceof ContactPanel);
		StringBuilder text = new StringBuilder();
		find((Container)right(), JLabel.class, text);
		assertTrue(text.toString(), text.toString().contains(ProductInfo.getCopyrightString()));
		click(contact, true);
		assertTrue(right() instanceof WelcomePanel);
	}

	@Test
	public void findHostNeedsAnAddressAndReportsARefusedConnect() throws Exception
	{
		// Binding port 0 and then closing the socket yields a port with no listener, so the
		// connect is refused.
		ServerSocket ss = new ServerSocket(0);
		final int port = ss.getLocalPort();
		ss.close();

		click(item("Network", "Find Host..."), false);
		final FindHostDialog dlg = await(FindHostDialog.class, "Find Host");
		final JButton findButton = find(dlg.getContentPane(), JButton.class, "Find", null);
		// Find stays disabled until a host and port are entered.
		assertFalse(findButton.isEnabled());

		EventQueue.invokeAndWait(new Runnable() {
			public void run()
			{
				JComboBox box = find(dlg.getContentPane(), JComboBox.class, null);
				((JTextField)box.getEditor().getEditorComponent()).setText("127.0.0.1");
				// Only direct children of the content pane are scanned, so the combo box's own
				// editor field is left alone.
				for (Component c : dlg.getContentPane().getComponents())
					if (c instanceof JTextField) // the port field
						((JTextField)c).setText(String.valueOf(port));
			}
		});
		assertTrue(findButton.isEnabled());
		click(findButton, false);

		final Window error = await(java.awt.Dialog.class, "Connection Error");
		String refused = "The connection to \"127.0.0.1:" + port + "\" was refused.";
		// The option pane's message is an array whose first element is the error text.
		Object[] message = (Object[])find((Container)error, JOptionPane.class, null).getMessage();
		assertEquals(refused, message[0]);
		EventQueue.invokeAndWait(new Runnable() { public void run() { error.dispose(); } });
		// The dialog comes back so the values can be corrected.
		await(FindHostDialog.class, "Find Host").dispose();
		// The status label repeats the text wrapped in HTML, in red.
		assertEquals("<html><body>" + refused + "</body></html>", statusLabel().getText());
		assertEquals(Color.RED, statusLabel().getForeground());
	}

	/** Started in a child JVM: the program's own main, then File > Exit. */
	public static class Launch
	{
		public static void main(String[] args) throws Exception
		{
			// A side thread watches for the splash screen while main runs, printing a marker the
			// parent test looks for.
			new Thread() {
				public void run()
				{
					try {
						await(com.pelravex.splashscreen.SplashScreen.class, null);
						System.out.println("SPLASH SHOWN");
					} catch (Exception e) {
					}
				}
			}.start();
			HBAConfigApp.main(args);
			frame = await(HBAConfigMainFrame.class, null);
			// The empty task lets events already queued run before the status label is read and
			// printed. Exit is then queued.
			EventQueue.invokeAndWait(new Runnable() { public void run() { } });
			System.out.println("STATUS " + statusLabel().getText());
			click(item("File", "Exit"), false);
		}
	}

	@Test
	public void startsWithSplashReportsNoLocalServiceAndExits() throws Exception
	{
		File out = new File(home, "out.txt");
		// Runs Launch in a child JVM on the same classpath, with home and preferences in the
		// temporary directory and -DdisableDns=true. Output and errors go to one file.
		Process p = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + home, "-Djava.util.prefs.userRoot=" + home, "-DdisableDns=true",
				"-cp", System.getProperty("java.class.path"), Launch.class.getName())
				.redirectErrorStream(true).redirectOutput(out).start();
		// Waits up to 60 seconds and kills the process if it is still running, so the assertion
		// below fails and shows the captured output.
		boolean exited = p.waitFor(60, TimeUnit.SECONDS);
		if (!exited) p.destroyForcibly();
		String text = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		assertTrue(text, exited && p.exitValue() == 0);
		assertTrue(text, text.contains("SPLASH SHOWN"));
		assertTrue(text, text.contains("STATUS <html><body>No service is available locally.</body></html>"));
	}
}
