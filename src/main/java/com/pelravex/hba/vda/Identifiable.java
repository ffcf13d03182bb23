/*
 * Contract for objects whose identify indicator can be turned on or off and queried; switching it
 * may fail with IOException.
 */
package com.pelravex.hba.vda;

import java.io.IOException;

public interface Identifiable
  {
    public boolean isIdentifying();

    public void identify(boolean enableId) throws IOException;
  }
