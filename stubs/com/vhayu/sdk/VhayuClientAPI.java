/*
 * Stand-in for the client of the Vhayu SDK, which no registry serves; it is not the vendor's
 * code. It sends each Tcl script to the first server of its pool, the stand-in VhayuServer, over
 * TCP: the script's length and UTF-8 bytes, then back a success flag and the result text.
 */
package com.vhayu.sdk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class VhayuClientAPI
{
	private final List<InetSocketAddress> pool = new ArrayList<>();

	public void addServerToPool(String host, int port)
	{
		pool.add(new InetSocketAddress(host, port));
	}

	/**
	 * Runs the script on the server and appends its result to result. A script that fails there
	 * throws, with the server's message.
	 */
	public void ExecuteQuery(String tcl, StringBuffer result)
	{
		if (pool.isEmpty())
			throw new IllegalStateException("No server in the pool");
		try (Socket socket = new Socket())
		{
			socket.connect(pool.get(0));
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			byte[] script = tcl.getBytes(StandardCharsets.UTF_8);
			out.writeInt(script.length);
			out.write(script);
			out.flush();

			DataInputStream in = new DataInputStream(socket.getInputStream());
			boolean ok = in.readBoolean();
			byte[] text = new byte[in.readInt()];
			in.readFully(text);
			String answer = new String(text, StandardCharsets.UTF_8);
			if (!ok)
				throw new IllegalStateException("Query failed: " + answer);
			result.append(answer);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The symbol's bars of barWidth seconds within [start, end], in epoch seconds, the last
	 * maxBars of them. The other arguments select options the stand-in has not got.
	 */
	public VhayuResultSet BarsOverPeriodEx(String symbol, Long barWidth, Long start, Long end,
			Integer maxBars, Integer offset, boolean flag1, boolean flag2, String fieldSet)
	{
		StringBuffer result = new StringBuffer();
		ExecuteQuery("tb_bars {" + symbol + "} " + barWidth + " " + start + " " + end + " " + maxBars,
				result);
		VhayuResultSet bars = new VhayuResultSet();
		for (String volume : result.toString().split(" "))
			if (!volume.isEmpty())
				bars.add(new BarsOverPeriodEx(Long.parseLong(volume)));
		return bars;
	}
}
