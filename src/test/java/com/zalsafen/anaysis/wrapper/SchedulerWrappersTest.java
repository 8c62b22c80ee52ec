/*
 * Checks the wrappers over the scheduler. The API cost estimate for a fixed order must land
 * between 0 and 1 per share. The coupler must give a 27-point schedule for a symbol it has data
 * for. For an unknown symbol, the coupler must fall back to default values and match a direct
 * scheduler call.
 */
package com.zalsafen.anaysis.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import com.zalsafen.anaysis.core.OptimalTradingScheduler;
import com.zalsafen.anaysis.core.TradingSchedule;
import com.zalsafen.anaysis.wrapper.JPC.RealVector;

class SchedulerWrappersTest
{
	@Test
	@SuppressWarnings("deprecation")
	void costEstimateReturnsAPositiveCostPerShare()
	{
		double cost = PreTradeAnalysisAPI.CostEstimate(10000, "Active", new Date(108, 3, 24, 9, 30),
				new Date(108, 3, 24, 16, 0), 815000000L, 13000000L, 0.5, 34.71);
		assertTrue(cost > 0 && cost < 1, "cost " + cost);
	}

	@Test
	void couplerEstimatesTheScheduleOfAShippedSymbol()
	{
		// Over 34200 to 57600 the schedule has 27 points, starting at the full 30000 order and
		// ending at 0.
		RealVector schedule = new PreTradeAnalysisCoupler().EstimateCost("TD.TO", 34200, 57600, 5, 30000);
		assertEquals(27, schedule.Size());
		assertEquals(30000, schedule.Get(0));
		assertEquals(0, schedule.Get(26));
	}

	@Test
	void couplerTakesTheDefaultsForAnUnknownSymbol()
	{
		TradingSchedule schedule = new PreTradeAnalysisCoupler().GetTradingSchedule("NOSUCH.TO", 34200, 57600, 1, 1000);
		// defaults: volume 20000, 100 outstanding, sigma 0.3; risk 1 gives lambda 0.02 * 20000 / 1000 * 0.01
		TradingSchedule expected = OptimalTradingScheduler.instance().generateOptimalSchedule(
				1000, 34200, 57600, 26, 0.004, 0.003 * 100 / Math.sqrt(250), 20000, 100.0);
		// The sixth expected argument works out to 0.3 / √250, about 0.019; the second point is
		// compared exactly, since the first is the order itself in any case.
		assertEquals(expected.totalCost, schedule.totalCost, 1e-12);
		assertEquals(expected.tradingSchedules[1], schedule.tradingSchedules[1]);
	}
}
