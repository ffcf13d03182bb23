/*
 * Runs the tray notifier's event handler and popup menu inside the test JVM and talks to them
 * through the AlertService multicast channel. Helpers send packets; a listener turns ping replies
 * into semaphore permits and puts every other packet in got; sync waits until everything sent
 * earlier has been handled. Each test drives the menu or windows on the event thread through edt,
 * fire and click, then checks the packets sent back, the tray image or the label texts. The two
 * exit tests run the real application in child JVMs on their own ports, logging to files under
 * TMP, and reset kills any child still running.
 */
package com.pelravex.attonfcd;

import static org.junit.Assert.*;

import com.pelravex.attonfcd.statusbar.IconManager;
import com.pelravex.attonfcd.statusbar.menu.AttoPopupMenu;
import com.pelravex.service.AlertPacket;
import com.pelravex.service.AlertService;
import com.pelravex.service.PacketListener;
import com.pelravex.service.popups.PopupData2;
import com.pelravex.service.popups.PopupLevel;

import java.awt.*;
import java.awt.event.*;
import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.prefs.Preferences;

import javax.swing.*;

import org.junit.*;

/**
 * The notifier as AttonfcdApp wires it, fed with packets over loopback multicast; the process
 * exits run in child JVMs. Needs a display and a tray (trayer is started when installed).
 */
public class AttonfcdAppTest
{
	/**
	 * A fresh directory for each run holds the preferences, the tray program's log and the child
	 * logs; tearDown deletes it.
	 */
	static final File TMP = new File(System.getProperty("java.io.tmpdir"), "attonfcd-test-" + System.nanoTime());
	/**
	 * Synchronized because the service thread adds packets while tests read and clear the list.
	 */
	static final List<AlertPacket> got = Collections.synchronizedList(new ArrayList<AlertPacket>());
	/**
	 * One permit per ping reply received; sync waits on these permits.
	 */
	static final Semaphore pings = new Semaphore(0);
	/**
	 * A child's index in this list is also the number in its log file name. reset kills and clears
	 * the list, so the numbers start again from 0.
	 */
	static final List<Process> children = new ArrayList<Process>();
	static Process trayer;
	static AlertService service;
	static AttoPopupMenu menu;
	static IconManager icons;
	static TrayIcon tray;
	static Preferences prefs;
	/**
	 * The buzzer preference found at the start; tearDown puts it back, or removes the key if there
	 * was none.
	 */
	static String oldBuzzer;

	/**
	 * Set before setUp creates the service, so the tests use preferences under TMP and a free port
	 * instead of the user's own.
	 */
	static
	{
		TMP.mkdirs();
		System.setProperty("java.util.prefs.userRoot", TMP.getPath());
		System.setProperty("com.pelravex.service.alertservice.port", "" + freePort());
		System.setProperty("com.pelravex.service.alertservice.multicastgroup", "239.192.0.131");
	}

	@BeforeClass
	public static void setUp() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// The tray program is optional. If it cannot be started, the loop still waits up to 5
		// seconds (50 × 100 ms) for a tray, and the tests are skipped if none appears.
		try
		{
			trayer = new ProcessBuilder("trayer", "--edge", "top").redirectErrorStream(true)
				.redirectOutput(new File(TMP, "trayer.log")).start();
		}
		catch(java.io.IOException e)
		{
		}
		for(int i = 0; i < 50 && !SystemTray.isSupported(); i++)
		{
			Thread.sleep(100);
		}
		Assume.assumeTrue("no system tray", SystemTray.isSupported());
		prefs = Preferences.userRoot().node("/com/pelravex/attonfcd");
		oldBuzzer = prefs.get("adapterbuzzer", null);
		service = AlertService.getInstance();
		assertTrue(service.init());
		// A ping (op 5) only releases a permit; every other packet, including the notifier's own
		// replies, goes to got.
		service.addPacketListener(new PacketListener()
		{
			public void packetReceived(AlertPacket p)
			{
				if(p.asAlertPacketHeader().getOpCode() == 5)
					pings.release();
				else
					got.add(p);
			}
		});
		// Wires the menu, the icons and the EventHandler on the event thread the way the
		// application does, and puts the icon in the tray.
		edt(() -> {
			menu = new AttoPopupMenu();
			icons = IconManager.getInstance();
			tray = new TrayIcon(icons.getApplicationIcon().getImage(), "Notification Service", menu);
			service.addPacketListener(new EventHandler(icons, menu));
			icons.setTrayIcon(tray);
			SystemTray.getSystemTray().add(tray);
			return null;
		});
		// Receiving starts only after every listener is registered, so none of them misses a
		// packet.
		new Thread(service::run).start();
	}

	@After
	public void reset() throws Exception
	{
		for(Process p : children)
			p.destroyForcibly().waitFor();
		children.clear();
		// Op 8 with sequence 0 puts the icon, the mute item and the sequence back in their
		// starting state, as stopIconResetsIconMuteAndSequence checks. Its replies are then
		// dropped.
		send(8, 0);
		sync();
		got.clear();
	}

	@AfterClass
	public static void tearDown() throws Exception
	{
		if(service != null)
		{
			service.release();
			icons.stopIconSwitching();
			edt(() -> {
				SystemTray.getSystemTray().remove(tray);
				for(Window w : Window.getWindows())
					w.dispose();
				return null;
			});
			if(oldBuzzer == null)
				prefs.remove("adapterbuzzer");
			else
				prefs.put("adapterbuzzer", oldBuzzer);
			prefs.flush();
		}
		if(trayer != null)
			trayer.destroyForcibly().waitFor();
		// Reverse order visits children before their directories, so each directory is empty when
		// it is deleted.
		Files.walk(TMP.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
	}

	@Test
	public void aboutOpensAndCloses() throws Exception
	{
		// Menu item 0 is About; its dialog must show the version string and close on its button.
		edt(() -> fire(menu.getItem(0)));
		Window w = window("About .* Notification Service");
		assertTrue(texts(w).contains(VersionManager.getInstance().getVersionString()));
		click(w, "Close");
		assertFalse(edt(w::isShowing));
	}

	@Test
	public void alertBlinksAndEnablesMuteUntilMuted() throws Exception
	{
		// With the buzzer off, the only reply expected is the stop packet.
		buzzer(false);
		MenuItem mute = menu.getItem(2);
		assertFalse(mute.isEnabled());
		// Sequence 9 arrives before 4, so mute must report 9 rather than the most recent number.
		send(1, 9);
		send(1, 4);
		sync();
		assertTrue(mute.isEnabled());
		blinks();
		edt(() -> fire(mute));
		sync();
		// The stop packet carries the highest sequence number seen
		assertEquals("3/9", sent());
		assertFalse(mute.isEnabled());
		staysStill();
	}

	@Test
	public void stopIconResetsIconMuteAndSequence() throws Exception
	{
		// After op 8 the sequence starts again: a later alert with 2 makes mute report 2, not the
		// 12 seen earlier.
		buzzer(false);
		send(1, 12);
		sync();
		blinks();
		send(8, 0);
		sync();
		assertFalse(menu.getItem(2).isEnabled());
		staysStill();
		send(1, 2);
		sync();
		edt(() -> fire(menu.getItem(2)));
		sync();
		assertEquals("3/2", sent());
	}

	@Test
	public void buzzerItemIsKeptAndDecidesBuzzerPacket() throws Exception
	{
		for(boolean on : new boolean[] {true, false, true})
		{
			buzzer(on);
			// The default passed is the opposite of on, so a missing key fails. A newly built menu
			// must show the stored state, and only a buzzer that is on makes an alert send packet
			// 7.
			assertEquals(on, prefs.getBoolean("adapterbuzzer", !on));
			assertEquals(on, ((CheckboxMenuItem) edt(AttoPopupMenu::new).getItem(3)).getState());
			send(1, 1);
			sync();
			assertEquals(on ? "7" : "", sent());
		}
	}

	@Test
	public void popupsAreNavigatedAndGoToRefusesBadIndexes() throws Exception
	{
		popup("m1");
		popup("m2");
		popup("m3");
		sync();
		Window f = window("\\w+ Notification Service");
		assertEquals("Message 3 of 3 m3", shown(f));
		click(f, "First message");
		assertEquals("Message 1 of 3 m1", shown(f));
		assertFalse(button(f, "Previous message").isEnabled());
		click(f, "Next message");
		assertEquals("Message 2 of 3 m2", shown(f));
		click(f, "Last message");
		assertEquals("Message 3 of 3 m3", shown(f));
		assertFalse(button(f, "Next message").isEnabled());
		click(f, "Previous message");
		popup("m4");
		sync();
		// A message arriving while an older one is read only shows up in the count and status line
		assertEquals("Message 2 of 4 m2", shown(f));
		assertTrue(texts(f).contains("<html><u>New message(s) available</u></html>"));

		// Each bad index opens an error dialog and then the entry dialog again. After the
		// failures, the field holds 4 rather than the last rejected text.
		click(f, "Go To...");
		String[][] bad = {{"5", "The index cannot be greater than 4"}, {"0", "The index cannot be less than 1"},
			{"x", "An index of (null) is not allowed"}};
		for(String[] b : bad)
		{
			Window d = window("Enter Index");
			edt(() -> { all(d, JTextField.class).get(0).setText(b[0]); return null; });
			click(d, "Ok");
			Window e = window("Invalid Index");
			assertEquals(b[1], all(e, JOptionPane.class).get(0).getMessage());
			click(e, "OK");
		}
		Window d = window("Enter Index");
		JTextField field = all(d, JTextField.class).get(0);
		assertEquals("4", edt(field::getText));
		edt(() -> { field.setText("1"); return null; });
		click(d, "Ok");
		assertEquals("Message 1 of 4 m1", shown(f));
		// A click on the status line shows the next message never seen
		edt(() -> {
			for(JLabel l : all(f, JLabel.class))
				for(MouseListener m : l.getMouseListeners())
					m.mouseClicked(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
			return null;
		});
		assertEquals("Message 4 of 4 m4", shown(f));
		assertFalse(texts(f).contains("<html><u>New message(s) available</u></html>"));

		click(f, "Close");
		assertFalse(edt(f::isShowing));
		// Closing empties the list, so the next popup opens the window at 1 of 1.
		popup("m5");
		sync();
		assertEquals("Message 1 of 1 m5", shown(window("\\w+ Notification Service")));
		click(f, "Close");
	}

	@Test
	public void trayMenuExitEndsTheNotifier() throws Exception
	{
		// The child lists the menu labels and picks Exit; the notifier must ask for confirmation
		// and exit with 0. The log is used as the failure message.
		Process p = child(freePort(), ExitMenu.class.getName());
		assertEquals(0, exit(p));
		assertTrue(log(p), log(p).contains("menu About|-|Mute Audible Alert|Buzzer|-|Exit|"));
		assertTrue(log(p).contains("exiting with code: 0"));
	}

	@Test
	public void cliStopSendsTermToTheNotifier() throws Exception
	{
		// The real application runs on its own port. An unknown option only prints the usage and
		// exits 0, and -stop makes the running instance exit 0 too.
		int port = freePort();
		Process app = child(port, AttonfcdApp.class.getName());
		waitFor(() -> log(app).contains("Status bar item(s) initialized"));
		Process usage = child(port, AttonfcdApp.class.getName(), "-start");
		assertEquals(0, exit(usage));
		assertTrue(log(usage).contains("Usage: attonfcd [-stop]"));
		assertEquals(0, exit(child(port, AttonfcdApp.class.getName(), "-stop")));
		assertEquals(0, exit(app));
		assertTrue(log(app).contains("exiting with code: 0"));
	}

	/** Child main: starts the notifier, lists its tray menu and confirms Exit. */
	public static class ExitMenu
	{
		public static void main(String[] args) throws Exception
		{
			new Thread(() -> AttonfcdApp.main(new String[0])).start();
			// Waits until the application's single icon is in the tray before reading its menu.
			waitFor(() -> SystemTray.isSupported() && SystemTray.getSystemTray().getTrayIcons().length == 1);
			PopupMenu m = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
			String s = "menu ";
			for(int i = 0; i < m.getItemCount(); i++)
				s += m.getItem(i).getLabel() + "|";
			System.out.println(s);
			// Item 5 is Exit, going by the labels listed (About|-|Mute|Buzzer|-|Exit). It is fired
			// later so that the modal confirmation dialog does not block this thread, which then
			// clicks Yes.
			EventQueue.invokeLater(() -> fire(m.getItem(5)));
			click(window("Confirm Exit"), "Yes");
		}
	}

	/**
	 * Binds a UDP socket to port 0 so the OS picks an unused port, and returns that number after
	 * closing the socket.
	 */
	static int freePort()
	{
		try(DatagramSocket s = new DatagramSocket(0))
		{
			return s.getLocalPort();
		}
		catch(java.io.IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Starts a JVM with this classpath, with its preferences and temp directory under TMP, on the
	 * given port and the service's own multicast group. Output goes to child<N>.log, where N is
	 * the child's index in children, and log depends on that numbering.
	 */
	static Process child(int port, String main, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"), "-Djava.util.prefs.userRoot=" + TMP, "-Djava.io.tmpdir=" + TMP,
			"-Dcom.pelravex.service.alertservice.port=" + port,
			"-Dcom.pelravex.service.alertservice.multicastgroup=" + AlertService.MULTICAST_ADDRESS, main));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
			.redirectOutput(new File(TMP, "child" + children.size() + ".log")).start();
		children.add(p);
		return p;
	}

	static String log(Process p) throws Exception
	{
		// Reads whatever the child has written so far; the child may still be writing.
		return new String(Files.readAllBytes(new File(TMP, "child" + children.indexOf(p) + ".log").toPath()));
	}

	static int exit(Process p) throws Exception
	{
		// Fails if the process runs for more than 30 seconds.
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		return p.exitValue();
	}

	static void send(int op, long seq)
	{
		// A packet of the given op code with size 12, whose sequence number is set through the
		// beep-data view.
		AlertPacket p = new AlertPacket((byte) op, 12);
		p.asBeepData().setSequenceNumber(seq);
		service.sendPacket(p);
	}

	static void popup(String msg)
	{
		// Op 4, sized for the fixed popup fields plus msg.length(); only the third message string
		// is set.
		AlertPacket p = new AlertPacket((byte) 4, PopupData2.SIZE + msg.length());
		p.asPopupData2().setLevel(PopupLevel.LOG_SEVERE);
		p.asPopupData2().setTimestamp(new Date());
		p.asPopupData2().setMessageStrings(null, null, msg);
		service.sendPacket(p);
	}

	/** Two ping round trips: all earlier packets are handled and their replies are back. */
	static void sync() throws Exception
	{
		for(int i = 0; i < 2; i++)
		{
			service.sendPacket(new AlertPacket((byte) 5, 0));
			assertTrue(pings.tryAcquire(5, TimeUnit.SECONDS));
		}
		// Then an empty task on the event thread, so any UI work the handler queued has already
		// run.
		edt(() -> null);
	}

	/** The stop (3/seq) and buzzer (7) packets the notifier sent since the last call. */
	static String sent()
	{
		String s = "";
		synchronized(got)
		{
			for(AlertPacket p : got)
			{
				int op = p.asAlertPacketHeader().getOpCode();
				// For example, a stop with 9 followed by a buzzer packet gives "3/9 7". Other op
				// codes are skipped, and clearing the list means each call sees only new packets.
				if(op == 3)
					s += " 3/" + p.asBeepData().getSequenceNumber();
				else if(op == 7)
					s += " 7";
			}
			got.clear();
		}
		return s.trim();
	}

	static void buzzer(boolean on) throws Exception
	{
		CheckboxMenuItem item = (CheckboxMenuItem) menu.getItem(3);
		// setState alone fires no ItemEvent, so the item's listeners are called by hand.
		edt(() -> {
			item.setState(on);
			for(ItemListener l : item.getItemListeners())
				l.itemStateChanged(new ItemEvent(item, ItemEvent.ITEM_STATE_CHANGED, item.getLabel(),
					on ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
			return null;
		});
	}

	/**
	 * Waiting for warning, application and warning in turn shows the icon is switching and not
	 * just set to warning once. Images are compared by identity.
	 */
	static void blinks() throws Exception
	{
		Image app = icons.getApplicationIcon().getImage(), warn = icons.getWarningIcon().getImage();
		waitFor(() -> tray.getImage() == warn);
		waitFor(() -> tray.getImage() == app);
		waitFor(() -> tray.getImage() == warn);
	}

	static void staysStill() throws Exception
	{
		// Checks once, after 1.2 seconds and a sync, that the application image is showing.
		Thread.sleep(1200);
		sync();
		assertSame(icons.getApplicationIcon().getImage(), tray.getImage());
	}

	/**
	 * Calls the item's action listeners directly instead of going through the native menu, and
	 * returns null so it fits in an edt lambda.
	 */
	static Object fire(MenuItem item)
	{
		for(ActionListener l : item.getActionListeners())
			l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
		return null;
	}

	/**
	 * Runs c on the event thread and waits for it. f.get rethrows any exception from c wrapped in
	 * an ExecutionException.
	 */
	static <T> T edt(Callable<T> c) throws Exception
	{
		FutureTask<T> f = new FutureTask<T>(c);
		SwingUtilities.invokeAndWait(f);
		return f.get();
	}

	/**
	 * Polls every 50 ms and fails once 30 seconds have passed.
	 */
	static void waitFor(Callable<Boolean> c) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while(!c.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	static Window window(String title) throws Exception
	{
		Window[] w = new Window[1];
		// Matches the regex against the title of any showing frame or dialog; other windows give
		// the text "null". If several windows match, the last one listed wins.
		waitFor(() -> {
			for(Window k : Window.getWindows())
				if(k.isShowing() && String.valueOf(k instanceof Frame ? ((Frame) k).getTitle()
					: k instanceof Dialog ? ((Dialog) k).getTitle() : null).matches(title))
					w[0] = k;
			return w[0] != null;
		});
		return w[0];
	}

	/**
	 * Searches nested containers depth-first in component order, so get(0) is the first matching
	 * component in that order.
	 */
	static <T> List<T> all(Container c, Class<T> type)
	{
		List<T> l = new ArrayList<T>();
		for(Component k : c.getComponents())
		{
			if(type.isInstance(k))
				l.add(type.cast(k));
			if(k instanceof Container)
				l.addAll(all((Container) k, type));
		}
		return l;
	}

	/**
	 * Matches on the button's text or its tooltip, and fails with the name when nothing matches.
	 */
	static AbstractButton button(Container c, String name)
	{
		for(AbstractButton b : all(c, AbstractButton.class))
			if(name.equals(b.getText()) || name.equals(b.getToolTipText()))
				return b;
		throw new AssertionError(name);
	}

	/** Clicks later, so a modal dialog the click opens does not block the caller. */
	static void click(Container c, String name)
	{
		EventQueue.invokeLater(button(c, name)::doClick);
	}

	/**
	 * Reads the label texts on the event thread.
	 */
	static List<String> texts(Container c) throws Exception
	{
		return edt(() -> {
			List<String> l = new ArrayList<String>();
			for(JLabel k : all(c, JLabel.class))
				l.add(k.getText());
			return l;
		});
	}

	/**
	 * The last label that starts with "Message ", then a space and the first text area's contents,
	 * for example "Message 2 of 4 m2".
	 */
	static String shown(Container f) throws Exception
	{
		String pos = "";
		for(String s : texts(f))
			if(s != null && s.startsWith("Message "))
				pos = s;
		return pos + " " + edt(() -> all(f, JTextArea.class).get(0).getText());
	}
}
