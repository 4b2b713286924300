package com.syvavex.base.model;

/**
 * Invite modes with numeric codes; fromVal maps a code back to its mode and returns null for an
 * unknown code such as 3.
 */
public enum InviteType
{
  ALL(0), IND(1), SIMILAR(2), DECLINE(4), NONE(5);

  public final int value;

  InviteType(int theVal)
  {
    value = theVal;
  }

  public static InviteType fromVal(int val)
  {
    for (int i = 0; i < values().length; i++)
      if (values()[i].value == val)
        return values()[i];
    return null;
  }
}
