/*
 * Picks one platform implementation from the os.name system property when the class is first
 * loaded, and routes the static open methods through it. Each subclass turns a document path, web
 * address or mailto string into an external launch. Windows hands it to rundll32's file protocol
 * handler, Mac OS X calls an openURL method found by reflection, and Linux starts firefox for web
 * pages and rejects the other two. An unrecognised os.name makes class initialisation fail, so
 * every static call needs a supported platform.
 */
package com.pelravex.os;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides a centralized method to interact with the underlying operating
 * system in which the JVM is running.
 *
 */
public abstract class OperatingSystem
{
    /**
     * Built once during class initialisation and shared by all static methods.
     */
    protected static final OperatingSystem os= createOS();
    
    protected final String osName;
    
    public static String getName()
    {
        return os.osName;
    }
    
    public static void openDocument(String fullPath) throws IOException
    {
        os.nativeOpenDocument(fullPath);
    }
    
    public static void openWebPage(String url) throws IOException
    {
        os.nativeOpenWebPage(url);
    }
    
    public static void openMailMessage(String mailtoString) throws IOException
    {
        os.nativeOpenMailMessage(mailtoString);
    }
    
    
    protected abstract void nativeOpenDocument(String fullPath) 
            throws IOException;
    protected abstract void nativeOpenWebPage(String url) throws IOException;
    protected abstract void nativeOpenMailMessage(String mailtoString) 
            throws IOException;
    
    protected OperatingSystem(String osName)
    {
        this.osName= osName;
    }
    
    private static OperatingSystem createOS()
    {
        OperatingSystem os= null;
       
        String osName= System.getProperty("os.name");
        // Only the exact value Mac OS X selects this branch.
        if (osName.equals("Mac OS X"))
        {
            os= new MacOSX(osName);
        }
        else if (osName.startsWith("Windows"))
        {
            os= new Windows(osName);
        }
        else if (osName.endsWith("nix") || osName.endsWith("nux"))
        {
            os= new Linux(osName);
        }
        else
        {
            // Thrown from the static initialiser, so callers see it as an
            // ExceptionInInitializerError on first use of the class.
            throw new UnsupportedOperationException(
                    "The operating system " + osName + " is not supported");
        }
        
        return os;
    }
    
    
    protected static class Windows extends OperatingSystem
    {
        public Windows(String osName)
        {
            super(osName);
        }
        
        protected void nativeOpenDocument(String fullPath) throws IOException
        {
            nativeOpenFileHandler(fullPath);
        }
        
        protected void nativeOpenWebPage(String url) throws IOException
        {
            //Escapes the 'm' of an .htm/.html extension before handing the
            //    URL to the file protocol handler.
            String patchedUrl= null;
            // For example, page.htm becomes page.ht%6D and page.html becomes page.ht%6Dl, and
            // lastIndexOf finds the suffix that endsWith just matched.
            if (url.endsWith(".htm"))
            {
                String base= url.substring(0, url.lastIndexOf(".htm"));
                patchedUrl= base + ".ht%6D";
            }
            else if (url.endsWith(".html"))
            {
                String base= url.substring(0, url.lastIndexOf(".html"));
                patchedUrl= base + ".ht%6Dl";
            }
            else
            {
                patchedUrl= url;
            }
            
            nativeOpenFileHandler(patchedUrl);
        }
        
        protected void nativeOpenMailMessage(String mailtoString) 
                throws IOException
        {
            nativeOpenFileHandler(mailtoString);
        }
        
        @SuppressWarnings(value = {"DefaultCharset"})
        private void nativeOpenFileHandler(String file) throws IOException
        {
            // The returned Process is discarded, so the call returns once the handler is started
            // and does not wait for it.
            Runtime.getRuntime().exec(
                   "rundll32 url.dll,FileProtocolHandler " + file
                   );
        }
    }
    
    protected static class MacOSX extends OperatingSystem
    {
        public MacOSX(String osName)
        {
            super(osName);
        }
        
        protected void nativeOpenDocument(String fullPath) throws IOException
        {
            nativeOpenURLHandler(fullPath);
        }
        
        protected void nativeOpenWebPage(String url) throws IOException
        {
            if (!url.startsWith("http"))
            {
                nativeOpenURLHandler("http://" + url);
            }
            else
            {
                nativeOpenURLHandler(url);
            }
        }
        
        protected void nativeOpenMailMessage(String mailtoString) 
                throws IOException
        {
            nativeOpenURLHandler(mailtoString);
        }
        
        @SuppressWarnings({"unchecked", "UseOfObsoleteCollectionType"})
        private void nativeOpenURLHandler(String url) throws IOException
        {
            try
            {
                // The class is resolved at run time and openURL is invoked statically with a null
                // receiver. Any failure in lookup or invocation is printed and rethrown as an
                // IOException.
                Class mrjFileUtilsClass= Class.forName(
                        "com.apple.mrj.MRJFileUtils" );
                Method openURLMethod= mrjFileUtilsClass.getMethod( 
                        "openURL", new Class[] { String.class } );
                openURLMethod.invoke(null, new Object[] { url });
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                throw new IOException("Reflection to openURL() failed.");
            }
        }
    }
    
    protected static class Linux extends OperatingSystem
    {
        public Linux(String osName)
        {
            super(osName);
        }
        
        protected void nativeOpenDocument(String fullPath) throws IOException
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        
        @SuppressWarnings({"DefaultCharset"})
        protected void nativeOpenWebPage(String url) throws IOException
        {
            List<String> command= new ArrayList<String>();
            command.add("firefox");
            if (!url.startsWith("http://") && !url.startsWith("https://"))
            {
                command.add("http://" + url);
            }
            else
            {
                command.add(url);
            }
            
            // The array form of exec passes the URL as one argument without splitting it at
            // spaces.
            Runtime.getRuntime().exec(command.toArray(new String[0]));
        }
        
        protected void nativeOpenMailMessage(String mailtoString) 
                throws IOException
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
