/*
 * Stand-in for the Vhayu SDK's bar row, which no registry serves: one bar of a BarsOverPeriodEx
 * answer.
 */
package com.vhayu.sdk;

public class BarsOverPeriodEx
{
	private final long volume;

	BarsOverPeriodEx(long volume)
	{
		this.volume = volume;
	}

	/** The sum of the sizes of the bar's trades. */
	public long getVolume()
	{
		return volume;
	}
}
