/*
 * Converts ASCII strings to bytes and back, XORing each byte with a repeating key made from a base
 * string; with no key set, the bytes pass through unchanged.
 */
package com.syvavex.base.model;

import java.io.UnsupportedEncodingException;

public class Decoder {

  private byte[] base;

  public void setStringBase(String theBase) {
    clear();
    // A null base, or one of two characters or fewer, leaves no key.
    if (theBase != null && theBase.length() > 2) {
      try {
        base = theBase.getBytes("US-ASCII");
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException(e);
      }
    }
  }

  void clear() {
    base = null;
  }

  public byte[] encode(String toConvert) {
    byte[] conv;
    try {
      conv = toConvert.getBytes("US-ASCII");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }

    if (base != null) {
      int j = base.length;
      for (int i = 0; i < conv.length; i++) {
        // Key bytes are used from last to first and wrap around: with a 3-byte key, bytes 0, 1, 2
        // and 3 use key indices 2, 1, 0 and 2.
        conv[i] ^= base[--j];
        if (j == 0)
          j = base.length;
      }
    }
    return conv;
  }

  public String decode(byte[] toConvert) {
    if (base != null) {
      int j = base.length;
      for (int i = 0; i < toConvert.length; i++) {
        // The XOR runs in place, so the caller's array is changed.
        toConvert[i] ^= base[--j];
        if (j == 0)
          j = base.length;
      }
    }

    String decoded;
    try {
      decoded = new String(toConvert, "US-ASCII");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    return decoded;
  }

}
