/*
 * Provides single-value statistics and a covariance-matrix shortcut over a VhayuClientAPI.
 * Correlation, Volatility and CurrentPrice each build a small Tcl script, run it with ExecuteQuery
 * and parse the reply as a double. Covariance combines three of those queries. CovarianceMatrix
 * delegates to VhayuCovarianceMatrixCalculator, and AverageVolumePerPeriod reads bars through the
 * SDK's BarsOverPeriodEx call instead of Tcl.
 */
package com.zalsafen.anaysis.wrapper;

import com.zalsafen.anaysis.wrapper.JPC.RealMatrix;
import com.vhayu.sdk.BarsOverPeriodEx;
import com.vhayu.sdk.VhayuClientAPI;
import com.vhayu.sdk.VhayuResultSet;

import java.util.Date;
import java.util.Vector;

public class VhayuStats {

	static double Correlation(VhayuClientAPI api, String symbol1, String symbol2,
			Date startTime, Date endTime, int barWidth) {
		
		StringBuffer result = new StringBuffer();		
		String tcl = new String();
		
		tcl += "set symbol1 " + tclQuote(symbol1) + "\n";
		tcl += "set symbol2 " + tclQuote(symbol2) + "\n";
		// Times are sent as Y-M-D H:M:S text, with Date's 1900-based year and 0-based month
		// corrected. Inside the script, clock scan turns them into clock values.
		tcl += "set startTime \"" + 
			(startTime.getYear() + 1900) + "-" + 
			(startTime.getMonth() + 1) + "-" + 
			startTime.getDate() + " " + 
			startTime.getHours() + ":" +
			startTime.getMinutes() + ":" +
			startTime.getSeconds() + 
			"\"\n";
		tcl += "set endTime \"" + 
			(endTime.getYear() + 1900) + "-" + 
			(endTime.getMonth() + 1) + "-" + 
			endTime.getDate() + " " + 
			endTime.getHours() + ":" +
			endTime.getMinutes() + ":" +
			endTime.getSeconds() + 
			"\"\n";
		tcl += "set barWidth " + barWidth + "\n";
		tcl += "set symPtr1 [tb_getsymbol $symbol1 /create]\n";
		tcl += "set symPtr2 [tb_getsymbol $symbol2 /create]\n";
		tcl += "set start [clock scan $startTime]\n";
		tcl += "set end [clock scan $endTime]\n";
		tcl += "set corr [tb_barstat_correl $symPtr1 $symPtr2 $barWidth $start $end 99999999 0]\n";
		tcl += "return $corr\n";
		
		api.ExecuteQuery(tcl,result);		
		// The whole reply must parse as a number; anything else makes the Double constructor throw
		// NumberFormatException.
		return (new Double(result.toString())).doubleValue();
		
	}

	static double Volatility(VhayuClientAPI api, String symbol, Date startTime,
			Date endTime, int barWidth) {
		StringBuffer result = new StringBuffer();
		String tcl = new String();
	
		tcl += "set symbol " + tclQuote(symbol) + "\n";
		tcl += "set startTime \"" + 
			(startTime.getYear() + 1900) + "-" + 
			(startTime.getMonth() + 1) + "-" + 
			startTime.getDate() + " " + 
			startTime.getHours() + ":" +
			startTime.getMinutes() + ":" +
			startTime.getSeconds() + 
			"\"\n";
		tcl += "set endTime \"" + 
			(endTime.getYear() + 1900) + "-" + 
			(endTime.getMonth() + 1) + "-" + 
			endTime.getDate() + " " + 
			endTime.getHours() + ":" +
			endTime.getMinutes() + ":" +
			endTime.getSeconds() + 
			"\"\n";
		tcl += "set barWidth " + barWidth + "\n";
		tcl += "set symPtr [tb_getsymbol $symbol /create]\n";
		tcl += "set start [clock scan $startTime]\n";
		tcl += "set end [clock scan $endTime]\n";
		tcl += "set volatility [tb_barstat_moments $symPtr $barWidth $start $end 99999999 0]\n";
		// Only the second element of the moments list is returned as the volatility.
		tcl += "return [lindex $volatility 1]\n";
		
		api.ExecuteQuery(tcl,result);
		return (new Double(result.toString())).doubleValue();
	}

	/**
	 * Runs three separate scripts, so each symbol is resolved again in each one. For example,
	 * correlation 0.5 with volatilities 0.2 and 0.3 gives 0.03.
	 */
	static double Covariance(VhayuClientAPI api, String symbol1, String symbol2,
			Date startTime, Date endTime, int barWidth) {

		return 
			Correlation(api,symbol1,symbol2,startTime,endTime,barWidth) *
			Volatility(api,symbol1,startTime,endTime,barWidth) *
			Volatility(api,symbol2,startTime,endTime,barWidth);
	}
	
	/**
	 * Uses a fixed tile size of 10, so a list of more than 10 symbols is split into several
	 * queries.
	 */
	public static RealMatrix CovarianceMatrix(VhayuClientAPI api, Vector symbols, Date startTime, Date endTime, int barWidth)
	{
		VhayuCovarianceMatrixCalculator calculator = new VhayuCovarianceMatrixCalculator(api,startTime,endTime,barWidth,10);
		
		return calculator.CalculateCovarianceMatrix(symbols);
	}

	/**
	 * Creates the symbol pointer first, then returns the tb_askprice value parsed as a double.
	 */
	public static double CurrentPrice(VhayuClientAPI api, String symbol) {
		StringBuffer result = new StringBuffer();
		String tcl = new String();
		tcl += "set symPtr [tb_getsymbol " + tclQuote(symbol) + " /create]\n";
		tcl += "return [tb_askprice $symPtr]";
		api.ExecuteQuery(tcl,result);
		return (new Double(result.toString())).doubleValue();
	}
	
	public static double AverageVolumePerPeriod(VhayuClientAPI api, String symbol,
			Date startTime, Date endTime, int barWidth) {
		long totalVolume = 0;
		long numBars = 0;
		
		// Vhayu expects times in seconds since the epoch
		Long longStartTime = new Long(startTime.getTime() / 1000);
		// Integer division by 1000 drops the milliseconds; for example, 1500 ms becomes 1 s.
		Long longEndTime = new Long(endTime.getTime() / 1000);
		
		VhayuResultSet results = api.BarsOverPeriodEx(symbol, new Long(barWidth), longStartTime, longEndTime, new Integer(999999999), new Integer(0), false, false, "/set1");
		for (int i = 0; i < results.size(); i++)
		{
			BarsOverPeriodEx bar = (BarsOverPeriodEx) results.get(i);
			totalVolume += bar.getVolume();
			numBars++;
		}
		// numBars equals results.size(). With no bars this is 0.0 / 0.0, which yields NaN rather
		// than throwing.
		return (double) totalVolume / (double) numBars;
	}

	/**
	 * Escapes the same way as the calculator's helper: whitespace and Tcl metacharacters get a
	 * backslash, so the symbol stays one word in the set and tb_getsymbol commands.
	 */
	private static String tclQuote(String value)
	{
		String text = String.valueOf(value);
		StringBuffer quoted = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '\n': quoted.append("\\n"); break;
				case '\r': quoted.append("\\r"); break;
				case '\t': quoted.append("\\t"); break;
				case '\\': case '{': case '}': case '[': case ']':
				case '$': case '"': case ';': case ' ':
					quoted.append('\\').append(c); break;
				default: quoted.append(c);
			}
		}
		return quoted.toString();
	}

}
