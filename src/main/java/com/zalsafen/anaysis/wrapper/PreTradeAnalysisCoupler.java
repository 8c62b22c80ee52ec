/*
 * Builds an execution schedule for one order from per-symbol statistics read from equityInfo.data
 * in the working directory. Each estimate call rebuilds the equityInfos map and rereads the file.
 * It then computes lambda from the window, size and risk level, rescales sigma and calls
 * OptimalTradingScheduler. EstimateCost throws for an unknown symbol and returns only the
 * per-interval quantities, while GetTradingSchedule falls back to fixed statistics and returns the
 * whole schedule.
 */
package com.zalsafen.anaysis.wrapper;

import com.zalsafen.anaysis.core.OptimalTradingScheduler;
import com.zalsafen.anaysis.core.TradingSchedule;
import com.zalsafen.anaysis.wrapper.JPC.RealVector;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class PreTradeAnalysisCoupler {
	
	private HashMap equityInfos = null;
	private final String equityFile = "equityInfo.data";

	/**
	 * Expects symbol, start and end seconds, risk level and share count in args[0] to args[4]; a
	 * short array or a non-numeric entry throws before any estimate, and the vector EstimateCost
	 * returns is discarded.
	 */
	public void TradingCostEstimator(String [] args){

		equityInfos = new HashMap();
		
		//clean existing records
		equityInfos.clear();
		
		//read arguments
		String symbol = args[0];
		long startTime = Long.parseLong(args[1]);
		long endTime   = Long.parseLong(args[2]);
		int	 riskLevel = Integer.parseInt(args[3]);
		int  totalShrs = Integer.parseInt(args[4]);
		
		EstimateCost(symbol, startTime, endTime, riskLevel, totalShrs);
	}
	
	/**
	 * The symbol must be in the file. Otherwise einfo is null and IllegalArgumentException is thrown.
	 */
	public RealVector EstimateCost(String symbol, 
			long startTime, long endTime, int riskLevel, int totalShrs)
	{
		// A new map on each call means the size check always passes, so the file is read on every
		// call.
		equityInfos = new HashMap();
		
		//clean existing records
		equityInfos.clear();
		
		//read data
		
		if(equityInfos.size() < 1) populateEquityInfos();
				
		/*retrieve data */
		EquityInfo einfo = (EquityInfo)equityInfos.get(symbol);
		if (einfo == null)
			throw new IllegalArgumentException("No equity data for " + symbol + " in " + equityFile);
		long dailyVolume = einfo.dailyVolume;
		double outStandingShs = einfo.outStandingShs;
		double sigma = einfo.sigma;

		//fixed price used in place of the last traded price
		double lastPrice = 100.0;

		// the times are given in seconds since midnight
		long start = startTime;
		long end = endTime;

		// Same lambda rule as PreTradeAnalysis, but riskLevel arrives as a number and is used as
		// given, e.g. 3 takes the 0.1 branch.
		int lag = 390;
		if (end > start)
			lag = (int)((end - start) / 60);

		double timeScale = ((390.0/lag)*(390.0/lag));
		double volumeScale = 100.0;

		// Share counts of 10 or fewer keep volumeScale at 100, so totalShrs never divides.
		if (totalShrs > 10) volumeScale = 0.02 * riskLevel * dailyVolume/totalShrs;
		double scale = timeScale*volumeScale;
		double lambda;
		if (riskLevel < 5)
			lambda = scale * riskLevel * 0.1 / 10.0;
		else if (riskLevel == 5)
			lambda = scale * riskLevel * 0.15 / 10.0;
		else
			lambda = scale * riskLevel * 0.25 / 10.0;

		// Rescales the file's sigma as 0.01*sigma*100/sqrt(250), so a sigma of 30 becomes
		// 30/15.81, about 1.90.
		sigma = 0.01 * sigma * lastPrice / StrictMath.sqrt(250);
		
		/** call core to estimate cost */
		TradingSchedule schedule = 
		OptimalTradingScheduler.instance().generateOptimalSchedule(
				totalShrs, start, end, 26,
				lambda, sigma,
				dailyVolume, outStandingShs);

		//convert to RealVector
		RealVector r = new RealVector(schedule.tradingSchedules.length);
		// Copies the schedule entries into a RealVector of the same length.
		for (int i=0; i<schedule.tradingSchedules.length; ++i) r.Set(i, schedule.tradingSchedules[i]);
		return r;
	}
	
	/**
	 * Portfolio.DoPreTradeAnalysis calls this with the stock name plus ".TO" and the absolute
	 * share count. Unlike EstimateCost, a symbol missing from the file or an unreadable file falls
	 * back to dailyVolume 20000, outStandingShs 100 and sigma 0.3.
	 */
	public TradingSchedule GetTradingSchedule(String symbol, 
			long startTime, long endTime, int riskLevel, int totalShrs)
	{
		equityInfos = new HashMap();
		
		//clean existing records
		equityInfos.clear();
		
		//read data
		if(equityInfos.size() < 1) populateEquityInfos();
		
		/*retrieve data */
		EquityInfo einfo = (EquityInfo)equityInfos.get(symbol);
        long dailyVolume = 20000;
		double outStandingShs = 100.0;
        double sigma = 0.3;
		double lastPrice = 100.0;

        if (einfo != null)
        {
			dailyVolume = einfo.dailyVolume;
			outStandingShs = einfo.outStandingShs;
			sigma = einfo.sigma;
			lastPrice = 100.0;
        }
        
        // the times are given in seconds since midnight
        long start = startTime;
        long end = endTime;

        int lag = 390;
        if (end > start)
            lag = (int)((end - start) / 60);

        double timeScale = ((390.0/lag)*(390.0/lag));
        double volumeScale = 100.0;

        if (totalShrs > 10) volumeScale = 0.02 * riskLevel * dailyVolume/totalShrs;
        double scale = timeScale*volumeScale;
        double lambda;
        if (riskLevel < 5)
            lambda = scale * riskLevel * 0.1 / 10.0;
        else if (riskLevel == 5)
            lambda = scale * riskLevel * 0.15 / 10.0;
        else
            lambda = scale * riskLevel * 0.25 / 10.0;

        // With the fallback sigma of 0.3, this gives 0.3/15.81, about 0.019.
        sigma = 0.01 * sigma * lastPrice / StrictMath.sqrt(250);

        return OptimalTradingScheduler.instance().generateOptimalSchedule(
                        totalShrs, start, end, 26,
                        lambda, sigma,
                        dailyVolume, outStandingShs);
	}
	
	/**
	 * Splits each line on single spaces; token 0 is the key, token 1 goes to outStandingShs, token
	 * 2 to sigma and token 3 to dailyVolume, and a line starting with "SYM ShrsOut" is skipped. A
	 * repeated symbol keeps its last line. Only IOException is caught, so a bad number or a line
	 * with fewer than four tokens throws out of the estimate call.
	 */
	private void populateEquityInfos()
	{
		try (BufferedReader reader = new BufferedReader(new FileReader(equityFile))) {
		    if(reader == null){
		    	System.out.println(" Unable to open file "+ equityFile);
		    }
		    
		    String line= null;
		    while((line = reader.readLine()) != null){
		    	if(line.startsWith("SYM ShrsOut")) continue;
		    	String [] token = line.split(" ");
		    	equityInfos.put(token[0], 
		    			new EquityInfo(
		    					Double.parseDouble(token[2]),
		    					Long.parseLong(token[3]),
		    					Double.parseDouble(token[1])));
		    }
		    
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Statistics from one line of the file; the constructor takes sigma, daily volume and
	 * outstanding shares in that order.
	 */
	class EquityInfo{
		public double sigma;
		public long	dailyVolume;
		public double outStandingShs;
		public EquityInfo(double s, long adv, double os){
			sigma = s;
			dailyVolume = adv;
			outStandingShs = os;
		}
	}
}
