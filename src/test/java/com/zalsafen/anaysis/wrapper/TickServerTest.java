/*
 * Runs the tick statistics, the covariance calculator and the portfolio analysis against an
 * in-process tick server. The server is fed from the sample tick file plus a few ZZT trades. The
 * BeforeAll method starts it in a temp folder and adds it to the shared client pool. All tests
 * then query a window covering the last 30 days, while the ZZT checks use explicit times near BAR.
 * The database test reuses startServer to get its own server.
 */
package com.zalsafen.anaysis.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vhayu.sdk.VhayuClientAPI;
import com.vhayu.sdk.VhayuServer;
import com.zalsafen.anaysis.wrapper.JPC.RealMatrix;

class TickServerTest
{
	/**
	 * 1700000100 = 900 × 1888889, so 900-second bars start exactly at BAR.
	 */
	static final long BAR = 1700000100L; // a multiple of 900
	/**
	 * The trades are listed out of time order for the server to sort. Offsets 10 and 20 fall in
	 * the first bar, 950 and 960 in the next, whose last trade at 960 has price 10.8.
	 */
	static final String TICKS = "ZZT " + (BAR + 10) + " 10.0 100\nZZT " + (BAR + 960) + " 10.8 400\n"
			+ "ZZT " + (BAR + 950) + " 11.0 300\nZZT " + (BAR + 20) + " 10.5 200\n";
	static VhayuClientAPI api = new VhayuClientAPI();
	static Date end = new Date();
	/**
	 * The 30L keeps the product in long: 30 × 86400 × 1000 is 2592000000, beyond the int range.
	 */
	static Date start = new Date(end.getTime() - 30L * 86400 * 1000);

	/** Starts the tick server stand-in on the sample ticks plus more, and returns its port. */
	static int startServer(Path folder, String moreTicks) throws Exception
	{
		Path ticks = folder.resolve("ticks");
		// The sample file is read relative to the working directory, so tests must run from the
		// project root.
		Files.writeString(ticks, Files.readString(Paths.get("stubs/vhayu-sample.ticks")) + moreTicks);
		// Port 0 lets the system pick a free port, which port() then reports.
		VhayuServer server = new VhayuServer(0, ticks.toString());
		server.start();
		return server.port();
	}

	@BeforeAll
	static void startServer(@TempDir Path folder) throws Exception
	{
		api.addServerToPool("localhost", startServer(folder, TICKS));
	}

	static Vector<String> symbols(String... names)
	{
		Vector<String> v = new Vector<>();
		for (String name : names)
			v.add(name);
		return v;
	}

	@Test
	void blockedMatricesEqualTheOneBlockResult()
	{
		Vector<String> symbols = symbols("RY", "TD", "BNS", "ENB", "CNQ", "SU");
		VhayuCovarianceMatrixCalculator calculator = new VhayuCovarianceMatrixCalculator(api, start, end, 900, 4);
		RealMatrix covariance = calculator.CalculateCovarianceMatrix(symbols);
		RealMatrix correlation = calculator.CalculateCorrelationMatrix(symbols);
		// The matrices from the plain calls must equal, as text, those from the overloads given 6,
		// the number of symbols.
		assertEquals(calculator.CalculateCovarianceMatrix(symbols, 6).toString(), covariance.toString());
		assertEquals(calculator.CalculateCorrelationMatrix(symbols, 6).toString(), correlation.toString());
		for (int i = 0; i < 6; i++)
		{
			double volatility = VhayuStats.Volatility(api, symbols.get(i), start, end, 900);
			assertTrue(volatility > 0);
			assertEquals(1.0, correlation.Get(i, i), 1e-12);
			// A covariance diagonal entry is the variance, the volatility squared.
			assertEquals(volatility * volatility, covariance.Get(i, i), 1e-15);
			for (int j = 0; j < 6; j++)
				assertEquals(correlation.Get(i, j), covariance.Get(i, j) / java.lang.Math.sqrt(covariance.Get(i, i) * covariance.Get(j, j)), 1e-9);
		}
		// The off-diagonal RY/SU correlation must be strictly below 1 in size.
		assertTrue(java.lang.Math.abs(correlation.Get(0, 5)) < 1);
	}

	@Test
	void tickStatisticsComeFromTheTrades()
	{
		assertEquals(10.8, VhayuStats.CurrentPrice(api, "ZZT"));
		// bars of 900 s: 100 + 200, then 300 + 400
		assertEquals(500.0, VhayuStats.AverageVolumePerPeriod(api, "ZZT", new Date(BAR * 1000), new Date((BAR + 1800) * 1000), 900));
		// Covariance must equal correlation times both volatilities.
		assertEquals(VhayuStats.Correlation(api, "RY", "TD", start, end, 900) * VhayuStats.Volatility(api, "RY", start, end, 900)
				* VhayuStats.Volatility(api, "TD", start, end, 900), VhayuStats.Covariance(api, "RY", "TD", start, end, 900), 1e-15);
	}

	@Test
	void portfolioAnalysisWeighsCostsByValueTraded(@TempDir Path folder) throws Exception
	{
		Path file = folder.resolve("portfolio.dat");
		// The extra line has only two fields; NumStocks must still equal the file's line count, so
		// it is not counted as a stock.
		Files.writeString(file, Files.readString(Paths.get("tsx-composite.dat")) + "XX\tBuy\n");
		Portfolio portfolio = new Portfolio();
		portfolio.AddStocks(file.toString());
		java.util.List<String> lines = Files.readAllLines(Paths.get("tsx-composite.dat"));
		int n = lines.size();
		assertEquals(n, portfolio.NumStocks());

		Vector analysis = portfolio.DoPreTradeAnalysis(api, start, end, 900);
		RealMatrix schedules = (RealMatrix) analysis.get(0);
		RealMatrix parameters = (RealMatrix) analysis.get(1);
		// One row per schedule point, one column per stock.
		assertEquals(27, schedules.NumRows());
		assertEquals(n, schedules.NumColumns());
		assertEquals(4, parameters.NumColumns());
		assertEquals(-40000.0, schedules.Get(0, 1)); // TD is a sell
		assertEquals(0.0, schedules.Get(26, 1), 0);
		assertTrue((Double) analysis.get(2) > 0);

		double numer = 0, denom = 0;
		for (int i = 0; i < n; i++)
		{
			String[] line = lines.get(i).split("\t");
			// Each stock's weight is its current price times the share count in its third field;
			// the fourth result must be the weighted mean of column 0 of the parameters.
			double weight = VhayuStats.CurrentPrice(api, line[0]) * Integer.parseInt(line[2]);
			numer += parameters.Get(i, 0) * weight;
			denom += weight;
		}
		assertEquals(numer / denom, (Double) analysis.get(3), 1e-12);
	}
}
