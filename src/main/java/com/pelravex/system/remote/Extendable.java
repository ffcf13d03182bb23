package com.pelravex.system.remote;

/**
 * Marker interface to designate protocol structures.
 */
interface Extendable
{
    
}
