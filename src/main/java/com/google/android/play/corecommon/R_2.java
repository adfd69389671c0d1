/*
 * Holds a single style identifier; private constructors stop either class being instantiated.
 */
package com.google.android.play.corecommon;

public final class R_2 {
  private R_2() {
  }

  public static final class style {
    public static int Theme_PlayCore_Transparent = 2131951997;

    private style() {
    }
  }
}
