package com.syvavex.base.chat;

/**
 * Counts presses and decides whether one more is allowed: with period 0 at most maxTimes in all
 * until clear, otherwise at most maxTimes within a series of period ms.
 */
class PressingTracker
{
	private int maxTimes;
	private long period;
	private int numPressed;
	private long timeLastPressing;
	private long timeSeriaStarted;
	private boolean useRestriction=true;
	
	public PressingTracker (int howmany, long howlong) {
		maxTimes = howmany;
		period = howlong;
	}
	
	public PressingTracker() {
		//default. 
		this(2,0);
	}
	
	public void setParams(int howmany, long howlong) {
		setParams(howmany,howlong,true);
	}
	
	/**
	 * @param bUseRestriction allows to switch the restrictions on an off. it
	 * will return true always if this is false.
	 */
	public void setParams(int howmany, long howlong,boolean bUseRestriction)
	{
		maxTimes = howmany;
		period = howlong; 
		useRestriction = bUseRestriction;
	}
	
	public void clear() {
		numPressed = 0;
		timeLastPressing = 0;
		timeSeriaStarted = 0;
	}
	
	/**
	 * Turning restriction off also stops the count.
	 */
	public boolean pressedOk() {
		if (!useRestriction)
			return true;
		
		numPressed++;
		if (period == 0) {
			return (numPressed <= maxTimes);
		} else {
			long current = System.currentTimeMillis();
			// A press more than period ms after the series started opens a new series with count 1
			// and is allowed.
			if (current - timeSeriaStarted > period) {
				numPressed = 1;
				timeSeriaStarted = current;
				return true;
			} else {
				//not more than "maxtimes" in "period" ms of the
				//time serial started.
				if (current - timeSeriaStarted < period && numPressed > maxTimes) {
					return false;
				} else {
					return true;
				}	
			}
		}
	}
}
