package com.zalsafen.anaysis.wrapper;

import com.zalsafen.anaysis.core.TradingSchedule;
import com.zalsafen.anaysis.wrapper.JPC.RealMatrix;
import com.zalsafen.anaysis.wrapper.JPC.RealVector;
import com.vhayu.sdk.VhayuClientAPI;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Date;
import java.util.Vector;

/**
 * A list of stocks kept in the order they were added, with signed share counts: buys positive,
 * sells negative.
 */
public class Portfolio
{
	// subclass within the Portfolio class to contain the stock information
	private class StockInformation
	{
		public String name;
		public int numShares;
		public int riskTolerance; // the values are from 1 to 9
		public int startTime, endTime; // the time values are in seconds

		StockInformation(String name, int numShares, int riskTolerance,
				int startTime, int endTime)
		{
			this.name = name;
			this.numShares = numShares;
			this.riskTolerance = riskTolerance;
			this.startTime = startTime;
			this.endTime = endTime;
		}
	}

	// the list of stocks in the portfolio and their information
	private Vector stocks = new Vector();

	// default values
	int defaultRiskTolerance, defaultStartTime, defaultEndTime;

	public Portfolio()
	{
		// set the default values for the portfolio
		this.defaultRiskTolerance = 5;
		// Default window in seconds since midnight: 9:30 is 34200 and 16:00 is 57600.
		this.defaultStartTime = 9*3600+30*60;
		this.defaultEndTime = 16*3600;
	}

	public Portfolio(int riskTolerance, int startTime, int endTime)
	{
		// set the default values for the portfolio
		this.defaultRiskTolerance = riskTolerance;
		this.defaultStartTime = startTime;
		this.defaultEndTime = endTime;
	}

	public void AddStock(String name, int numShares, int riskTolerance,
			int startTime, int endTime)
	{
		// add the Stock object to the portfolio
		stocks.add(new StockInformation(
				name, numShares, riskTolerance, startTime, endTime));
	}

	public void AddStock(String name, int numShares)
	{
		// add the Stock object to the portfolio
		stocks.add(new StockInformation(
				name, numShares, this.defaultRiskTolerance,
				this.defaultStartTime, this.defaultEndTime));
	}

	/**
	 * Reads tab-separated lines of name, side and shares. Buy adds positive shares, while Sell and
	 * SS add negative ones. Lines without exactly three fields and other sides are skipped. A
	 * non-numeric count ends reading there, keeps the stocks already added and is only printed.
	 */
	public void AddStocks(String filename)
	{
		// setup the tab-separater
		String tab = new String(); tab += '\t';

		try (FileInputStream fstream = new FileInputStream(filename))
		{ // open the file
			DataInputStream in = new DataInputStream(fstream);

			while (in.available() != 0)
			{
				// read off the line
				String line = in.readLine();

				// separate the line into tokens
				String[] elements = line.split(tab);

				// if the line is correctly formed, add the stock to the portfolio
				if (elements.length == 3)
				{
					if (elements[1].equals("Buy"))
						this.AddStock(elements[0], (new Integer(elements[2])).intValue());
					else
						if (elements[1].equals("Sell") || elements[1].equals("SS"))
							this.AddStock(elements[0], -(new Integer(elements[2])).intValue());
				}
			}
		}
		catch (Exception e)
		{ System.err.println(e); }
	}

	private StockInformation GetStockInformation(int index)
	{
		// return the portfolio member
		return (StockInformation)stocks.get(index);
	}

	public int NumStocks()
	{
		// return the number of stocks
		return stocks.size();
	}

	public String Name(int index)
	{
		// return the name of the stock
		return this.GetStockInformation(index).name;
	}

	/**
	 * Rows and columns follow the order in which stocks were added.
	 */
	public RealMatrix CovarianceMatrix(
			VhayuClientAPI api, Date startTime, Date endTime, int barWidth)
	{
		// make a vector of the stocks
		Vector symbols = new Vector();
		for (int i = 0; i < this.NumStocks(); ++i)
			symbols.add(Name(i));

		// compute the covariance matrix
		return VhayuStats.CovarianceMatrix(api, symbols, startTime, endTime, barWidth);
	}

	/**
	 * Returns a Vector of four items: the schedules matrix (rows are schedule steps, columns are
	 * stocks), per-stock parameters (totalCost, permCost, execRisk, executionHorizons), the
	 * portfolio execution risk, and the impact cost.
	 */
	public Vector DoPreTradeAnalysis(
			VhayuClientAPI api, Date startTime, Date endTime, int barWidth)
	{
		double sum = 0.0D, numer = 0.0D, denom = 0.0D;
		RealMatrix tradingSchedules = new RealMatrix();
		RealMatrix stockParameters = new RealMatrix(this.NumStocks(), 4);
		RealMatrix c = this.CovarianceMatrix(api, startTime, endTime, barWidth);

		// compute the trading schedules for each of the stocks
		for (int i = 0; i < this.NumStocks(); ++i)
		{
			// compute the trading schedule
			PreTradeAnalysisCoupler coupler = new PreTradeAnalysisCoupler();
			int numShares = this.GetStockInformation(i).numShares;
			// The scheduler gets the absolute size. For sells, the sign is restored by negating
			// the schedule below.
			int absoluteNumShares = numShares;
			if (numShares < 0) absoluteNumShares = -absoluteNumShares;
			// The scheduler is given the name with ".TO" appended.
			TradingSchedule schedule = coupler.GetTradingSchedule(
				this.Name(i)+".TO",
				this.GetStockInformation(i).startTime,
				this.GetStockInformation(i).endTime,
				this.GetStockInformation(i).riskTolerance,
				absoluteNumShares);

			// convert the list to the trading schedule
			RealVector r = new RealVector();
			for (int j = 0; j < schedule.tradingSchedules.length; ++j)
				r.Append(schedule.tradingSchedules[j]);

			// figure out the sign
			if (numShares < 0) r = r.Negation();

			// add the schedule to the list
			tradingSchedules.AddRow(r);

			// store the stock parameters
			stockParameters.Set(i, 0, schedule.totalCost);
			stockParameters.Set(i, 1, schedule.permCost);
			stockParameters.Set(i, 2, schedule.execRisk);
			stockParameters.Set(i, 3, schedule.executionHorizons);

			// compute the sum for the final impact cost
			double weight = VhayuStats.CurrentPrice(api, this.Name(i)) * absoluteNumShares;
			numer += schedule.totalCost * weight;
			denom += weight;
		}

		// transpose the list of schedules
		tradingSchedules = tradingSchedules.Transpose();

		// calculate the portfolio execution risk
		for (int i = 0; i < tradingSchedules.NumRows(); ++i)
		{
			RealVector r = tradingSchedules.Row(i);
			try
			{
				// Adds r·C·rᵀ for each step. A step whose multiplication fails is printed and adds
				// nothing.
				sum +=
					r.
					AsMatrix(false).
					Multiply(c).
					Multiply(r.AsMatrix(true)).
					Get(0,0);
			}
			catch (Exception e)
			{ System.err.println("Problem with matrix multiplication: "+e); }
		}
		Double portfolioExecutionRisk = new Double(Math.sqrt(sum));

		// calculate the portfolio impact cost
		Double portfolioImpactCost = new Double(0.0D);
		// Value-weighted average cost, each stock weighed by the value traded on either side. For
		// example, costs 0.1 and 0.3 with weights 1000 and 3000 give (100+900)/4000 = 0.25. It
		// stays 0 when denom is zero.
		if (denom > 0.0D) portfolioImpactCost = new Double(numer / denom);

		// return the analytics as a vector
		Vector v = new Vector();
		v.add(tradingSchedules);
		v.add(stockParameters);
		v.add(portfolioExecutionRisk);
		v.add(portfolioImpactCost);

		return v;
	}
}
