/*
 * Stand-in for the Vhayu tick database server, which can't be had here; it is not the vendor's
 * server. It holds trades loaded from a text file and answers the Tcl scripts that VhayuClientAPI
 * sends, each in a fresh Jacl interpreter that has the tb_* commands the project calls.
 *
 * Start: java <classpath> com.vhayu.sdk.VhayuServer PORT TICKFILE
 * Tick file: one trade a line, SYMBOL TIME PRICE SIZE. TIME is epoch seconds or, when negative,
 * that many seconds before the server started.
 * Bars: a symbol's trades grouped by floor(time / barWidth) within [start, end], the last maxBars
 * of them; a bar's close is its last price and its volume the sum of its sizes.
 */
package com.vhayu.sdk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import tcl.lang.Interp;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

public class VhayuServer
{
	private record Trade(long time, double price, long size) {}

	private static final class Bar
	{
		double close;
		long volume;
	}

	private final Map<String, List<Trade>> trades = new ConcurrentHashMap<>();
	private final ServerSocket socket;

	public VhayuServer(int port, String tickFile) throws IOException
	{
		long started = System.currentTimeMillis() / 1000;
		for (String line : Files.readAllLines(Paths.get(tickFile)))
		{
			String[] field = line.trim().split("\\s+");
			if (field.length != 4)
				continue;
			long time = Long.parseLong(field[1]);
			trades.computeIfAbsent(field[0], name -> new ArrayList<>()).add(new Trade(
					time < 0 ? started + time : time, Double.parseDouble(field[2]), Long.parseLong(field[3])));
		}
		for (List<Trade> list : trades.values())
			list.sort(Comparator.comparingLong(Trade::time));
		socket = new ServerSocket(port);
	}

	public static void main(String[] args) throws IOException
	{
		VhayuServer server = new VhayuServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("Serving " + server.trades.size() + " symbols on port " + server.port());
		server.serve();
	}

	public int port()
	{
		return socket.getLocalPort();
	}

	/** Serves in a daemon thread, for a caller in the same process. */
	public void start()
	{
		Thread thread = new Thread(this::serve, "vhayu-server");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve()
	{
		while (true)
		{
			try (Socket client = socket.accept())
			{
				DataInputStream in = new DataInputStream(client.getInputStream());
				byte[] script = new byte[in.readInt()];
				in.readFully(script);
				answer(new String(script, StandardCharsets.UTF_8),
						new DataOutputStream(client.getOutputStream()));
			}
			catch (IOException e)
			{
				System.err.println("Vhayu server: " + e);
			}
		}
	}

	private void answer(String script, DataOutputStream out) throws IOException
	{
		Interp interp = new Interp();
		boolean ok = false;
		String text;
		try
		{
			addCommands(interp);
			interp.eval(script);
			ok = true;
			text = interp.getResult().toString();
		}
		catch (TclException e)
		{
			text = interp.getResult().toString();
		}
		catch (RuntimeException e)
		{
			text = e.toString();
		}
		finally
		{
			interp.dispose();
		}
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		out.writeBoolean(ok);
		out.writeInt(bytes.length);
		out.write(bytes);
		out.flush();
	}

	private void addCommands(Interp interp)
	{
		// tb_getsymbol NAME /create: the handle is the name; an unknown symbol is created empty
		interp.createCommand("tb_getsymbol", (in, argv) -> {
			trades.putIfAbsent(argv[1].toString(), new ArrayList<>());
			in.setResult(argv[1].toString());
		});
		// tb_barstat_moments SYM barWidth start end maxBars flag: {mean stddev} of the returns
		interp.createCommand("tb_barstat_moments", (in, argv) -> {
			double[] r = returns(bars(argv[1].toString(), argv, 2));
			double mean = 0, squares = 0;
			for (double x : r)
				mean += x / r.length;
			for (double x : r)
				squares += (x - mean) * (x - mean);
			TclObject list = TclList.newInstance();
			TclList.append(in, list, TclDouble.newInstance(mean));
			TclList.append(in, list, TclDouble.newInstance(
					r.length < 2 ? 0 : Math.sqrt(squares / (r.length - 1))));
			in.setResult(list);
		});
		// tb_barstat_correl SYM1 SYM2 barWidth start end maxBars flag: Pearson correlation of the
		// returns over the bars both symbols have; 0 where either has no spread
		interp.createCommand("tb_barstat_correl", (in, argv) -> {
			TreeMap<Long, Bar> a = bars(argv[1].toString(), argv, 3), b = bars(argv[2].toString(), argv, 3);
			a.keySet().retainAll(b.keySet());
			b.keySet().retainAll(a.keySet());
			double[] x = returns(a), y = returns(b);
			double mx = 0, my = 0, sxy = 0, sxx = 0, syy = 0;
			for (int i = 0; i < x.length; i++)
			{
				mx += x[i] / x.length;
				my += y[i] / y.length;
			}
			for (int i = 0; i < x.length; i++)
			{
				sxy += (x[i] - mx) * (y[i] - my);
				sxx += (x[i] - mx) * (x[i] - mx);
				syy += (y[i] - my) * (y[i] - my);
			}
			in.setResult(sxx == 0 || syy == 0 ? 0 : sxy / Math.sqrt(sxx * syy));
		});
		// tb_askprice SYM: the price of the latest trade
		interp.createCommand("tb_askprice", (in, argv) -> {
			List<Trade> list = trades.getOrDefault(argv[1].toString(), List.of());
			if (list.isEmpty())
				throw new TclException(in, "no trades for " + argv[1]);
			in.setResult(list.get(list.size() - 1).price());
		});
		// tb_bars SYM barWidth start end maxBars: the bars' volumes, for BarsOverPeriodEx
		interp.createCommand("tb_bars", (in, argv) -> {
			TclObject list = TclList.newInstance();
			for (Bar bar : bars(argv[1].toString(), argv, 2).values())
				TclList.append(in, list, TclString.newInstance(String.valueOf(bar.volume)));
			in.setResult(list);
		});
	}

	/** The symbol's bars, with barWidth, start, end and maxBars from argv[from] on. */
	private TreeMap<Long, Bar> bars(String symbol, TclObject[] argv, int from)
	{
		long width = Long.parseLong(argv[from].toString());
		long start = Long.parseLong(argv[from + 1].toString());
		long end = Long.parseLong(argv[from + 2].toString());
		long maxBars = Long.parseLong(argv[from + 3].toString());
		TreeMap<Long, Bar> bars = new TreeMap<>();
		for (Trade trade : trades.getOrDefault(symbol, List.of()))
			if (trade.time() >= start && trade.time() <= end)
			{
				Bar bar = bars.computeIfAbsent(Math.floorDiv(trade.time(), width), slot -> new Bar());
				bar.close = trade.price();
				bar.volume += trade.size();
			}
		while (bars.size() > maxBars)
			bars.pollFirstEntry();
		return bars;
	}

	/** Bar-to-bar returns: close / previous close - 1. */
	private static double[] returns(TreeMap<Long, Bar> bars)
	{
		double[] r = new double[Math.max(0, bars.size() - 1)];
		Bar previous = null;
		int i = 0;
		for (Bar bar : bars.values())
		{
			if (previous != null)
				r[i++] = bar.close / previous.close - 1;
			previous = bar;
		}
		return r;
	}
}
