/*
 * Detects once whether the desktop is GNOME and, if it is, which major version it runs, and
 * exposes the result through one shared instance. The private constructor checks the sun.desktop
 * property and runs gnome-session --version. It then parses the last space-separated word of the
 * command's first output line into value and version. Any failure is logged and leaves the
 * defaults in place, so getValue and getVersion only return stored fields.
 */
package com.pelravex.system;

import com.pelravex.attonfcd.AttonfcdApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores information on the type of desktop environment that
 * the user is currently running. If the running Desktop isn't
 * Gnome, the value of this class is -1.
 */
public class DesktopSession {
    public static final int UNKNOWN = -1;
    public static final int GNOME_UNKNOWN = 0;
    public static final int GNOME_2 = 1;
    public static final int GNOME_3 = 2;

    public static final int GNOME_MAX_VALUE = 10;
    
    /**
     * Messages are logged under the application class's logger name rather than this class's.
     */
    private static final Logger LOGGER = Logger.getLogger(
            AttonfcdApp.class.getName());
    
    /**
     * The instance is created eagerly when the class initializes, so the external command runs
     * before getInstance first returns.
     */
    private static final DesktopSession INSTANCE = new DesktopSession();
    
    private int value = UNKNOWN;
    private String version = "Unknown Desktop Session";
    
    public static DesktopSession getInstance() {
    	return INSTANCE;
    }
    
    private DesktopSession() {
        // On non-GNOME desktops the command is skipped entirely, which keeps value at UNKNOWN and
        // version at its default text.
        if (isGnome()) {
            InputStreamReader stdoutRdr = null;
            InputStreamReader stderrRdr = null;
            BufferedReader stdout = null;
            BufferedReader stderr = null;

            try {
                String[] args = { "gnome-session", "--version" };
                Process proc = Runtime.getRuntime().exec(args);
                stdoutRdr = new InputStreamReader(proc.getInputStream());
                stderrRdr = new InputStreamReader(proc.getErrorStream());
                
                stdout = new BufferedReader(stdoutRdr);
                stderr = new BufferedReader(stderrRdr);
                
                int exit = 0;
                // Only exit code 0 is read as success. Any other code becomes an IOException,
                // which is logged below, and value stays UNKNOWN.
                if ((exit = proc.waitFor()) == 0) {
                    String output = stdout.readLine();
                    // An empty stdout yields a null first line even on exit code 0, and then both
                    // fields keep their defaults.
                    if (output != null) {
                        String[] components = output.split(" ");
                        // Only the first character of the last word decides the case: a leading
                        // "2" gives GNOME_2, a leading "3" gives GNOME_3, and anything else gives
                        // GNOME_UNKNOWN.
                        if (components[components.length - 1].startsWith("2")) {
                            value = GNOME_2;
                        } else if (components[components.length - 1].startsWith("3")) {
                            value = GNOME_3;
                        } else {
                            value = GNOME_UNKNOWN;
                        }
                        // The raw last word is kept whichever branch matched, so version can carry
                        // detail that value drops.
                        version = components[components.length - 1];
                    }
                } else {
                    throw new IOException("Retrieval of the Gnome session " +
							"version failed: " + stderr.readLine() + 
							"(Exit Code " + exit + ")");
                }
            } catch (Exception e) {
                // This also catches the exec failure when the command is absent and an interrupted
                // waitFor, so construction never fails.
                LOGGER.log(Level.WARNING, "An error occurred retrieving the "
						+ "Gnome session version", e);
            } finally {
                // Closing each BufferedReader also closes its wrapped InputStreamReader and the
                // process stream beneath it.
                try {
                    if (stdout != null) {
                        stdout.close();
                    }
                    if (stderr != null) {
                        stderr.close();
                    }
                } catch (IOException ioe) {
                    LOGGER.log(Level.WARNING, "An error occurred " +
                        "closing the DesktopSession streams", ioe);
                }
            }
        }
    }

    public final boolean isGnome() {
        // When the property is unset, getProperty returns null and equalsIgnoreCase returns false,
        // so the desktop counts as non-GNOME.
        return "gnome".equalsIgnoreCase(System.getProperty("sun.desktop"));
    }

    public int getValue() {
        return value;
    }

    public String getVersion() {
        return version;
    }
    
}
