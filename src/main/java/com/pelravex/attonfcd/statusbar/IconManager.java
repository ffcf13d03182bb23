/*
 * Chooses the two tray images once (small variants on Windows, large ones elsewhere), keeps the
 * TrayIcon they are painted on, and can make the tray blink between them. Every image change is
 * posted to the Swing event thread with invokeLater, so callers on any thread may use the setters.
 * Blinking runs on a single-thread scheduled executor whose task calls the two setters alternately
 * every 500 ms. setTrayIcon has to be called before any setter or blinking is used, because the
 * posted runnables read the trayIcon field.
 */
package com.pelravex.attonfcd.statusbar;

import com.pelravex.attonfcd.images.ImageCache;
import com.pelravex.attonfcd.images.LoadImageException;
import com.pelravex.system.OperatingSystem;

import java.awt.TrayIcon;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public final class IconManager {
    
    /**
     * Created lazily under the class lock in getInstance; if the constructor throws, this stays
     * null and the next call tries again.
     */
    private static IconManager INSTANCE;
    
    /**
     * Period in milliseconds between toggles, so one full warning-then-application cycle takes
     * 1000 ms.
     */
    private static final int ICON_SWITCH_DELAY = 500;
    
    private final ImageIcon applicationIcon;
    private final ImageIcon warningIcon;
    /**
     * One worker thread means toggles never overlap, and the task's flag is only ever touched by
     * that thread.
     */
    private final ScheduledExecutorService iconSwitchThread;
    
    private TrayIcon trayIcon;
    
    /**
     * Volatile so a null written by stopIconSwitching on one thread is seen by startIconSwitching
     * on another.
     */
    private volatile ScheduledFuture<?> iconSwitchTask;
    
    /**
     * Singleton constructor:  Acquires references to the various icons to display in the
     * notification area and prepares thread used for icon switching.
     * 
     * @throws LoadImageException
     *          if any of the icons have to be loaded on demand and cannot. 
     */
    private IconManager() throws LoadImageException {
        applicationIcon = OperatingSystem.getInstance().isWindows() ? 
                ImageCache.getSmallAttoIcon() : ImageCache.getLargeAttoIcon();
        
        warningIcon = OperatingSystem.getInstance().isWindows() ?
                ImageCache.getSmallWarningIcon() : ImageCache.getLargeWarningIcon();

        // Both lookups happen before these checks; a throw here makes getInstance fail and leaves
        // the singleton unset.
        if (applicationIcon == null) {
            throw new LoadImageException("The application icon could not be loaded from the resource bundle");
        }
                
        if (warningIcon == null) {
            throw new LoadImageException("The warning icon could not be loaded from the resource bundle");
        }
        
        // The factory only gives the worker thread a recognizable name; scheduling behavior is the
        // executor's default.
        iconSwitchThread = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "ATTO Icon Switching Thread"); //$NON-NLS-1$
            }
        });
    }
    
    /**
     * Synchronized so two first callers cannot both run the constructor and end up with different
     * instances.
     */
    public synchronized static IconManager getInstance() throws LoadImageException {
        if (INSTANCE == null) {
            INSTANCE = new IconManager();
        }
        return INSTANCE;
    }
    
    public final ImageIcon getApplicationIcon() {
        return applicationIcon;
    }
    
    public final ImageIcon getWarningIcon() {
        return warningIcon;
    }
    
    public final void setTrayIcon(TrayIcon trayIcon) {
        if (trayIcon == null) {
            throw new IllegalArgumentException("The input TrayIcon instance cannot be null");
        }
        this.trayIcon = trayIcon;
    }
    
    /**
     * Returns immediately; the image is swapped later on the event thread.
     */
    public final void setApplicationIcon() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                trayIcon.setImage(applicationIcon.getImage());
            }
        });
    }
    
    public final void setWarningIcon() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                trayIcon.setImage(warningIcon.getImage());
            }
        });
    }
    
    /**
     * Zero initial delay makes the first toggle (the warning icon) appear at once. A fresh task is
     * scheduled on each start after a stop, so every start begins with the warning icon again.
     */
    public final void startIconSwitching() {
        if (iconSwitchTask == null) {
            iconSwitchTask = iconSwitchThread.scheduleAtFixedRate(new IconSwitchTask(this), 0L,
            ICON_SWITCH_DELAY, TimeUnit.MILLISECONDS);
        }
    }
    
    /**
     * Cancelling does not restore an icon, so the tray keeps whichever image the last toggle set;
     * callers set the icon they want afterwards. Clearing the field lets a later start schedule a
     * new task.
     */
    public final void stopIconSwitching() {
        if (iconSwitchTask != null) {
            iconSwitchTask.cancel(true);
            iconSwitchTask = null;
        }
    }
    
    /**
     * A {@code Runnable} task that changes/toggles the icon of the popup menu trigger labeled
     * ATTO. Note: This task is meant to be invoked as a scheduled job from the executor
     * thread proxy instantiated by this class.
     *
     */
    private static final class IconSwitchTask implements Runnable {
        
        /**
         * Starts false, so runs alternate: at 0 ms warning, at 500 ms application, at 1000 ms
         * warning again.
         */
        private boolean switchIcon = false;      
        private IconManager iconManager;
        
        public IconSwitchTask(IconManager iconManager) {
            if (iconManager == null) {
                throw new IllegalArgumentException("The IconManager instance cannot be null");
            }
            this.iconManager = iconManager;
        }
        
        @Override
        public void run() {
            if (switchIcon) {
                iconManager.setApplicationIcon();
                switchIcon = false;
            }
            else {
                iconManager.setWarningIcon();
                switchIcon = true;
            }
        }
    }
}
