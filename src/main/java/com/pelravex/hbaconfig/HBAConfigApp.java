/*
 * Starts the configuration client. main can copy or silence console output, reports the OS, and on
 * Linux picks a display scale and adds the application directory to the native library path. It
 * then builds the splash screen and the hidden main frame on the Swing event thread and checks
 * that the controller classes load. Next it waits up to five seconds for signalFrameReady before
 * probing for a local service, queues discovery of saved hosts on a worker pool and starts
 * background discovery. After a minimum splash time it hides the splash and shows the main frame.
 * An optional OEM resource bundle, read once at class load, replaces the default splash image,
 * company lines and web address; static fields shared between threads hold the splash, the frame
 * and the ready flag.
 */
package com.pelravex.hbaconfig;

import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.splashscreen.SplashScreen;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.remote.CfgdException;
import com.pelravex.system.remote.HostManager;
import com.pelravex.system.store.HostData;
import com.pelravex.system.store.HostDataPersistentStorage;
import com.pelravex.system.store.PersistentStorage;
import com.pelravex.system.store.StorageException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

public class 
HBAConfigApp
{
	/**
	 * Bundle named by the com.pelravex.hbaconfig.oem system property, or null when the property is
	 * unset or the bundle cannot be found; null makes every OEM lookup fall back to the built-in
	 * values.
	 */
	private static final ResourceBundle OEM_RESOURCES;
	static {
		ResourceBundle bundle = null;
        String oemFile = System.getProperty("com.pelravex.hbaconfig.oem");
        if (oemFile != null) {
    		try {
    			bundle = ResourceBundle.getBundle(oemFile);
    		}
    		catch (MissingResourceException e) {
    			System.err.println("The specified OEM file is missing: " + oemFile);
    			e.printStackTrace();
    		}
    	}
    	// A missing bundle is reported on stderr and left as null rather than stopping class
    	// loading.
    	OEM_RESOURCES = bundle;
	}
    
    /**
     * Both are assigned and read only inside tasks run on the event thread; the first queued task
     * sets them and the last one clears the splash.
     */
    private static SplashScreen		SPLASH_SCREEN	= null;
    private static HBAConfigMainFrame	MAIN_FRAME	= null;
    
    /**
     * Set to true only by signalFrameReady and guarded by READY_LOCK, which main waits on.
     */
    private static boolean DISCOVERY_READY = false;
    private static final Object READY_LOCK = new Object();
    
    private HBAConfigApp() {}
    
    private static SplashScreen
    createSplashScreen(final Dimension screenSize)
    {
    	String webAddress = getOemProperty("WebAddress", "www.vendor.example");
    	int anchor = webAddress != null ? webAddress.indexOf("://") : -1;
    	if (anchor != -1) {
    		webAddress = webAddress.substring(anchor+3);
    	}
        
        String[] info = getCompanyInfo();
        
        ImageIcon customIcon = null;
        // Extra icon shown only when an OEM bundle is loaded; otherwise it stays null.
        if (OEM_RESOURCES != null) {
        	customIcon = ImageCache.getPoweredByAttoImage();
        }
        
        // The anonymous subclass supplies the images and version text that SplashScreen asks for
        // through these overrides.
        SplashScreen comp = new SplashScreen(info, webAddress, customIcon)
        {
            @Override
            protected ImageIcon
            getSplashIcon() {
                return HBAConfigApp.getSplashImage();
            }
            
            @Override
            protected ImageIcon
            getCompanyIcon() {
                return ProductInfo.getIcon();
            }
            
            @Override
            protected String
            getVersionString() {
                return ProductInfo.getVersionString();
            }
            
            @Override
            protected String
            getBuildDate() {
                return ProductInfo.getBuildDate();
            }
        };
        
        // Clamps the size to the screen before centering so the offsets never go negative; e.g. a
        // 600x400 splash on a 1920x1080 screen is placed at (660, 340).
        Dimension size = comp.getSize();
        if (size.height > screenSize.height) size.height = screenSize.height;
        if (size.width > screenSize.width) size.width = screenSize.width;
        comp.setLocation((screenSize.width - size.width)/2,
                (screenSize.height - size.height)/2
                );
        
        return comp;
    }
    
    private static HBAConfigMainFrame
    createMainFrame(final Dimension screenSize)
    {
        // Create an instance of the main screen
        HBAConfigMainFrame mainFrame = new HBAConfigMainFrame();
        // Validates the component tree before the size is read for centering.
        mainFrame.validate();
        
        
        // Position the frame in the middle of the screen
        Dimension frameSize = mainFrame.getSize();
        // Same clamp-and-center as the splash screen; the frame stays hidden until the final
        // event-thread task in main shows it.
        if (frameSize.height > screenSize.height) frameSize.height = screenSize.height;
        if (frameSize.width > screenSize.width) frameSize.width = screenSize.width;
        mainFrame.setLocation(
            (screenSize.width - frameSize.width) / 2,
            (screenSize.height - frameSize.height) / 2 );
        
        return mainFrame;
    }
    
    /**
     * PrintStream that sends every byte to two places: the stream it replaces (parent) and the
     * stream given to the superclass, which main points at the log file.
     */
    private static final class
    TeePrintStream extends PrintStream
    {
        protected PrintStream parent;
        
        public
        TeePrintStream(PrintStream orig, OutputStream os, boolean flush)
        throws IOException
        {
            super(os, flush);
            this.parent = orig;
        }
        
        @Override
        public boolean
        checkError()
        {
            // Reports an error if either destination has failed.
            return this.parent.checkError() || super.checkError();
        }
        
        @Override
        public void
        write(int x)
        {
            // Each byte goes to the original stream first, then to the file.
            this.parent.write(x);
            super.write(x);
        }
        
        @Override
        public void
        write(byte[] x, int o, int l)
        {
            // Array form, used for printed text; same order as the single-byte form.
            this.parent.write(x, o, l);
            super.write(x, o, l);
        }
        
        @Override
        public void
        close()
        {
            // Closing closes both the original stream and the file.
            this.parent.close();
            super.close();
        }
        
        @Override
        public void
        flush()
        {
            this.parent.flush();
            super.flush();
        }
    }
    
    public static void
    main(String[] args)
    {
    	// Logger for the display-scale and library-path messages below.
    	final Logger logger = Logger.getLogger("com.pelravex.hbaconfig");
        // redirect the System.out stream to a log file if requested
        URL url = HBAConfigApp.class.getProtectionDomain().getCodeSource().getLocation();
        // Enabled with -Dcom.pelravex.hbaconfig.trace=true.
        if (Boolean.getBoolean("com.pelravex.hbaconfig.trace")) {
            try {
                // The log file name is built from the current local time plus a .log suffix and is
                // created next to the code location.
                String name = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss")
                        .format(System.currentTimeMillis()) + ".log";
                File file;
                try {
	                file = new File(new File(url.toURI()).getParent(), name);
                }
                catch (URISyntaxException e) {
                	// Falls back to the raw URL path when the URL cannot be converted to a URI.
                	file = new File(new File(url.getPath()).getParent(), name);
                }
                PrintStream psfile = new PrintStream(file);
                // Both streams share one file stream, and autoflush is on so output reaches the
                // file as it is written.
                System.setOut(new TeePrintStream(System.out, psfile, true));
                System.setErr(new TeePrintStream(System.err, psfile, true));
            }
            catch (Exception e) {
                // Any failure leaves the original console streams in place.
                e.printStackTrace();
            }
        }
        else if (url.toString().contains(".app/Contents/Resources/Java")) {
            // Otherwise, when running from a Mac application bundle with the
            // screen menu bar property set, disable console output.
            String menuBar = System.getProperty("apple.laf.useScreenMenuBar");
            if (menuBar != null) {
                // No-op stream that discards all output.
                PrintStream devNull = new PrintStream(new OutputStream() {
                    @Override public void write(int b) {}
                    @Override public void write(byte[] b, int off, int len) {}
                });
                System.setOut(devNull);
                System.setErr(devNull);
            }
        }
        
        // print some useful developer information
        final OperatingSystem os;
        {
            os = OperatingSystem.getLocalInstance();
            String osName = os.getFullName();
            System.out.printf("=======> "+osName+"%n");
            System.out.printf("Client version is %s%n", ProductInfo.getVersionString());
        }
        
        // Set before any network connection below is opened.
        System.setProperty("com.sun.net.ssl.rsaPreMasterSecretFix", "true");
        System.out.println("Enabling the rsaPreMasterSecretFix property");
        
        // correctly size the application for use with high-dpi displays
        if (os.isLinux()) {
            // A scale is only guessed when neither GDK_SCALE nor an explicit uiScale is present,
            // so a user setting is never overridden.
            if (System.getenv("GDK_SCALE") == null
                    && System.getProperty("sun.java2d.uiScale") == null) {
                // Reads the X resource Xft.dpi through a shell pipeline; the output is expected to
                // be a single number.
                final ProcessBuilder pb = new ProcessBuilder(
                        "/bin/sh", "-c",
                        "xrdb -query | grep Xft.dpi | cut -d'\t' -f2");
                try {
                    final Process p = pb.start();
                    final BufferedReader br = new BufferedReader(
                            new InputStreamReader(p.getInputStream()));
                    try {
                        StringBuilder sb = new StringBuilder();
                        String readLine;
                        while ((readLine = br.readLine()) != null) {
                            sb.append(readLine).append('\n');
                        }
                        // All output is read before waitFor so the child cannot block on a full
                        // pipe.
                        int ret = p.waitFor();
                        if (ret != 0) {
                            throw new IOException(
                                    "`xrdb -query` failed with " + ret);
                        }
                        try {
                            // Integer scale from the DPI relative to 96: 192 gives 2 and sets
                            // uiScale to "2", while 144 gives 1 and nothing is set; empty or
                            // non-numeric output throws NumberFormatException, which is rethrown
                            // as an IOException.
                            int scale = Double
                                    .valueOf(sb.toString().trim())
                                    .intValue() / 96;
                            if (scale >= 2) {
                                logger.log(
                                        Level.INFO,
                                        "Setting display scale factor {0}",
                                        scale);
                                System.setProperty("sun.java2d.uiScale",
                                        Integer.toString(scale));
                            } else {
                                logger.log(
                                        Level.INFO,
                                        "The display does not appear to be scaled");
                            }
                        } catch (final NumberFormatException nfe) {
                            String msg = "Unexpected output from `xrdb -query`";
                            final IOException ioe =
                                    new IOException(msg);
                            ioe.initCause(nfe);
                            throw ioe;
                        }
                    } catch (final InterruptedException ie) {
                        // Interruption is wrapped so every failure ends in the single warning
                        // below.
                        final IOException ioe =
                                new IOException();
                        ioe.initCause(ie);
                        throw ioe;
                    } finally {
                        // Closes the reader on every path, including the rethrows above.
                        br.close();
                    }
                } catch (final IOException ioe) {
                    // Failure to detect a scale is only logged, and startup continues at the
                    // default scale.
                    logger.log(
                            Level.WARNING,
                            "Unable to determine the display scaling factor",
                            ioe);
                }
            } else {
                String scale = System.getenv("GDK_SCALE");
                if (scale != null) {
                    logger.log(
                            Level.INFO,
                            "NOT overriding uiScale (GDK_SCALE={0})", scale);
                } else {
                    scale = System.getProperty("sun.java2d.uiScale");
                    if (scale != null) {
                        logger.log(
                                Level.INFO,
                                "NOT overriding uiScale (preset to {0})",
                                scale);
                    }
                }
            }
            // Only a file: code location can be turned into a directory for native libraries.
            if ("file".equals(url.getProtocol())) {
                try {
                    // Directory containing the jar (or the parent of a class directory), after
                    // links are resolved.
                    File dir = new File(url.getPath())
                            .getCanonicalFile().getParentFile();
                    appendJniPath(dir.getAbsolutePath());
                } catch (IOException ioe) {
                    logger.log(Level.WARNING,
                            "Unable to determine the canonical path of the" +
                            " application.  The library path has not been" +
                            " adjusted.", ioe);
                } catch (NoSuchFieldException nsfe) {
                    // NoSuchFieldException comes from appendJniPath when ClassLoader has no
                    // usr_paths field.
                    logger.log(Level.WARNING,
                            "The ClassLoader class has changed, and the" +
                            " library path cannot be adjusted.", nsfe);
                }
            }
        }
        
        // Create and display the splash screen ASAP.
        EventQueue.invokeLater(new Runnable() {
            public void
            run()
            {
                // Runs on the event thread; the look and feel is set before any component is
                // created so both windows use it.
                setupLaf(os);
                
                ToolTipManager tiptool = ToolTipManager.sharedInstance();
                // Tooltips stay up for 20 seconds.
                tiptool.setDismissDelay(20000);
                
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                SPLASH_SCREEN = createSplashScreen(screenSize);
                SPLASH_SCREEN.setVisible(true);
                
                // Built now but left hidden; the final event-thread task in main shows it.
                MAIN_FRAME = createMainFrame(screenSize);
            }
        });
        // Start of the splash period measured by the wait near the end of main.
        long time = System.currentTimeMillis();
        
        // Verify that the platform controller classes can be loaded
        try {
            // initialize=true runs each class's static initializer now, so load or link failures
            // surface here rather than later in the UI.
            Class.forName("com.pelravex.hba.AttoMassStorageController", true,
                    HBAConfigApp.class.getClassLoader());
            Class x = Class.forName("com.pelravex.hba.AttoSerialBusController", true,
                    HBAConfigApp.class.getClassLoader());
            x = Class.forName("com.pelravex.hba.AttoNetworkController", true,
                    HBAConfigApp.class.getClassLoader());
        } catch (final Throwable th) {
            // Any Throwable, including linkage errors, is fatal.
            th.printStackTrace();
            
            // Inform the user and exit
            try {
                // invokeAndWait blocks until the user dismisses the dialog, so the exit comes only
                // afterwards; the splash is hidden first so it does not cover the dialog.
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        String msg = th.getMessage();
                        if (msg == null)
                            msg = th.toString();
                        
                        if (SPLASH_SCREEN != null)
                            SPLASH_SCREEN.setVisible(false);
                        
                        JOptionPane.showMessageDialog(null, msg,
                            "Fatal Error", JOptionPane.ERROR_MESSAGE);
                    }
                });
            } catch (Exception x) { /* finish up anyway */ }
            
            System.exit(1);
        }
        
        // Look for the local service, waiting up to five seconds for the
        // ready signal before querying it
        try {
            HostManager hm = HostManager.getInstance();
            InetSocketAddress addr = new InetSocketAddress("", 7373);
            synchronized (READY_LOCK) {
	            // DISCOVERY READY may be changed by other threads
	            long timeout = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(5);
	            try {
	            	while (!DISCOVERY_READY) {
	            		long now = System.currentTimeMillis();
	            		// Past the deadline the probe runs even if the flag never became true.
	            		if (now >= timeout) break;
	            		READY_LOCK.wait(timeout - now);
	            	}
	            } catch (InterruptedException e) {
	            	// we don't care we have decided to exit the loop
	            }
            }
            // Runs whether the wait ended by signal, timeout or interrupt; any exception from the
            // probe is only reported as no local service.
            hm.findHost(addr);
            HBAConfigMainFrame.STATUS.info("Ready.");
        }
        catch (Exception e) {
            HBAConfigMainFrame.STATUS.log(Level.INFO, "No service is available locally.", e);
        }
        
        // Launch remote discovery services
        final ExecutorService discoveryService =
        	new ThreadPoolExecutor(
					0, 2, 30, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>(),
					new ThreadFactory() {
						// Counter used only to number worker thread names from 1.
						int threadcount = 0;
						public Thread newThread(Runnable r) {
							return new Thread(
									r, "DiscoveryServiceWorker-"+(++threadcount));
						}
					}
					);
        // With a core size of zero and an unbounded queue, ThreadPoolExecutor adds a worker only
        // when none is running, so queued tasks normally run one after another, and idle workers
        // end after 30 seconds.
        discoveryService.submit(new Runnable() {
           public void
        	run()
        	{
                // Load any previously stored host info
                try {
                	PersistentStorage<HostData> hostStore = HostDataPersistentStorage.getInstance();
                	List<HostData> savedHosts = hostStore.load(true);
                	
                	// Submit the listed known hosts for discovery
                	for (final HostData hd : savedHosts) {
                		// Each saved host becomes its own task on the same pool, queued behind
                		// this one.
                		discoveryService.submit(new Runnable() {
                			public void run() {
                				try {
                					// The address is built unresolved from the stored host name
                					// and port.
                					HostManager
                					.getInstance().findHost(
										InetSocketAddress.createUnresolved(
												hd.getHostname(), hd.getPort()));
                				}
                				catch (IOException ioe) {
                					String msg = "Failed to discover saved host \"" +
                							hd.getHostname() + ':' + hd.getPort() +
                							"\" - " + ioe.getMessage();
                					// A host that fails is logged and the remaining hosts still
                					// run.
                					HBAConfigMainFrame.STATUS.log(Level.WARNING, msg, ioe);
                				}
                				catch (CfgdException cfgde) {
                					String msg = "Failed to discover saved host \"" +
                							hd.getHostname() + ':' + hd.getPort() +
                							"\" - " + cfgde.getMessage();
                					HBAConfigMainFrame.STATUS.log(Level.WARNING, msg, cfgde);
                				}
                			}
                		});
                	}
                }
                catch (StorageException se) {
                	// A store error caused by FileNotFoundException is ignored without a warning;
                	// any other storage error is logged.
                	if (!(se.getCause() instanceof FileNotFoundException))
                		HBAConfigMainFrame.STATUS.log(Level.WARNING,
                				"Failed to load saved hosts: " + se.getMessage(), se);
                }
        	}
        });
        
        // Start up the discovery thread
        try {
        	// Started after the saved-host tasks are queued; a failure is logged and the UI still
        	// opens.
        	HostManager.getInstance().startDiscovery();
        } catch (IOException e) {
        	HBAConfigMainFrame.STATUS.log(Level.WARNING, e.getMessage(), e);
        }
        
        // Wait for the splash screen
        try {
            // The splash stays up for 4 s from the point marked by time, or 2 s without an OEM
            // bundle. With 1500 ms elapsed this sleeps 2500 ms with a bundle and 500 ms without;
            // with 3000 ms elapsed and no bundle, period is -1000 and only the overrun is printed.
            long period = 4000 - (System.currentTimeMillis() - time);
            if (OEM_RESOURCES == null) {
            	period -= 2000;
            }
            if (period > 0) {
            	System.out.println("Waiting for " + period + " ms");
                Thread.sleep(period);
            } else {
                System.out.println("--> Waited for "
                        + (-period) +
                        " ms beyond the normal time.");
            }
        } catch (InterruptedException ex) {
            // finish up anyway
        }
        
        // Display the main GUI and get rid of the splash screen
        // We wait until we are out of the splash screen for the main frame display
        EventQueue.invokeLater(new Runnable() {
            public void
            run()
            {
                // This task is queued after the creating task, and the event queue runs tasks in
                // order, so MAIN_FRAME is already assigned if creation succeeded.
                if (SPLASH_SCREEN != null) SPLASH_SCREEN.setVisible(false);
                SPLASH_SCREEN = null;
                if (MAIN_FRAME != null) {
                    MAIN_FRAME.setVisible(true);
                    MAIN_FRAME.animateWelcomePanel();
                } else {
                    // A null frame means creation failed on the event thread, and the process
                    // exits with status 2.
                    System.exit(2);
                }
            }
        });
    }
    
    /**
     * Sets the flag and wakes the thread waiting in main; a call before main reaches the wait
     * still counts because the flag is checked before waiting, and repeated calls change nothing.
     */
    static void
    signalFrameReady()
    {
    	synchronized (READY_LOCK) {
    		DISCOVERY_READY = true;
    		READY_LOCK.notifyAll();
    	}
    }
    
    
    // Utility Methods
    
    private static void
    setupLaf(OperatingSystem os)
    {
        try {
            String laf = UIManager.getSystemLookAndFeelClassName();
            // The GTK system look is replaced by the last installed look whose name contains
            // "Metal"; other system looks are used as they are.
            if (laf.indexOf("GTKLookAndFeel") != -1) {
                UIManager.LookAndFeelInfo[] lafs = UIManager.getInstalledLookAndFeels();
                for (int i=0; i < lafs.length; i++) {
                    if (lafs[i].getName().indexOf("Metal") != -1) {
                        laf = lafs[i].getClassName();
                    }
                }
            }
            UIManager.setLookAndFeel(laf);
            
            // Special Mac OS X >= 10.5 Aqua workarounds
            if (os.isMacOSX() && os.getType().compareTo(OperatingSystem.Type.MAC_OSX_5) >= 0) {
                if (laf.indexOf("Aqua") != -1) {
                    UIDefaults uiDefaults = UIManager.getDefaults();
                    
                    // Gives inactive text fields the panel background, only when the Aqua look is
                    // active and the key holds a color.
                    Color background = uiDefaults.getColor("Panel.background");
                    if (background != null)
                        UIManager.getDefaults().put(
                                "TextField.inactiveBackground", background);
                }
            }
            System.out.println("Installed LAF: " + UIManager.getLookAndFeel().getName());
        }
        catch (Exception e) {
            // Any look-and-feel failure is printed, and startup continues with whatever look is
            // installed.
            e.printStackTrace();
        }
    }
    
    /**
     * @return The value specified for the given key from the OEM resource bundle, or
     * the {@code nonOemVal} if no OEM resource file is specified.
     */
    public static String
    getOemProperty(String key, String nonOemVal)
    {
    	// With a bundle loaded, a missing key yields null rather than nonOemVal, after a message
    	// on stderr, so callers must handle null.
    	try {
    		return OEM_RESOURCES != null ? OEM_RESOURCES.getString(key) : nonOemVal;
    	} catch (MissingResourceException ex) {
    		System.err.println("Missing OEM key: " + key);
    		return null;
    	}
    }
    
    private static ImageIcon
    getSplashImage()
    {
    	String resource = getOemProperty("SplashScreen.Image", null);
    	// A non-empty OEM value names a classpath resource resolved relative to this class;
    	// otherwise the cached default image is used.
    	if (resource != null && !"".equals(resource)) {
    		URL url = HBAConfigApp.class.getResource(resource);
    		return new ImageIcon(url);
    	}
    	return ImageCache.getSplashScreenImage();
    }
    
    public static String[]
    getCompanyInfo()
    {
        // OEM lines are Company followed by Address0, Address1 and so on, stopping at the first
        // missing index. For example, keys Company, Address0 and Address1 give three lines, and
        // the loop ends on Address2, which also prints a missing-key message.
        if (OEM_RESOURCES != null) {
	        List<String> infoLines = new ArrayList<String>();
	        String line = getOemProperty("Company", null);
	        if (line != null) infoLines.add(line);
	        
	        for (int i=0; ; ++i) {
	        	line = getOemProperty("Address" + i, null);
	        	if (line == null) break;
	        	infoLines.add(line);
	        }
	        return infoLines.toArray(new String[infoLines.size()]);
        }
        
        return new String[]{
                ProductInfo.getCopyrightString(),
                "100 Example Street",
                "Springfield, State 00000",
                "(555) 555-0100"
                };
    }
    
    /**
     * Adds path to the JVM's native library search list by replacing ClassLoader's private
     * usr_paths array through reflection, then appends it to java.library.path so the property
     * matches. Returns early when an equivalent entry already exists.
     */
    private static void
    appendJniPath(String path)
    throws NoSuchFieldException
    {
        try {
            final Field usr_paths = ClassLoader.class.getDeclaredField("usr_paths");
            usr_paths.setAccessible(true);
            String[] paths = (String[]) usr_paths.get(null);
            for (String p : paths) {
                // A "." entry stands for the working directory and is compared as that directory.
                if (".".equals(p)) p = System.getProperty("user.dir");
                if (p == null) continue;
                
                // Entries that differ only by a trailing separator count as equal. Path "/opt/app"
                // against entry "/opt/app/" gives -1 and matches, and the reverse gives 1 and
                // matches; any other length difference never matches.
                switch (path.length() - p.length()) {
                case -1:
                    if (p.endsWith(File.separator) && p.startsWith(path)) return;
                    break;
                case 0:
                    if (path.equals(p)) return;
                    break;
                case 1:
                    if (path.endsWith(File.separator) && path.startsWith(p)) return;
                    break;
                }
            }
            // Copies into a longer array so the new directory is searched last.
            String[] newPaths = new String[paths.length + 1];
            System.arraycopy(paths, 0, newPaths, 0, paths.length);
            newPaths[paths.length] = path;
            usr_paths.set(null, newPaths);
            System.setProperty("java.library.path",
                    System.getProperty("java.library.path") +
                    File.pathSeparator + path);
        } catch (IllegalAccessException iae) {
            // IllegalAccessException is rethrown as an Error with the original as its cause, so
            // NoSuchFieldException is the only checked exception callers see.
            Error err = new IllegalAccessError(iae.getMessage());
            err.initCause(iae);
            throw err;
        }
    }
}
