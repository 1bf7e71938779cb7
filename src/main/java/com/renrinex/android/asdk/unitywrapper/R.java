package com.renrinex.android.asdk.unitywrapper;

public final class R {
  private R() {}
}
