/*
 * Integration tests against a live database reached through the inetdae driver URL. connect
 * deletes leftovers and inserts one symbol row, each test adds report rows with fixed ids, and
 * clean deletes them after all tests. tracked wraps the shared connection in a proxy that records
 * each Statement it hands out, so a test can check that the code under test closed all of them, on
 * failure too. The last test runs the correlation dumper against a tick server started in a temp
 * folder and configured through system properties.
 */
package com.zalsafen.anaysis.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs the database that db/setup.sh sets up. */
class DatabaseTest
{
	static final String URL = "jdbc:inetdae:localhost:5432?database=pretrade";
	static Connection conn;

	@BeforeAll
	static void connect() throws Exception
	{
		// Loading the class runs its static block, which registers the driver with DriverManager.
		Class.forName("com.inet.tds.TdsDriver");
		conn = DriverManager.getConnection(URL, "sa", "DB_PASSWORD");
		// Clearing first removes rows left by an earlier run that stopped before the AfterAll
		// step.
		clean();
		// The first test reads these back as ask 34.71, average daily volume 13000000, outstanding
		// shares 815000000 and volatility 0.5.
		conn.createStatement().execute("INSERT INTO pre_trade_analytics_symbol_details VALUES ('TSTA', 34.71, 13000000, 815000000, 0.5)");
	}

	@AfterAll
	static void clean() throws Exception
	{
		Statement st = conn.createStatement();
		// Report ids 9101 to 9103 cover every report row the tests add.
		st.execute("DELETE FROM pre_trade_report_details WHERE report_id BETWEEN 9101 AND 9103");
		st.execute("DELETE FROM pre_trade_analytics_symbol_details WHERE symbol = 'TSTA'");
	}

	@SuppressWarnings("deprecation")
	static void addRow(int rowID, int reportID, String symbol) throws Exception
	{
		PreparedStatement st = conn.prepareStatement("INSERT INTO pre_trade_report_details (report_row_id, report_id, "
				+ "symbol, side, shares, trade_days, risk_tolerance, start_time, end_time) VALUES (?, ?, ?, 'Buy', 10000, 1, 'Active', ?, ?)");
		st.setInt(1, rowID);
		st.setInt(2, reportID);
		st.setString(3, symbol);
		// The deprecated Date constructor counts years from 1900 and months from 0; the times are
		// 9:30 and 16:00 in the JVM's default zone.
		st.setTimestamp(4, new Timestamp(new Date(108, 3, 24, 9, 30).getTime()));
		st.setTimestamp(5, new Timestamp(new Date(108, 3, 24, 16, 0).getTime()));
		st.execute();
	}

	/** The connection, keeping every statement it hands out in opened. */
	static Connection tracked(List<Statement> opened)
	{
		// Each Connection call is forwarded to the shared conn; any Statement result,
		// PreparedStatement included since it is a subtype, is recorded before being returned.
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
				(proxy, method, args) -> {
					Object result = method.invoke(conn, args);
					if (result instanceof Statement)
						opened.add((Statement) result);
					return result;
				});
	}

	static void assertAllClosed(List<Statement> opened) throws Exception
	{
		for (Statement st : opened)
			assertTrue(st.isClosed());
	}

	static ResultSet row(int rowID) throws Exception
	{
		ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM pre_trade_report_details WHERE report_row_id = " + rowID);
		// The result of next is not checked, so a missing row shows up as an exception from the
		// first getter.
		rs.next();
		return rs;
	}

	@Test
	@SuppressWarnings("deprecation")
	void reportAnalysisWritesBackTheReportsRowsOnly() throws Exception
	{
		addRow(910101, 9101, "TSTA");
		addRow(910201, 9102, "TSTA");
		List<Statement> opened = new ArrayList<>();
		PreTradeAnalysis.DoPreTradeAnalysis(9101, tracked(opened));
		// The analysis of one report is expected to open exactly three statements through the
		// connection.
		assertEquals(3, opened.size());
		assertAllClosed(opened);

		ResultSet rs = row(910101);
		// the same order through the API gives the same cost
		assertEquals(PreTradeAnalysisAPI.CostEstimate(10000, "Active", new Date(108, 3, 24, 9, 30), new Date(108, 3, 24, 16, 0),
				815000000L, 13000000L, 0.5, 34.71), rs.getDouble("cost_estimate"), 1e-12);
		// getDouble returns 0 for SQL NULL, so the bid check holds whether bid is written as 0 or
		// left empty.
		assertEquals(34.71, rs.getDouble("ask"));
		assertEquals(8.15e8, rs.getDouble("outstanding_shares"));
		assertEquals(1.3e7, rs.getDouble("avg_daily_volume"));
		assertEquals(0.5, rs.getDouble("daily_volatility"));
		assertEquals(0.0, rs.getDouble("bid"));
		// Report 9102 has the same symbol but must stay untouched.
		assertNull(row(910201).getObject("cost_estimate"));
	}

	@Test
	void missingSymbolThrowsBeforeAnyRowIsUpdated() throws Exception
	{
		addRow(910301, 9103, "TSTA");
		addRow(910302, 9103, "TSTMISSING");
		List<Statement> opened = new ArrayList<>();
		// The valid TSTA row comes before the missing symbol, so the null check below shows that
		// nothing was written before the failure.
		assertThrows(Exception.class, () -> PreTradeAnalysis.DoPreTradeAnalysis(9103, tracked(opened)));
		// Statements must be closed on the failure path too.
		assertAllClosed(opened);
		assertNull(row(910301).getObject("cost_estimate"));
	}

	@Test
	void dumperStoresEveryPairOnce(@TempDir Path folder) throws Exception
	{
		System.setProperty("vhayu.host", "localhost");
		// The port of a fresh tick server fed only the sample ticks.
		System.setProperty("vhayu.port", String.valueOf(TickServerTest.startServer(folder, "")));
		System.setProperty("db.url", URL);
		Portfolio portfolio = new Portfolio();
		portfolio.AddStocks("tsx-composite.dat");
		int n = portfolio.NumStocks();
		// Running twice with the same count afterwards shows that a second run does not add
		// duplicate pairs; n(n+1)/2 counts the pairs i ≤ j, each symbol with itself included, so 3
		// symbols give 6.
		for (int run = 0; run < 2; run++)
		{
			CorrelationMatrixDumper.main(new String[0]);
			ResultSet rs = conn.createStatement().executeQuery("SELECT count(*) FROM pre_trade_correlation_matrix");
			rs.next();
			assertEquals(n * (n + 1) / 2, rs.getInt(1));
		}
		for (int i = 0; i < n; i++)
		{
			PreparedStatement st = conn.prepareStatement("SELECT correlation FROM pre_trade_correlation_matrix WHERE pair = ?");
			// A diagonal pair's key is the name twice with a space between, and its correlation
			// must be 1.
			st.setString(1, portfolio.Name(i) + " " + portfolio.Name(i));
			ResultSet rs = st.executeQuery();
			rs.next();
			assertEquals(1.0, rs.getDouble(1), 1e-12);
		}
	}
}
