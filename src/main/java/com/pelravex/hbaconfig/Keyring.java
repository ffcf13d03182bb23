/*
 * Stores, loads and removes passwords through native methods and adapts them to the SwingX
 * PasswordStore contract: set reports success as a boolean, get returns null when loading fails,
 * and each IOException is logged as a warning rather than thrown. The native library is loaded
 * once in the static initializer, and isAvailable reports whether that load and init succeeded.
 */
package com.pelravex.hbaconfig;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdesktop.swingx.auth.PasswordStore;

/**
 * Provides facilities to persistently store passwords through a native library.
 */
public class Keyring extends PasswordStore
//================================================================
{
  private static final Logger LOGGER = Logger.global;
  private static final boolean AVAILABLE;

  static {
    // Only a LinkageError, such as a missing library or an unresolved native method, is caught, so
    // on such platforms AVAILABLE is false instead of the class failing to load.
    boolean available = false;

    try {
      System.loadLibrary("AttoKeyring");
      init();
      available = true;
    } catch (LinkageError le) {
      LOGGER.log(Level.WARNING, "Password storage is unavailable on this platform.", le);
    }
    AVAILABLE = available;
  }

  public static boolean isAvailable()
  //=================
  {
    return AVAILABLE;
  }

  @Override
  public boolean set(String account, String server, char[] password)
  //================================================================
  {
    try {
      // The native methods take the server first, the reverse of the PasswordStore argument order.
      store(server, account, password);
      return true;
    } catch (IOException ioe) {
      LOGGER.log(Level.WARNING, "The password for " + account + "@" + server + " could not be stored.", ioe);
    }
    return false;
  }

  @Override
  public char[] get(String account, String server)
  //==============================================
  {
    try {
      return load(server, account);
    } catch (IOException ioe) {
      LOGGER.log(Level.WARNING, "The password for " + account + "@" + server + " could not be loaded.", ioe);
    }
    return null;
  }

  // Deletes the saved password/credentials.

  @Override
  public void removeUserPassword(String account)
  {
    // The single-argument override passes a null server to the native remove.
    removeUserPassword(account, null);
  }

  public void removeUserPassword(String account, String server)
  //===========================================================
  {
    try {
      remove(server, account);
    } catch (IOException ioe) {
      LOGGER.log(Level.WARNING, "The password for " + account + "@" + server + " could not be deleted.", ioe);
    }
  }

  private native static void init();
  private native void store(String server, String account, char[] password) throws IOException;
  private native char[] load(String server, String account) throws IOException;
  private native void remove(String server, String account) throws IOException;

}
