package com.pelravex.hbaconfig.help;

import com.pelravex.os.OperatingSystem;
import com.sun.java.help.impl.CustomKit;

import java.io.IOException;
import java.net.URL;

import javax.help.plaf.HelpContentViewerUI;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * The Custom HTML View Factory class which intercepts all hyperlinks and forces
 * http hyperlinks to open in an external web browser. 
 * 
 * @see javax.help.plaf.basic.BasicHelpContentViewerUI
 */

public class HTMLViewerKit extends CustomKit {
    private static final long serialVersionUID = 1L;
    /** The handler installed in place of the help viewer's hyperlink listener. */
    private HyperlinkHandler  m_hyperlinkHandler;

    /**
     * The class which handlers all incoming hyperlinks passing via the custom
     * HTML kit.
     */
    private static final class HyperlinkHandler implements HyperlinkListener {
        private final HyperlinkListener m_defaultHyperlinkHandler;    

        /**
         * Constructor. Saves off the default hyperlink handler.
         * 
         * @param defaultHyperlinkHandler   The default hyperlink handler.
         */
        public HyperlinkHandler(HyperlinkListener defaultHyperlinkHandler) {
            m_defaultHyperlinkHandler = defaultHyperlinkHandler;
        }

        /**
         * Returns the default hyperlink handler.
         * 
         * @return  The default hyperlink handler. Can be null.
         */
        public HyperlinkListener getDefaultHyperlinkHandler() {
            return m_defaultHyperlinkHandler;
        }

        /**
         * @see HyperlinkListener#hyperlinkUpdate
         */
        public void hyperlinkUpdate(HyperlinkEvent e) {
            // Only ACTIVATED events are acted on. ENTERED and EXITED events are dropped here and
            // never reach the wrapped listener, so the default viewer gets no hover notifications.
            if (HyperlinkEvent.EventType.ACTIVATED == e.getEventType()) {
                JEditorPane jEditorPane = (JEditorPane) e.getSource();
                URL url = e.getURL();
                // The match is exact, so "https", "file", "jar" and every other protocol fall
                // through to the wrapped listener. Only plain "http" links leave the help viewer.
                if (url.getProtocol().equals("http")) {
                    //  Open this hyperlink in the host OS's default external web browser.
                    try {
                    	OperatingSystem.openWebPage(url.toString());
                    }
                    catch (IOException ioe) {
                        // Only IOException is caught here. Any other exception from the browser
                        // launch propagates to the caller dispatching the event.
                        JOptionPane.showMessageDialog(jEditorPane, "The link cannot be opened in an external browser", "Navigation Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
                else {
                    //  All other protocols are handled by the default viewer.
                    if (null != m_defaultHyperlinkHandler) {
                        // The same event object is passed on, so the help viewer navigates as if
                        // this wrapper were not installed.
                        m_defaultHyperlinkHandler.hyperlinkUpdate(e);
                    }
                    else {
                        // This is reached when the handler was built with a null listener, so the
                        // link has nowhere to go.
                        JOptionPane.showMessageDialog(jEditorPane, "Could not process hyperlink request.", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }
    }

    /**
     * @see CustomKit#clone
     */
    public Object clone() {
        // The copy starts with no handler. The handler is created per editor pane only when
        // install runs on the copy.
        return new HTMLViewerKit();
    }

    /**
     * @see CustomKit#deinstall
     */
    public void deinstall(JEditorPane jEditorPane) {
        // The wrapper is removed before the wrapped listener is re-added, so the pane never has
        // both listening at once and never handles a link twice.
        jEditorPane.removeHyperlinkListener(m_hyperlinkHandler);
        jEditorPane.addHyperlinkListener(m_hyperlinkHandler.getDefaultHyperlinkHandler());
        super.deinstall(jEditorPane);
    }

    /**
     * @see CustomKit#install
     */
    public void install(JEditorPane jEditorPane) {
        //  Remove all existing listeners and wrap the help viewer's listener in our handler.
        HyperlinkListener[] hyperlinkListeners = jEditorPane.getHyperlinkListeners();    
        // Every listener present before install is removed. Only a HelpContentViewerUI listener is
        // wrapped and re-added, and deinstall restores only that one. If several match, each gets
        // its own wrapper, but the field keeps the last one.
        for (int i = 0; i < hyperlinkListeners.length; i++) {
            final HyperlinkListener hyperlinkListener = hyperlinkListeners[i];
            jEditorPane.removeHyperlinkListener(hyperlinkListener);
            if (hyperlinkListener instanceof HelpContentViewerUI) {
                m_hyperlinkHandler = new HyperlinkHandler(hyperlinkListener);
                jEditorPane.addHyperlinkListener(m_hyperlinkHandler);
            }
        }
        // The listener swap runs before the superclass install, so whatever the superclass adds to
        // the pane is not stripped by the loop above.
        super.install(jEditorPane);
    }
}
