/*
 * Stand-in for i-net's TDS JDBC driver, which no registry serves; it is not that driver. It
 * registers itself when loaded, accepts jdbc:inetdae:HOST:PORT?database=NAME and hands the
 * connection on to PostgreSQL's JDBC driver as jdbc:postgresql://HOST:PORT/NAME.
 */
package com.inet.tds;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class TdsDriver implements Driver
{
	private static final String PREFIX = "jdbc:inetdae:";

	private final Driver postgres = new org.postgresql.Driver();

	static
	{
		try
		{
			DriverManager.registerDriver(new TdsDriver());
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;
		String address = url.substring(PREFIX.length());
		String database = "";
		int query = address.indexOf('?');
		if (query >= 0)
		{
			for (String parameter : address.substring(query + 1).split("&"))
				if (parameter.startsWith("database="))
					database = parameter.substring("database=".length());
			address = address.substring(0, query);
		}
		return postgres.connect("jdbc:postgresql://" + address + "/" + database, info);
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
