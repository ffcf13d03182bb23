/*
 * Holds serializable notification settings: audible, visual and system-log levels, plus a nested
 * log-file config and an e-mail config. The Log and Email parts are final fields created with the
 * outer object, so callers edit them in place through getLogConfiguration and
 * getEmailConfiguration rather than replacing them. The setters for strings and levels reject null
 * with NullPointerException. The array-valued e-mail fields are cloned on the way in and on the
 * way out. All three equals methods compare fields with the static null-tolerant helper or
 * Arrays.equals.
 */
package com.pelravex.service.host;

import java.io.Serializable;
import java.util.Arrays;
import java.util.logging.Level;

public final class NotifyConfig implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Log-file settings: a file name, a level and a numeric limit. These start as null, null and 0
     * until they are set.
     */
    public static final class Log implements Serializable {
        private static final long serialVersionUID = 1L;
        
        private String file;
        private Level level;
        private int limit;
        
        public String getFile() {
            return file;
        }
        
        public void setFile(String file) {
            if (file == null) { throw new NullPointerException(); }
            this.file = file;
        }
        
        public Level getLevel() {
            return level;
        }
        
        public void setLevel(Level level) {
            if (level == null) { throw new NullPointerException(); }
            this.level = level;
        }
        
        /**
         * Returns the int boxed as an Integer, so the result is never null, even after
         * setLimit(null).
         */
        public Number getLimit() {
            return limit;
        }
        
        public void setLimit(Number lim) {
            // A null limit is stored as 0. Other Numbers are narrowed with intValue, so 2.9
            // becomes 2 and a long outside the int range wraps.
            limit = (lim == null ? 0 : lim.intValue());
        }
        
        /**
         * Two Logs are equal when limit, level and file all match, where two nulls count as equal.
         */
        @Override public boolean equals(Object obj) {
            if (obj instanceof Log) {
                Log l = (Log) obj;
                return ((limit == l.limit) &&
                        NotifyConfig.equals(level, l.level) &&
                        NotifyConfig.equals(file, l.file));
            } return false;
        }
        /**
         * Adds the limit and the level's hash, then multiplies by the file name length, with int
         * arithmetic that wraps. A null level or file is skipped, and an empty file name makes the
         * hash 0.
         */
        @Override public int hashCode() {
            int hash = 1640531527 + limit;
            if (level != null) { hash += level.hashCode(); }
            if (file != null) { hash *= file.length(); }
            return hash;
        }
    }
    /**
     * E-mail settings: credentials, server and sender addresses, recipient address and level
     * arrays, an SSL flag and a port.
     */
    public static final class Email implements Serializable {
        private static final long serialVersionUID = 1L;
        
        private String userName;
        private char[] userPassword;
        private String serverAddress;
        private String senderAddress;
        private String[] recipientAddresses;
        private Level[] recipientLevels;
        private Boolean sslEnabled;
        private Integer port;
        
        public String getUserName() {
            return userName;
        }
        
        public void setUserName(String userName) {
            if (userName == null) { throw new NullPointerException(); }
            this.userName = userName;
        }
        
        /**
         * Returns a copy, so changes made by the caller never reach the stored password. Returns
         * null if no password was ever set.
         */
        public char[] getUserPassword() {
            char[] pwd = userPassword;
            return (pwd != null ? pwd.clone() : null);
        }
        
        /**
         * Stores a copy, then overwrites the previous array with NUL characters so the old
         * password is not left in that array. A null argument throws NullPointerException from
         * clone before any state changes.
         */
        public void setUserPassword(char[] password) {
            char[] pwd = userPassword;
            userPassword = password.clone();
            if (pwd != null) { Arrays.fill(pwd, '\000'); }
        }
        
        public String getServerAddress() {
            return serverAddress;
        }
        
        public void setServerAddress(String address) {
            if (address == null) { throw new NullPointerException(); }
            serverAddress = address;
        }
        
        public String getSenderAddress() {
            return senderAddress;
        }
        
        public void setSenderAddress(String address) {
            if (address == null) { throw new NullPointerException(); }
            senderAddress = address;
        }
        
        /**
         * Cloning on read means the caller's array and the stored one never share later changes.
         */
        public String[] getRecipientAddresses() {
            String[] addrs = recipientAddresses;
            return (addrs != null ? addrs.clone() : null);
        }
        
        /**
         * A null argument throws NullPointerException from clone. Only the array is copied; the
         * Strings inside it are shared.
         */
        public void setRecipientAddresses(String[] recipientAddresses) {
            this.recipientAddresses = recipientAddresses.clone();
        }
        
        public Level[] getRecipientLevels() {
            Level[] levels = recipientLevels;
            return (levels != null ? levels.clone() : null);
        }
        
        /**
         * Like the address setter, this copies the array and throws NullPointerException on null.
         */
        public void setRecipientLevels(Level[] levels) {
            recipientLevels = levels.clone();
        }
        
        /**
         * Unlike the string setters, the SSL flag and the port accept null and return it
         * unchanged.
         */
        public void setSslEnabled(Boolean sslEnabled) {
            this.sslEnabled = sslEnabled;
        }
        
        public Boolean getSslEnabled() {
            return sslEnabled;
        }
        
        public void setEmailPort(Integer port) {
            this.port = port;
        }
        
        public Integer getEmailPort() {
            return port;
        }
        
        /**
         * Compares every field, with arrays compared by content, so two configs holding distinct
         * but equal password arrays are equal.
         */
        @Override public boolean equals(Object obj) {
            if (obj instanceof Email) {
                Email e = (Email) obj;
                return (Arrays.equals(userPassword, e.userPassword) &&
                        Arrays.equals(recipientAddresses,
                                      e.recipientAddresses) &&
                        Arrays.equals(recipientLevels, e.recipientLevels) &&
                        NotifyConfig.equals(userName, e.userName) &&
                        NotifyConfig.equals(serverAddress, e.serverAddress) &&
                        NotifyConfig.equals(senderAddress, e.senderAddress) &&
                        NotifyConfig.equals(sslEnabled, e.sslEnabled) &&
                        NotifyConfig.equals(port, e.port));
            } return false;
        }
        /**
         * Uses only the two recipient arrays. Objects that are equal under equals have equal
         * contents there, so their hashes agree.
         */
        @Override public int hashCode() {
            return (Arrays.hashCode(recipientAddresses) +
                    Arrays.hashCode(recipientLevels));
        }
    }
    
    /**
     * These are null until set; since the setters reject null, a level stays non-null once it has
     * been set.
     */
    private Level audibleLevel;
    private Level visualLevel;
    private Level systemLogLevel;
    /**
     * Created once per NotifyConfig and never replaced; callers change them through the getters.
     */
    private final Log log = new Log();
    private final Email email = new Email();
    
    public Level getAudibleLevel() {
        return audibleLevel;
    }
    
    public void setAudibleLevel(Level audibleLevel) {
        if (audibleLevel == null) { throw new NullPointerException(); }
        this.audibleLevel = audibleLevel;
    }
    
    public Level getVisualLevel() {
        return visualLevel;
    }
    
    public void setVisualLevel(Level visualLevel) {
        if (visualLevel == null) { throw new NullPointerException(); }
        this.visualLevel = visualLevel;
    }
    
    public Level getSystemLogLevel() {
        return systemLogLevel;
    }
    
    public void setSystemLogLevel(Level systemLogLevel) {
        if (systemLogLevel == null) { throw new NullPointerException(); }
        this.systemLogLevel = systemLogLevel;
    }
    
    /**
     * Returns the live nested object, not a copy, so edits go straight into this configuration.
     */
    public Log getLogConfiguration() {
        return log;
    }
    
    public Email getEmailConfiguration() {
        return email;
    }
    
    /**
     * Compares the audible and visual levels with the null-tolerant helper, then delegates to
     * Log.equals and Email.equals.
     */
    @Override public boolean equals(Object obj) {
        if (obj instanceof NotifyConfig) {
            NotifyConfig n = (NotifyConfig) obj;
            return (equals(audibleLevel, n.audibleLevel) &&
                    equals(visualLevel, n.visualLevel) &&
                    log.equals(n.log) &&
                    email.equals(n.email));
        } return false;
    }
    /**
     * The hash comes only from the nested parts; the levels add nothing, which still agrees with
     * equals.
     */
    @Override public int hashCode() {
        return log.hashCode() + email.hashCode();
    }
    
    /**
     * Identical references, including two nulls, give true. Exactly one null gives false.
     * Otherwise obj1.equals decides.
     */
    static <T> boolean equals(T obj1, T obj2) {
        if (obj1 == obj2) {
            return true;
        } else if ((obj1 == null) || (obj2 == null)) {
            return false;
        } else return obj1.equals(obj2);
    }

}
