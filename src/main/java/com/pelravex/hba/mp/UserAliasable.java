package com.pelravex.hba.mp;

import java.io.IOException;

/**
 * Adds a setter to Aliasable. A null alias means that no name was provided.
 */
public interface UserAliasable extends Aliasable
{
    /**
     * Returns a user-defined name for the target or LUN.
     *
     * @return name of target, or null if none was provided
     */
    @Override
    public String getAlias();


    /**
     * Sets a user-defined name for the target or LUN.
     *
     * @param alias user-defined name
     * @throws IOException If an IO error occurred.
     */
    public void setAlias(String alias)
        throws IOException;
}
