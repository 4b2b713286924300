/*
 * Checks Decoder's XOR coding. With key "123", the bytes take the key's characters from last to
 * first and wrap, and decode restores the text. A two-character key leaves the bytes unchanged.
 */
package com.syvavex.base.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DecoderTest {
  @Test
  public void xorsWithTheKeyReadBackwardsAndWrapping() {
    Decoder d = new Decoder();
    d.setStringBase("123");
    byte[] enc = d.encode("abcd");
    assertArrayEquals(new byte[] {'a' ^ '3', 'b' ^ '2', 'c' ^ '1', 'd' ^ '3'}, enc);
    assertEquals("abcd", d.decode(enc));
  }

  @Test
  public void shortKeyPassesBytesThrough() {
    Decoder d = new Decoder();
    d.setStringBase("-1");
    assertEquals("W24-18/6", new String(d.encode("W24-18/6")));
  }
}
