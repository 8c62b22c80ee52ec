/*
 * Computes the impact cost of one order with no database: the caller supplies the order and the
 * symbol statistics, and the total cost of the OptimalTradingScheduler schedule comes back. main
 * runs one sample order and prints the result.
 */
package com.zalsafen.anaysis.wrapper;

import com.zalsafen.anaysis.core.OptimalTradingScheduler;
import com.zalsafen.anaysis.core.TradingSchedule;

import java.util.Date;

public class PreTradeAnalysisAPI
{
        /**
         * Passive gives 1, Active 5, Aggressive 9, and any other string -1.
         */
        private static int EncodeRiskPreference(String s)
        {
                if (s.equals("Active"))
                        return 5;
                else
                        if (s.equals("Aggressive"))
                                return 9;
                        else
                                if (s.equals("Passive"))
                                        return 1;
                                else
                                        return -1;
        }

	public static double CostEstimate(
		int numShares, 
		String riskTolerance, 
		Date startTime, 
		Date endTime, 
		long outStandingShares,
		long averageDailyVolume, 
		double averageDailyVolatility, 
		double askPrice)
	{
		int risk = EncodeRiskPreference(riskTolerance);
        
        // convert the times to seconds since midnight
        long start =    startTime.getHours()*3600 
            + startTime.getMinutes()*60
            + startTime.getSeconds();
       	long end =    endTime.getHours()*3600
            + endTime.getMinutes()*60
            + endTime.getSeconds();
            
        int lag = 390;
        if (end > start)
            lag = (int)((end - start) / 60);

        double timeScale = ((390.0/lag)*(390.0/lag));
        double volumeScale = 100.0;
        if (numShares > 10)
            volumeScale = 0.02 * risk * averageDailyVolume/numShares;

        double scale = timeScale*volumeScale;
        double lambda;
        if (risk < 5)
            lambda = scale * risk * 0.1 / 10.0;
        else
            if (risk == 5)
                lambda = scale * risk * 0.15 / 10.0;
            else
                lambda = scale * risk * 0.25 / 10.0;

		// round off early orders and late orders
		if (start < 34200 || start > 57600)
			start = 34200;

		// These clamps run after lambda, so lambda keeps the raw window; e.g. start 30000 and end
		// 32000 become 34200 and 57600.
		if (end <= start)
			end = 57600;

		TradingSchedule schedule = 
			OptimalTradingScheduler.instance().generateOptimalSchedule(
				numShares, start, end, 26,
				lambda, averageDailyVolatility,
				averageDailyVolume, outStandingShares);
			
		// return the total cost
		return(schedule.totalCost);
	}

    public static void main(String [] args)
    {		
		// These times give start 34200 and end 57600, so lag is 390 and timeScale 1; volumeScale =
		// 0.02*5*13000000/10000 = 130 and lambda = 130*5*0.15/10 = 9.75.
		double cost = CostEstimate(
			10000, "Active", new Date(2008, 3, 24, 9, 30), new Date(2008, 3, 24, 16, 00), 
			815000000l, 13000000l, 0.5, 34.71);

		System.out.println("The estimated impact cost per share is $"+cost);
	}

}
