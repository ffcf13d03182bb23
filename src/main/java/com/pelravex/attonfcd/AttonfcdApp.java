/*
 * Starts the notification service as a tray application, or runs a one-shot command-line mode when
 * any argument is given. main sets up logging first so that every later step, the command-line
 * path included, writes through the same handlers. It then initializes the session monitor, the
 * look and feel and the AlertService socket. On the event dispatch thread it builds the tray icon,
 * its popup menu and an EventHandler registered for packets, and finally hands the main thread to
 * service.run(). exit is the shared shutdown path, used here and by EventHandler: it releases the
 * service and the session monitor before terminating the JVM.
 */
package com.pelravex.attonfcd;

import com.pelravex.attonfcd.cli.CLI;
import com.pelravex.attonfcd.images.LoadImageException;
import com.pelravex.attonfcd.logging.AttoErrorManager;
import com.pelravex.attonfcd.logging.LogFormatter;
import com.pelravex.attonfcd.session.SessionMonitor;
import com.pelravex.attonfcd.statusbar.IconManager;
import com.pelravex.attonfcd.statusbar.menu.AttoPopupMenu;
import com.pelravex.service.AlertService;
import com.pelravex.system.DesktopSession;
import com.pelravex.system.OperatingSystem;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Frame;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class AttonfcdApp
{
	/**
	 * EventHandler and VersionManager look up this same logger name, so their messages also reach
	 * the handlers added in initLogger.
	 */
	private static final Logger LOGGER = Logger.getLogger(AttonfcdApp.class.getName());

	/**
	 * Private constructor.
	 */
	private AttonfcdApp()
	{
		// The class is not supposed to be instantiated
	}

	/**
	 * An empty array falls through and main continues with normal startup; any argument at all
	 * selects command-line mode.
	 */
	private static void handleCommandLineArguments(final String[] args)
	{
		if(args == null)
		{
			throw new IllegalArgumentException("The command line arguments array cannot be null");
		}

		if(args.length >= 1)
		{
			// We're running from the command line
			CLI.handleCommandLineArguments(args);
			
			// Terminates here so main never reaches service startup; it calls System.exit directly
			// because nothing has been initialized that exit would need to release.
			System.exit(0);
		}
	}
	
	/**
	 * Failure is not fatal: successful stays false both when init returns false and when it
	 * throws. UnsatisfiedLinkError is caught separately because it is an Error, not an Exception,
	 * and would otherwise escape main.
	 */
	private static void initSessionMonitor()
	{
		boolean successful = false;

		LOGGER.info("Initializing the session monitor");

		try
		{
			SessionMonitor sm = SessionMonitor.getInstance();
			
			if(sm.init())
			{
				successful = true;
			}
		}
		catch(Exception | UnsatisfiedLinkError ioe)
		{
			LOGGER.log(Level.WARNING, "An error occurred initializing the session monitor", ioe);
			
			LOGGER.log(Level.INFO, "Detecting user context switches will not be enabled for this session");
		}
		
		LOGGER.info("Session monitor initialized " + (successful ? "successfully" : "unsuccessfully"));
	}

	private static void initGuiProperties()
	{
		LOGGER.info("Initializing the GUI properties");
		
		try
		{
			// invokeAndWait runs the change on the event dispatch thread and blocks main until it
			// finishes, so the look and feel is in place before the tray menu is built.
			SwingUtilities.invokeAndWait(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					}
					catch(Exception e)
					{
						LOGGER.log(Level.WARNING,
							"An error occurred setting the system look and feel - using Java's \"Metal\"", e);
					}
				}
			});
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "An exception occurred while setting the UI properties", e);
		}
		
		LOGGER.info("GUI properties initialized");
	}
	
	/**
	 * Checks to see if a system tray is supported, trying several times
	 * with a small delay between each attempt.
	 * 
	 * @return True if the system tray is supported; false otherwise.
	 */
	private static boolean checkForSystemTray()
	{
		// Up to 10 checks with a 500 ms sleep after each failed one, so a tray that never appears
		// delays startup by about 5 seconds. An interrupt is only logged and the loop keeps going.
		for(int i = 0; i < 10; i++)
		{
			if(SystemTray.isSupported())
			{
				return true;
			}
			
			try
			{
				Thread.sleep(500);
			}
			catch(InterruptedException e)
			{
				LOGGER.log(Level.INFO, "checkForSystemTray() - interrupted", e);
			}
		}
		
		return false;
	}
	
	private static boolean installCustomMouseListener()
	{
		// True only when all three conditions hold on Linux, GNOME, and a DesktopSession value of
		// 2.
		if(OperatingSystem.getInstance().isLinux() && DesktopSession.getInstance().isGnome() && DesktopSession.getInstance().getValue() == 2)
		{
			return true;
		}
		
		return false;
	}
	
	public static void main(final String[] args)
	{
		// Initialize the logger
		initLogger();
		
		// Process the command line arguments
		handleCommandLineArguments(args);
		
		// Log that the application has started
		logApplicationEvent(true);
		
		// Init the session monitor
		initSessionMonitor();
		
		// Init the look and feel for the GUI
		initGuiProperties();
		
		// Initialize the Alert Service
		LOGGER.info("Initializing the socket");
		final AlertService service = AlertService.getInstance();
		// A socket that cannot be initialized is fatal: exit(1) ends the process before any tray
		// item is created.
		if(!service.init())
		{
			LOGGER.severe("An error occurred initializing the socket");
			exit(1);
		}
		LOGGER.info("Socket initialized");
		
		// Initialize the system tray items
		try
		{
			// Blocks main until the tray is set up. An exception thrown inside run comes back
			// wrapped by invokeAndWait and is handled by the catch below, which exits with code 1.
			SwingUtilities.invokeAndWait(new Runnable()
			{
				@Override
				public void run()
				{
					LOGGER.info("Initializing status bar item(s)");
					
					if(!checkForSystemTray())
					{
						LOGGER.severe("The Java SystemTray is not supported on this version of Java - please upgrade to Java 6 or later");
						exit(1);
					}
					
					AttoPopupMenu popupMenu = new AttoPopupMenu();
					
					// Starts as null so it is definitely assigned after the try; the catch never
					// falls through because exit ends the process.
					IconManager iconManager = null;
					try {
						iconManager = IconManager.getInstance();
					} catch (LoadImageException lie) {
						LOGGER.log(Level.SEVERE, "The icon manager instance could not be instantiated", lie);
						exit(1);
					}
					
					// Put the tray icon in the system tray
					SystemTray systemTray = SystemTray.getSystemTray();
					final TrayIcon trayIcon = new TrayIcon(iconManager.getApplicationIcon().getImage(), "ATTO Notification Service", popupMenu);
					trayIcon.setImageAutoSize(true);
					
					// Its constructor also registers it with the SessionMonitor, so it is
					// registered for packets and session changes before the icon appears.
					EventHandler eventHandler = new EventHandler(iconManager, popupMenu);
					service.addPacketListener(eventHandler);
					
					// Save the tray icon so the icon manager can easily reference it
					iconManager.setTrayIcon(trayIcon);
					
					// Saved before the icon is added, so icon switching triggered by an early
					// packet can already reach it.
					if(installCustomMouseListener())
					{
						// Work-around: show the tray icon's popup menu manually
						// when a popup trigger is pressed on the embedded tray frame
						Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener()
						{
							@Override
							public void eventDispatched(AWTEvent event)
							{
								// Reacts only to mouse presses that are popup triggers on a frame
								// whose class name contains XTrayIconEmbeddedFrame.
								if(
									event.getID() == MouseEvent.MOUSE_PRESSED
									&& event.getSource().getClass().getName().contains("XTrayIconEmbeddedFrame")
									&& ((MouseEvent)event).isPopupTrigger()
								)
								{
									Frame f = (Frame)event.getSource();
									// Detaching and re-adding makes f the menu's parent, which
									// PopupMenu.show requires of its origin component.
									f.remove(trayIcon.getPopupMenu());
									f.add(trayIcon.getPopupMenu());
									
									trayIcon.getPopupMenu().show(f, ((MouseEvent)event).getX(), ((MouseEvent)event).getY());
								}
							}
						}, AWTEvent.MOUSE_EVENT_MASK);
					}
					
					// Add the tray icon to the system tray
					try
					{
						systemTray.add(trayIcon);
					}
					catch (AWTException awte)
					{
						LOGGER.log(Level.SEVERE, "An error occurred adding the system tray item - " + awte.getMessage(), awte);
						exit(1);
					}
					
					LOGGER.info("Status bar item(s) initialized");
				}
			});
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "An error occurred initializing the status bar item(s)", e);
			exit(1);
		}
		
        // Runs last; everything above must be ready before the service starts delivering packets
        // to the EventHandler.
        LOGGER.info("Actively listening for event packets");
        
		// Activate the Alert Service
		service.run();
	}
	
	private static void logApplicationEvent(final boolean start)
	{
		// This is "????" when no version resource could be read.
		String version = VersionManager.getInstance().getVersionString();
		LOGGER.info("ATTO Notification Service (version " + version + ") " + (start ? "starting" : "stopping") + ".");
	}
	
	/**
	 * Shared shutdown that never returns; it can be reached from main, from the event dispatch
	 * thread and from EventHandler on opcode 6. The service is released first, then the session
	 * monitor.
	 */
	public static void exit(int code)
	{
		logApplicationEvent(false);
		
		// Release the socket
		AlertService.getInstance().release();
		
		// Release the session monitor
		SessionMonitor.getInstance().release();
		
		// On macOS the launch agent is unloaded and waitFor blocks until launchctl finishes; a
		// failure is logged and shutdown still continues.
		if(OperatingSystem.getInstance().isMacOSX())
		{
			// Unload the application from launchctl
			String[] args = {"launchctl", "unload", "/Library/LaunchAgents/com.pelravex.attonfcd.plist"};
			
			try
			{
				Process p = Runtime.getRuntime().exec(args);
				p.waitFor();
			}
			catch(Exception ioe)
			{
				LOGGER.log(Level.SEVERE, "An error occurred unloading the application normally from launchctl", ioe);
			}
		}
		
		LOGGER.info("ATTO Notification Service exiting with code: " + code);
		
		System.exit(code);
	}
	
	private static void initLogger()
	{
		LOGGER.setLevel(Level.ALL);
		// Turning off parent handlers stops records from also reaching the root console handler,
		// which would print each line twice.
		LOGGER.setUseParentHandlers(false);
		
		Handler consoleHandler = new ConsoleHandler();
		
		consoleHandler.setFormatter(new LogFormatter(
			"{0} {1} {2} {10}",
			true,
			"{0} {1} {2} {10}{3}"
		));
		consoleHandler.setLevel(Level.ALL);
		consoleHandler.setErrorManager(AttoErrorManager.getInstance());
		
		LOGGER.addHandler(consoleHandler);
		
		// Init the FileHandler
		final String fileNamePattern = "attonfcd_" + System.getProperty("user.name") + "_%g.log";
		String dir = null;
		if(OperatingSystem.getInstance().isWindows())
		{
			dir = System.getProperty("user.dir");
		}
		else
		{
			dir = "/tmp/";
		}
		
		final String fileSep = System.getProperty("file.separator");
		// "/tmp/" already ends with the separator on Unix, so only a user.dir without a trailing
		// separator gets one added.
		if(!dir.endsWith(fileSep))
		{
			dir += fileSep;
		}

		try
		{
			// Limit 0 means no size limit, so files never rotate by size; append true keeps the
			// output of earlier runs.
			final FileHandler handler = new FileHandler(dir + fileNamePattern, 0, 2, true);
			handler.setFormatter(new LogFormatter(
				"{0} {1} {2} {10}",
				true,
				"{0} {1} {2} {10}{3}"
			));
			handler.setLevel(Level.ALL);
			handler.setErrorManager(AttoErrorManager.getInstance());
			
			LOGGER.addHandler(handler);
		}
		catch (final IOException ioe)
		{
			// If this happens, logging continues through the console handler only.
			LOGGER.log(Level.SEVERE, "Error initializing the file handler", ioe);
		}
	}
}
