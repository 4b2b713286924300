/*
 * Immutable chat line holding sender and receiver ids, a name and the text. Colours are defaulted,
 * and smiley text combinations are swapped for their symbols once, when the line is constructed.
 */
package com.syvavex.base.model;

import com.syvavex.base.chat.Smiley;

public class ChatLineModel {

  public final static String START_SYMBOL = "> ";

  public final static int COLOR_DEFAULT = 0xff000000;
  public final static int COLOR_FREE = 0xff000000;
  public final static int COLOR_MONEY = 0xff0000ff;

  private final int senderPid;
  private final int recieverPid;
  private final String name;
  private final int nameColor;
  private final String textRaw;
  private final String textModified;
  private final int textColor;

  public ChatLineModel(int senderPid, int recieverPid, String name, int nameColor, String text, int textColor)
  {
    this.senderPid = senderPid;
    this.recieverPid = recieverPid;
    this.name = name;
    // A colour of 0 counts as unset and becomes COLOR_DEFAULT; the text colour below follows the
    // same rule.
    this.nameColor = nameColor == 0 ? COLOR_DEFAULT : nameColor;
    this.textRaw = text;
    String tempText = text;
    // Smileys are replaced one after another in enum order, so a later combination can also match
    // text produced by an earlier replacement; getText returns the result.
    for (Smiley smiley : Smiley.values()) {
      tempText = tempText.replace(smiley.getTextCombination(), smiley.getUtf8Symbol());
    }
    this.textModified = tempText;
    this.textColor = textColor == 0 ? COLOR_DEFAULT : textColor;
  }

  public int getSenderPid() {
    return senderPid;
  }

  public int getRecieverPid() {
    return recieverPid;
  }

  public String getName() {
    return name;
  }

  public int getNameColor() {
    return nameColor;
  }

  public String getText() {
    return textModified;
  }

  public int getTextColor() {
    return textColor;
  }

}
