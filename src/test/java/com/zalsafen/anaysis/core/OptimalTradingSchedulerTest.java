/*
 * Checks three parts of the shared scheduler from instance(): lot rounding, the execution horizon
 * read off a share schedule, and a full optimal schedule's shape, with its permanent cost checked
 * against a formula written out in the test.
 */
package com.zalsafen.anaysis.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OptimalTradingSchedulerTest
{
	private final OptimalTradingScheduler scheduler = OptimalTradingScheduler.instance();

	@Test
	void roundLotItRoundsTowardZeroAndLeavesTheLastEntry()
	{
		// 1234.7 becomes 1200 and -150 becomes -100, so entries drop to whole hundreds toward
		// zero; 99 becomes 0, and 55.5 in the last slot is kept as is.
		double[] shares = {1234.7, -150, 99, 55.5};
		scheduler.roundLotIt(shares);
		assertArrayEquals(new double[] {1200, -100, 0, 55.5}, shares);
	}

	@Test
	void execHorizonDoublesTheInterpolatedHalfwayTime()
	{
		// four points split 30 min into three intervals; half of 1000 remains between 800 at 10 min
		// and 400 at 20 min: at 17.5 min
		assertEquals(35.0, OptimalTradingScheduler.execHorizon(new double[] {1000, 800, 400, 0}, 1000, 30), 1e-9);
	}

	@Test
	void scheduleStartsAtTheOrderEndsAtZeroAndNeverRises()
	{
		// 34200 to 57600 seconds spans 23400 seconds (9:30 to 16:00 counted from midnight), cut
		// into 26 intervals.
		TradingSchedule schedule = scheduler.generateOptimalSchedule(10000, 34200, 57600, 26, 2.8875, 1.35, 3850000, 1412.6);
		assertNotNull(schedule);
		double[] shares = schedule.tradingSchedules;
		// 26 intervals give 27 points, from the whole order down to nothing.
		assertEquals(27, shares.length);
		assertEquals(10000, shares[0]);
		assertEquals(0, shares[26]);
		for (int i = 1; i < shares.length; i++)
			assertTrue(shares[i] <= shares[i - 1], "rises at " + i);
		// The span is passed as 23400 / 86400, the trading time as a fraction of a day.
		assertEquals(scheduler.impactCost(shares, 10000, 23400 / 86400d, 26, 1.35, 3850000, 1412.6), schedule.permCost);
		// outstanding shares come in millions
		assertEquals(1.35 * 0.314 * 10000 / 3850000 * Math.pow(1412.6e6 / 3850000, 0.25), schedule.permCost, 1e-15);
		assertTrue(schedule.totalCost > schedule.permCost / 2 && schedule.execRisk > 0 && schedule.executionHorizons > 0);
	}
}
