package com.syrovex;

public final class R {
  private R() {
  }
}
