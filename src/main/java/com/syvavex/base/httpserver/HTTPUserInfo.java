/*
 * Holds the signed-in user's data from the login answer in mutable fields that are filled through
 * setters. The only derived value is isMoneyPlayer, which tests one bit of flags; the boolean
 * fields are stored apart from flags and are never read from it.
 */
package com.syvavex.base.httpserver;

import com.syvavex.base.model.Player;

/** What the login answer tells about the signed-in user: balance, level, ids and status flags. */
public class HTTPUserInfo {
    /**
     * Boxed, so it stays null until it is set and callers must handle that; the other fields
     * default to 0, false or null.
     */
    private Float accountBalance;
    private int advLevel;
    private String userName;
    private String uid;
    private long flags;
    private boolean badGuy;
    private boolean bonusTickets;
    private boolean vip;
    private boolean canSendLogs;

    public Float getAccountBalance() {
        return accountBalance;
    }

    public void setAccountBalance(Float accountBalance) {
        this.accountBalance = accountBalance;
    }

    public int getAdvLevel() {
        return advLevel;
    }

    public void setAdvLevel(int advLevel) {
        this.advLevel = advLevel;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public long getFlags() {
        return flags;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public boolean isBadGuy() {
        return badGuy;
    }

    public void setBadGuy(boolean badGuy) {
        this.badGuy = badGuy;
    }

    public boolean isBonusTickets() {
        return bonusTickets;
    }

    public void setBonusTickets(boolean bonusTickets) {
        this.bonusTickets = bonusTickets;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public boolean isCanSendLogs() {
        return canSendLogs;
    }

    public void setCanSendLogs(boolean canSendLogs) {
        this.canSendLogs = canSendLogs;
    }

    /** Plays for tickets: the MONEY status flag. */
    public boolean isMoneyPlayer() {
        // Masks flags with the MONEY flag's value, so other set bits never change the answer: a
        // flags value with only some other bit set gives false.
        return (flags & Player.Flag.MONEY.getValue()) != 0;
    }
}
