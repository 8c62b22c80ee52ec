package com.zalsafen.anaysis.wrapper;

import com.zalsafen.anaysis.wrapper.JPC.RealMatrix;
import com.zalsafen.anaysis.wrapper.JPC.RealVector;
import com.vhayu.sdk.VhayuClientAPI;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Dumps the pairwise correlation of every stock in tsx-composite.dat into
 * pre_trade_correlation_matrix.
 */
public class CorrelationMatrixDumper
{
	public static void main(String[] args) throws Exception
	{
		VhayuClientAPI vhayu = new VhayuClientAPI();

		/* set the server to be connected to */
		vhayu.addServerToPool(System.getProperty("vhayu.host", "172.22.108.109"), Integer.getInteger("vhayu.port", 7070));

		// create the portfolio
		Portfolio portfolio = new Portfolio(3, 34200, 57600);
		portfolio.AddStocks("tsx-composite.dat");

		// get the symbols
		Vector symbols = new Vector();
		for (int i = 0; i < portfolio.NumStocks(); ++i)
			symbols.add(portfolio.Name(i));

		// define the time period to use
		GregorianCalendar now = new GregorianCalendar();
		// then is a separate copy, so moving it back 30 days leaves now unchanged.
		GregorianCalendar then = (GregorianCalendar) now.clone();
		then.add(GregorianCalendar.DATE, -30);
		Date endTime = now.getTime();
		Date startTime = then.getTime();
		int barWidth = 15 * 60; // 15 minutes

		// get the correlation matrix

		VhayuCovarianceMatrixCalculator calculator =
			new VhayuCovarianceMatrixCalculator(
				vhayu, startTime, endTime, barWidth, 10);
		// The inserts below read c.Get(i,j) as the pair of symbols i and j, so c must follow the
		// order of symbols.
		RealMatrix c = calculator.CalculateCorrelationMatrix(symbols);

		// allocate the bid-ask spread and liquidity vectors
		RealVector bidAskSpreads = new RealVector(portfolio.NumStocks());
		RealVector liquidity = new RealVector(portfolio.NumStocks());

		// dump the input data for pretrade analysis
		final String dbURL = System.getProperty("db.url", "jdbc:inetdae:172.20.73.37:1433");
                final String dbID = "sa";
                final String dbPassWord = "DB_PASSWORD";

                Connection conn = null;
		
		try
                {
                        Class.forName("com.inet.tds.TdsDriver").newInstance();
                        conn = DriverManager.getConnection(dbURL, dbID, dbPassWord);
                        // The delete and the inserts are committed together or not at all.
                        conn.setAutoCommit(false);

			Statement st = conn.createStatement();
        		// The table is emptied first, so it holds only this run's pairs.
        		String cmd = "DELETE FROM pre_trade_correlation_matrix";
        		st.execute(cmd);
        		st.close();

			// j starts at i, so only the upper triangle and the diagonal are stored: n symbols
			// give n(n+1)/2 rows, e.g. 3 give 6.
			for (int i = 0; i < symbols.size(); ++i)
				for (int j = i; j < symbols.size(); ++j)
				{
					// insert values into the database
					System.out.println(symbols.get(i)+" "
							+symbols.get(j));
					cmd = "INSERT INTO pre_trade_correlation_matrix " +
						"(pair, correlation) VALUES (?, ?)";
					PreparedStatement insert = conn.prepareStatement(cmd);
					insert.setString(1, symbols.get(i)+" "
						+symbols.get(j));
					insert.setDouble(2, c.Get(i,j));
                                	insert.execute();
                                	insert.close();
				}

                        conn.commit();
                }
                catch (Exception e)
                {
                        // Nothing was committed, so the table keeps its previous pairs.
                        System.err.println("ERROR: "+e.getMessage());
                        throw e;
                }
                finally
                {
                        // Closing without a commit rolls the transaction back.
                        if (conn != null) conn.close();
                }
	}
}
