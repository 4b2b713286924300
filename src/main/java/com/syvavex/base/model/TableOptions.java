/*
 * Game settings for a table, held in public fields plus a bit set of rule flags. They are built
 * through Builder, copied field by field, and read from or written to a binary stream in one fixed
 * field order. The stream constructor and writeToStream must keep the same 26-byte layout: six
 * booleans, eight shorts and one int. tableScore renders the point limits for display.
 */
package com.syvavex.base.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class TableOptions implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Rule flags, each a distinct power of two from 1 to 8192, so any combination fits in the signs
   * int.
   */
  public enum Sign
  {
    NOTAKEB(1), LOSDEAL(2), SPIN(4), DBL1(8), DOM9(16), TOPMLD(32), FROZ(64), FROZ2(128), RED3(256), WILD(512), BANK(1024),
    MANUAL(
        2048), DISCARD(4096), SANDBAG(8192);

    private int value;

    private Sign(int value)
    {
      this.value = value;
    }
  }


  public boolean inviteOnly;
  public int timeGame;
  public int timeGameAdd;
  public int timePerMove;
  public boolean ratingGame;
  public int cost;
  public int gameColor;
  public int maxPoints;
  public int minPoints;
  public boolean withTime;
  public boolean withTimePerMove;
  public boolean ladder;
  public boolean noWatchers;
  /**
   * Bit set of Sign values, changed one flag at a time through setSign, or as a whole through the
   * stream and Builder.
   */
  private int signs;
  public int reserved1;

  public boolean getSign(Sign signToCheck)
  {
    // Any overlap means the flag is set; since every Sign value is a single positive bit, this is
    // a plain bit test.
    return (signs & signToCheck.value) > 0;
  }

  public void setSign(Sign signToSet, boolean isSet)
  {
    // Setting ORs the bit in and clearing ANDs with its complement, so other flags are untouched
    // and repeating either call changes nothing.
    if (isSet)
      signs = signs | signToSet.value;
    else
      signs = signs & (~signToSet.value);
  }

  /**
   * Reached only through Builder.create; reserved1 always starts at zero here.
   */
  private TableOptions(boolean inviteOnly, int timeGame, int timeGameAdd, int timePerMove, boolean ratingGame, int cost,
                       int gameColor, int maxPoints, int minPoints, boolean withTime, boolean optSet,
                       boolean withTimePerMove, boolean ladder, boolean noWatchers, int signs)
  {

    this.inviteOnly = inviteOnly;
    this.timeGame = timeGame;
    this.timeGameAdd = timeGameAdd;
    this.timePerMove = timePerMove;
    this.ratingGame = ratingGame;
    this.cost = cost;
    this.gameColor = gameColor;
    this.maxPoints = maxPoints;
    this.minPoints = minPoints;
    this.withTime = withTime;
    this.withTimePerMove = withTimePerMove;
    this.ladder = ladder;
    this.noWatchers = noWatchers;
    this.signs = signs;

    reserved1 = 0;
  }

  /**
   * Copies every field, including signs and reserved1, so the copy can be changed without touching
   * the source.
   */
  public TableOptions(TableOptions other)
  {
    inviteOnly = other.inviteOnly;
    timeGame = other.timeGame;
    timeGameAdd = other.timeGameAdd;
    timePerMove = other.timePerMove;
    ratingGame = other.ratingGame;
    cost = other.cost;
    reserved1 = other.reserved1;
    gameColor = other.gameColor;
    maxPoints = other.maxPoints;
    minPoints = other.minPoints;
    withTime = other.withTime;
    withTimePerMove = other.withTimePerMove;
    ladder = other.ladder;
    noWatchers = other.noWatchers;
    signs = other.signs;
  }

  /**
   * Field order must match writeToStream exactly. Shorts are read as signed 16-bit values and
   * booleans as single bytes, 26 bytes in all.
   */
  public TableOptions(DataInputStream istream) throws IOException
  {
    inviteOnly = istream.readBoolean();
    timeGame = istream.readShort();
    timeGameAdd = istream.readShort();
    ratingGame = istream.readBoolean();

    cost = istream.readShort();
    reserved1 = istream.readShort();
    gameColor = istream.readShort();
    withTime = istream.readBoolean();

    timePerMove = istream.readShort();
    withTimePerMove = istream.readBoolean();
    maxPoints = istream.readShort();
    minPoints = istream.readShort();

    ladder = istream.readBoolean();
    noWatchers = istream.readBoolean();

    signs = istream.readInt();
  }

  /**
   * writeShort keeps only the low 16 bits, so int fields outside -32768..32767 do not survive a
   * round trip through the stream constructor.
   */
  public void writeToStream(DataOutputStream ostream) throws IOException
  {
    ostream.writeBoolean(inviteOnly);
    ostream.writeShort(timeGame);
    ostream.writeShort(timeGameAdd);

    ostream.writeBoolean(ratingGame);
    ostream.writeShort(cost);
    ostream.writeShort(reserved1);
    ostream.writeShort(gameColor);

    ostream.writeBoolean(withTime);
    ostream.writeShort(timePerMove);
    ostream.writeBoolean(withTimePerMove);
    ostream.writeShort(maxPoints);
    ostream.writeShort(minPoints);

    ostream.writeBoolean(ladder);
    ostream.writeBoolean(noWatchers);

    ostream.writeInt(signs);
  }

  /**
   * maxPoints 5 with minPoints -1 gives "5pt./Cr", and with minPoints 0 gives "5pt./noDbl";
   * maxPoints 1 with minPoints -1 gives just "1pt.".
   */
  public String tableScore()
  {
    return String.format("%dpt.%s", maxPoints, minPoints == -1 && maxPoints != 1 ? "/Cr" : (minPoints == 0 ? "/noDbl" : ""));
  }

  /**
   * Mutable defaults for a new table, with setters that return the builder for chaining. create
   * can be called more than once, and each call makes a separate TableOptions from the current
   * values.
   */
  public static class Builder
  {
    boolean inviteOnly = false;
    int timeGame = 5;
    int timeGameAdd = 0;
    int timePerMove = 20;
    boolean ratingGame = true;
    int cost = 0;
    int reserved1;
    int gameColor = 0;
    int maxPoints = 1;
    int minPoints = 0;
    boolean withTime = false;
    boolean optSet;
    boolean withTimePerMove = true;
    boolean ladder = false;
    boolean noWatchers = false;
    /**
     * Default rule flags: 2 + 4 + 8 + 64 + 4096 + 8192 = 12366.
     */
    private int signs =
        (Sign.SPIN.value | Sign.DBL1.value | Sign.DISCARD.value | Sign.SANDBAG.value | Sign.FROZ.value | Sign.LOSDEAL.value);

    public Builder()
    {
    }

    public boolean isInviteOnly()
    {
      return inviteOnly;
    }

    public int getTimeGame()
    {
      return timeGame;
    }

    public int getTimeGameAdd()
    {
      return timeGameAdd;
    }

    public int getTimePerMove()
    {
      return timePerMove;
    }

    public boolean isRatingGame()
    {
      return ratingGame;
    }

    public int getCost()
    {
      return cost;
    }

    public int getGameColor()
    {
      return gameColor;
    }

    public int getMaxPoints()
    {
      return maxPoints;
    }

    public int getMinPoints()
    {
      return minPoints;
    }

    public boolean isWithTime()
    {
      return withTime;
    }

    public boolean isWithTimePerMove()
    {
      return withTimePerMove;
    }

    public boolean isLadder()
    {
      return ladder;
    }

    public boolean isNoWatchers()
    {
      return noWatchers;
    }

    public int getSigns()
    {
      return signs;
    }

    public Builder setInviteOnly(boolean inviteOnly)
    {
      this.inviteOnly = inviteOnly;
      return this;
    }

    public Builder setTimeGame(int timeGame)
    {
      this.timeGame = timeGame;
      return this;
    }

    public Builder setTimeGameAdd(int timeGameAdd)
    {
      this.timeGameAdd = timeGameAdd;
      return this;
    }

    public Builder setTimePerMove(int timePerMove)
    {
      this.timePerMove = timePerMove;
      return this;
    }

    public Builder setRatingGame(boolean ratingGame)
    {
      this.ratingGame = ratingGame;
      return this;
    }

    public Builder setCost(int cost)
    {
      this.cost = cost;
      return this;
    }

    public Builder setGameColor(int gameColor)
    {
      this.gameColor = gameColor;
      return this;
    }

    public Builder setMaxPoints(int maxPoints)
    {
      this.maxPoints = maxPoints;
      return this;
    }

    public Builder setMinPoints(int minPoints)
    {
      this.minPoints = minPoints;
      return this;
    }

    public Builder setWithTime(boolean withTime)
    {
      this.withTime = withTime;
      return this;
    }

    public Builder setWithTimePerMove(boolean withTimePerMove)
    {
      this.withTimePerMove = withTimePerMove;
      return this;
    }

    public Builder setLadder(boolean ladder)
    {
      this.ladder = ladder;
      return this;
    }

    public Builder setNoWatchers(boolean noWatchers)
    {
      this.noWatchers = noWatchers;
      return this;
    }

    /**
     * Replaces the whole flag set, including the defaults.
     */
    public Builder setSigns(int signs)
    {
      this.signs = signs;
      return this;
    }

    /**
     * Same bit logic as TableOptions.setSign, but returns the builder.
     */
    public Builder setSign(Sign signToSet, boolean isSet)
    {
      if (isSet)
        signs = signs | signToSet.value;
      else
        signs = signs & (~signToSet.value);
      return this;
    }

    public TableOptions create()
    {
      return new TableOptions(inviteOnly, timeGame, timeGameAdd, timePerMove, ratingGame, cost, gameColor, maxPoints, minPoints,
                              withTime, optSet, withTimePerMove, ladder, noWatchers, signs);
    }
  }
}
