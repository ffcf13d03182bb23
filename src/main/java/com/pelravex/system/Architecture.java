package com.pelravex.system;

/**
 * Enumeration of possible hardware architectures.
 */
public enum Architecture {
    UNKNOWN("Unknown"), 
    PPC("ppc"), 
    X86("x86"),
    X64("x64"), 
    IA64("ia64"),
    PPC64("ppc64");

    /**
     * UNKNOWN prints "Unknown" and every other constant prints its lowercase short form, such as
     * "x64". valueOf needs the constant name, not this string.
     */
    private final String tostring;
    
    /**
     * Constructs a new instance with the given string.
     */
    private Architecture(final String tostring) {
        this.tostring = tostring;
    }
    
    /** Returns the string form of the architecture. */
    @Override
    public String toString() {
        return this.tostring;
    }
}
