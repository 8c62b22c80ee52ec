/*
 * Fills in cost analytics for the rows of one pre-trade report. The int overload reads the
 * report's rows from pre_trade_report_details and passes them to the Vector overload. It then
 * writes each result back by report_row_id, pairing outputs with inputs by index, so the Vector
 * overload must return one output per input in the same order. For each symbol it looks up ask,
 * average daily volume, outstanding shares and volatility in pre_trade_analytics_symbol_details.
 * From the risk tolerance, time window and order size it derives a weight lambda, and it keeps the
 * total cost of the schedule OptimalTradingScheduler builds.
 */
package com.zalsafen.anaysis.wrapper;

import com.zalsafen.anaysis.core.OptimalTradingScheduler;
import com.zalsafen.anaysis.core.TradingSchedule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

public class PreTradeAnalysis
{
	/**
	 * One row of pre_trade_report_details; only symbol, shares, riskTolerance, startTime and
	 * endTime feed the calculation, and reportRowID keys the update.
	 */
	static class PreTradeAnalysisInputRecord
	{
		public int		reportRowID;
		public String 	symbol;
		public String 	companyName;
		public String 	sector;
		public String	side;
		public int		shares;
		public int 		tradeDays;
		public String	riskTolerance;
		public Date startTime;
		public Date endTime;
		public Date lastUpdateTime;
	}

	/**
	 * Values written back to one report row; the Vector overload always sets bid, arrivalPrice,
	 * liquidity, todaysOpen and prevClose to 0.0.
	 */
	static class PreTradeAnalysisOutputRecord
	{
		public double bid;
		public double ask;
		public double arrivalPrice;
		public double liquidity;
		public double todaysOpen;
		public double outstandingShares;
		public double prevClose;
		public double averageDailyVolume;
		public double dailyVolatility;
		public double costEstimate;
	}

	/**
	 * Passive gives 1, Active 5 and Aggressive 9; any other string, including a different case,
	 * gives -1, and null throws NullPointerException from equals.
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

	/**
	 * Returns one output per input in input order, or throws at the first symbol with no details
	 * row, and the records built so far are then discarded. The statement is closed on both the
	 * found path and the missing path.
	 */
	public static Vector DoPreTradeAnalysis(Vector inputRecords, Connection conn)
			throws Exception
	{
		// variable to maintain the number of records to analyze
		int n  = inputRecords.size();

		// output record
		Vector outputRecords = new Vector();
	
		// build-up the portfolio
		Portfolio portfolio = new Portfolio();
		
		for (int i = 0; i < n; ++i)
		{
			PreTradeAnalysisInputRecord in =
					(PreTradeAnalysisInputRecord)inputRecords.get(i);
			portfolio.AddStock(in.symbol, in.shares);
		}

		try
		{
			for (int i = 0; i < n; ++i)
			{
				PreTradeAnalysisInputRecord in =
						(PreTradeAnalysisInputRecord)inputRecords.get(i);
				PreTradeAnalysisOutputRecord out =
						new PreTradeAnalysisOutputRecord();
	
				String cmd = "SELECT ask, " +
					"avg_daily_volume, outstanding_shares, daily_volatility " +
					"FROM pre_trade_analytics_symbol_details " +
					"WHERE symbol=?";
				PreparedStatement st = conn.prepareStatement(cmd);
				st.setString(1, in.symbol);
				ResultSet rs = st.executeQuery();
			
				// Only the first row the query returns for the symbol is used.
				if (rs.next())
				{
					long dailyVolume 	= rs.getLong("avg_daily_volume");
					double lastPrice 	= rs.getDouble("ask");
					// outstanding_shares is read as a long and widened to double for the
					// scheduler.
					double outStandingShs = rs.getLong("outstanding_shares");
					double sigma 		= rs.getDouble("daily_volatility");
					// closing the statement closes its result set too
					st.close();
					
					int totalShrs = in.shares;
	
					int risk = EncodeRiskPreference(in.riskTolerance);
	
					// convert the times to seconds since midnight
					long start = 	in.startTime.getHours()*3600 
						+ in.startTime.getMinutes()*60
						+ in.startTime.getSeconds();
					long end =	in.endTime.getHours()*3600
						+ in.endTime.getMinutes()*60
						+ in.endTime.getSeconds();
	
					// If the end is not after the start, the window counts as 390 minutes, which
					// makes timeScale exactly 1; otherwise lag is whole minutes, truncated, e.g.
					// 09:30 to 12:30 gives 180.
					int lag = 390;
					if (end > start)
						lag = (int)((end - start) / 60);
		
					// Shorter windows raise lambda by the square of the ratio: lag 180 gives
					// (390/180)^2, about 4.69.
					double timeScale = ((390.0/lag)*(390.0/lag));
					double volumeScale = 100.0;
					// Counts of 10 shares or fewer, zero and negative included, keep volumeScale
					// at 100 and keep totalShrs out of the divisor.
					if (totalShrs > 10)
						volumeScale = 0.02 * risk * dailyVolume/totalShrs;
		
					double scale = timeScale*volumeScale;
					double lambda;
		
					// Example for Active (risk 5), 10000 shares, daily volume 13000000 and lag
					// 390: volumeScale = 0.02*5*13000000/10000 = 130, scale = 130, lambda =
					// 130*5*0.15/10 = 9.75; Passive uses the factor 0.1 and Aggressive 0.25.
					if (risk < 5)
						lambda = scale * risk * 0.1 / 10.0;
					else
						if (risk == 5)
							lambda = scale * risk * 0.15 / 10.0;
						else
							lambda = scale * risk * 0.25 / 10.0;

					// The signed share count from the report goes to the scheduler, and sigma is
					// passed as read from the table.
					TradingSchedule schedule = 
						OptimalTradingScheduler.instance().generateOptimalSchedule(
							in.shares, start, end, 26,
							lambda, sigma, dailyVolume, outStandingShs);
	
					out.bid = 0.0;
					out.ask = lastPrice;
					out.arrivalPrice = 0.0;
					out.liquidity = 0.0;
					out.todaysOpen = 0.0;
					out.outstandingShares = outStandingShs;
					out.prevClose = 0.0;
					out.averageDailyVolume = dailyVolume;
					out.dailyVolatility = sigma;
					// Only the schedule's total cost is kept; the per-interval quantities are
					// dropped.
					out.costEstimate = schedule.totalCost;
	
					outputRecords.add(out);
				}
				else
				{
					st.close();
					// This aborts the whole batch, so the int overload updates no rows.
					throw new Exception("Could not find entry in "
							+ "pre_trade_analytics_symbol_details for symbol "
							+ in.symbol);
				}
			}

			return outputRecords;
		}
		catch (Exception e) { throw e; }
	}

	/**
	 * Runs the read, analyze and update steps for one report; nothing is written unless every row
	 * was analyzed, and the update statements run one per row.
	 */
	public static void DoPreTradeAnalysis(int reportID, Connection conn)
			throws Exception
	{
		Vector inputRecords = new Vector();
		Vector outputRecords;

        Class.forName("com.inet.tds.TdsDriver").newInstance();

		try
		{
			Statement st = conn.createStatement();
			String cmd = "SELECT * FROM pre_trade_report_details WHERE " +
				"report_id='" + reportID + "'";

			ResultSet rs = st.executeQuery(cmd);

			while (rs.next())
			{
				PreTradeAnalysisInputRecord in =
						new PreTradeAnalysisInputRecord();
	
				in.reportRowID = rs.getInt("report_row_id");
				in.symbol = rs.getString("symbol");
				in.companyName = rs.getString("company_name");
				in.sector = rs.getString("sector");
				in.side = rs.getString("side");
				in.shares = rs.getInt("shares");
				in.tradeDays = rs.getInt("trade_days");
				in.riskTolerance = rs.getString("risk_tolerance");
	
				Timestamp startTime = rs.getTimestamp("start_time");
				// The timestamps become Date values whose hours, minutes and seconds the Vector
				// overload reads in the JVM's default time zone.
				in.startTime = new Date(startTime.getTime());
				Timestamp endTime = rs.getTimestamp("end_time");
				in.endTime = new Date(endTime.getTime());

				in.lastUpdateTime = rs.getDate("last_update_time");
	
				inputRecords.add(in);
			}
			st.close();
		}
		catch (Exception e) { throw e; }

		// Outputs line up with inputs by index, which the update loop relies on.
		outputRecords = DoPreTradeAnalysis(inputRecords, conn);

		try
		{
			for (int i = 0; i < outputRecords.size(); ++i)
			{
				PreTradeAnalysisInputRecord in =
						(PreTradeAnalysisInputRecord)inputRecords.get(i);
				PreTradeAnalysisOutputRecord out =
						(PreTradeAnalysisOutputRecord)outputRecords.get(i);

				Statement st = conn.createStatement();
				// Each value is embedded as a quoted literal in Java's double text form, e.g.
				// 130.0 becomes '130.0'.
				String cmd = "UPDATE pre_trade_report_details SET " ;
				cmd += "bid = '" + out.bid + "', ";
				cmd += "ask = '" + out.ask + "', ";
				cmd += "arrival_price = '" + out.arrivalPrice + "', ";
				cmd += "liquidity = '" + out.liquidity + "', ";
				cmd += "todays_open = '" + out.todaysOpen + "', ";
				cmd += "outstanding_shares = '" + out.outstandingShares +"', ";
				cmd += "prev_close = '" + out.prevClose +"', ";
				cmd += "avg_daily_volume = '" + out.averageDailyVolume +"', ";
				cmd += "daily_volatility = '" + out.dailyVolatility +"', ";
				cmd += "cost_estimate = '" + out.costEstimate +"' ";
				cmd += "WHERE report_row_id = '" + in.reportRowID + "'";

				st.execute(cmd);
				st.close();
			}
		}
		catch (Exception e) { throw e; }
	}
}
