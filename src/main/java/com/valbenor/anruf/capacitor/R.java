package com.valbenor.anruf.capacitor;

public final class R {
  private R() {}
}
