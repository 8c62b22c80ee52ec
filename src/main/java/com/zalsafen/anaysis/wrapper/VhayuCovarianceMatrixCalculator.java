/*
 * Computes covariance and correlation matrices between two lists of symbols by generating Tcl
 * scripts that the VhayuClientAPI runs, then parsing the returned text into a RealMatrix. The
 * constructor fixes the time window, bar width and default tile size that every call reads. The
 * three-argument methods split the symbol lists into tiles of at most blockSize by blockSize and
 * run the two-argument script builders once per tile. Between tiles they print progress and an
 * ETA, then copy each tile into one n by m result. The overloads without a second list pass the
 * same list as both sides, giving a square matrix.
 */
package com.zalsafen.anaysis.wrapper;

import com.zalsafen.anaysis.wrapper.JPC.RealMatrix;
import com.vhayu.sdk.VhayuClientAPI;

import java.util.Date;
import java.util.Vector;

public class VhayuCovarianceMatrixCalculator
	implements CovarianceMatrixCalculator
{
	/**
	 * Client that runs each generated script; it and the time window, bar width and block size
	 * below are set in this class only by the constructor and read on every call.
	 */
	VhayuClientAPI vhayu;
	Date startTime;
	Date endTime;
	int barWidth;
	/**
	 * Tile edge for the overloads that take no blockSize; it must be at least 1, since the tiling
	 * loops advance by it.
	 */
	int defaultBlockSize;
	
	public VhayuCovarianceMatrixCalculator(VhayuClientAPI vhayu, Date startTime, Date endTime, int barWidth, int defaultBlockSize)
	{
		this.vhayu = vhayu;
		this.startTime = startTime;
		this.endTime = endTime;
		this.barWidth = barWidth;
		this.defaultBlockSize = defaultBlockSize;
	}
	
	public RealMatrix CalculateCovarianceMatrix(Vector symbols)
	{
		return CalculateCovarianceMatrix(symbols,symbols,defaultBlockSize);
	}
	
	public RealMatrix CalculateCorrelationMatrix(Vector symbols)
	{
		return CalculateCorrelationMatrix(symbols,symbols,defaultBlockSize);
	}

	public RealMatrix CalculateCovarianceMatrix(Vector symbols, int blockSize)
	{
		return CalculateCovarianceMatrix(symbols,symbols,blockSize);
	}
	
	public RealMatrix CalculateCorrelationMatrix(Vector symbols, int blockSize)
	{
		return CalculateCorrelationMatrix(symbols,symbols,blockSize);
	}

	/**
	 * Tiling keeps each script to at most blockSize by blockSize symbol pairs. With blockSize 0, i
	 * never advances and the loop does not end.
	 */
	public RealMatrix CalculateCovarianceMatrix(Vector symbols1, Vector symbols2, int blockSize)
	{
		long start = (new Date()).getTime();
		
		int n = symbols1.size();
		int m = symbols2.size();

		RealMatrix result = new RealMatrix(n,m);
		
		// With n = 25 and blockSize = 10 the row tiles are 0-9, 10-19 and 20-24, because iNext is
		// clamped to n - 1. Empty input runs no tile and sends no query.
		for (int i = 0; i < n; i += blockSize)
		{
			int iNext = i + blockSize - 1;
			if (iNext >= n) iNext = n - 1;
			for (int j = 0; j < m; j += blockSize)
			{
				// Cells of the finished block rows, then of the finished tiles in this block row.
				double percent = (double) (i*m + j*(iNext - i + 1)) / (double) (n*m);
				long currentTime = (new Date()).getTime();
				long diff = currentTime - start;
				// The ETA extrapolates elapsed time linearly. With n = m = 25, blockSize = 10, i =
				// 10 and j = 10, percent = (250 + 100) / 625 = 0.56, so 28 s elapsed gives an
				// estimated total of 50 s from start. At percent 0 the division gives no usable
				// value.
				long estimatedRunTime = (long) (diff / percent);
				Date eta = new Date(start + estimatedRunTime);
				System.out.println("Progress: " + percent);
				// No ETA before the first tile has finished.
				if (percent > 0) System.out.println("ETA: " + eta);
				
				int jNext = j + blockSize - 1;
				if (jNext >= m) jNext = m - 1;
				Vector s1 = new Vector();
				Vector s2 = new Vector();
				// The tile's symbols are copied in order, so block row y - i and column x - j map
				// back to result row y and column x.
				for (int k = i; k <= iNext; k++) s1.add(symbols1.get(k));
				for (int k = j; k <= jNext; k++) s2.add(symbols2.get(k));
				RealMatrix block = CalculateCovarianceMatrix(s1,s2);
				System.out.println("Block:\n" + block);
				// Block coordinates are offset by the tile origin (i, j). The block must be at
				// least (iNext - i + 1) by (jNext - j + 1), which matches the tile lists that were
				// sent.
				for (int y = i; y <= iNext; y++)
					for (int x = j; x <= jNext; x++)
						result.Set(y,x,block.Get(y - i,x - j));
			}
		}
		
		return result;
	}

	/**
	 * Uses the same tiling, progress output and copy-back as the covariance version, but each tile
	 * comes from the correlation script.
	 */
	public RealMatrix CalculateCorrelationMatrix(Vector symbols1, Vector symbols2, int blockSize)
	{
		long start = (new Date()).getTime();
		
		int n = symbols1.size();
		int m = symbols2.size();
	
		RealMatrix result = new RealMatrix(n,m);
		
		for (int i = 0; i < n; i += blockSize)
		{
			int iNext = i + blockSize - 1;
			if (iNext >= n) iNext = n - 1;
			for (int j = 0; j < m; j += blockSize)
			{
				// Cells of the finished block rows, then of the finished tiles in this block row.
				double percent = (double) (i*m + j*(iNext - i + 1)) / (double) (n*m);
				long currentTime = (new Date()).getTime();
				long diff = currentTime - start;
				long estimatedRunTime = (long) (diff / percent);
				Date eta = new Date(start + estimatedRunTime);
				System.out.println("Progress: " + percent);
				// No ETA before the first tile has finished.
				if (percent > 0) System.out.println("ETA: " + eta);
				
				int jNext = j + blockSize - 1;
				if (jNext >= m) jNext = m - 1;
				Vector s1 = new Vector();
				Vector s2 = new Vector();
				for (int k = i; k <= iNext; k++) s1.add(symbols1.get(k));
				for (int k = j; k <= jNext; k++) s2.add(symbols2.get(k));
				RealMatrix block = CalculateCorrelationMatrix(s1,s2);
				System.out.println("Block:\n" + block);
				for (int y = i; y <= iNext; y++)
					for (int x = j; x <= jNext; x++)
						result.Set(y,x,block.Get(y - i,x - j));
			}
		}
		
		return result;
	}

	/**
	 * Builds one Tcl script for the whole symbols1 by symbols2 grid and sends it in a single
	 * ExecuteQuery call. The reply text, one matrix row per line, is parsed by RealMatrix's String
	 * constructor. Each list element must be a String, or the cast throws ClassCastException.
	 */
	public RealMatrix CalculateCovarianceMatrix(Vector symbols1, Vector symbols2)
	{
		StringBuffer result = new StringBuffer();
		String tcl = new String();
		tcl += "set symbols1 {";
		for (int i = 0; i < symbols1.size(); i++)
		{
			tcl += tclQuote((String) symbols1.get(i)) + " ";
		}
		tcl += "}\n";
		tcl += "set symbols2 {";
		for (int i = 0; i < symbols2.size(); i++)
		{
			tcl += tclQuote((String) symbols2.get(i)) + " ";
		}
		tcl += "}\n";
		// Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and +1. The fields
		// are read in the JVM's default time zone and handed to Tcl clock scan as Y-M-D H:M:S
		// text.
		tcl += "set startTime [clock scan \"" + 
			(startTime.getYear() + 1900) + "-" + 
			(startTime.getMonth() + 1) + "-" + 
			startTime.getDate() + " " + 
			startTime.getHours() + ":" +
			startTime.getMinutes() + ":" +
			startTime.getSeconds() + 
			"\"]\n";
		tcl += "set endTime [clock scan \"" + 
			(endTime.getYear() + 1900) + "-" + 
			(endTime.getMonth() + 1) + "-" + 
			endTime.getDate() + " " + 
			endTime.getHours() + ":" +
			endTime.getMinutes() + ":" +
			endTime.getSeconds() + 
			"\"]\n";
		tcl += "set barWidth " + barWidth + "\n";
		tcl += "set symbolPointers1 {}\n";
		tcl += "set n [llength $symbols1]\n";
		tcl += "set symbolPointers2 {}\n";
		tcl += "set m [llength $symbols2]\n";

		// Each symbol is resolved once to a pointer with tb_getsymbol /create. The second element
		// of its tb_barstat_moments result is kept at the same index, so the pair loop can look it
		// up by i or j.
		tcl += "for {set i 0} {$i < $n} {incr i} {\n";
		tcl += "    lappend symbolPointers1 [tb_getsymbol [lindex $symbols1 $i] /create]\n";
		tcl += "    set volatility [lindex [tb_barstat_moments [lindex $symbolPointers1 $i] $barWidth $startTime $endTime 999999999 0] 1]\n";
		tcl += "    lappend volatility1 $volatility\n";
		tcl += "}\n";
		tcl += "for {set i 0} {$i < $m} {incr i} {\n";
		tcl += "    lappend symbolPointers2 [tb_getsymbol [lindex $symbols2 $i] /create]\n";
		tcl += "    set volatility [lindex [tb_barstat_moments [lindex $symbolPointers2 $i] $barWidth $startTime $endTime 999999999 0] 1]\n";
		tcl += "    lappend volatility2 $volatility\n";
		tcl += "}\n";
		tcl += "set matrix {}\n";
		tcl += "for {set i 0} {$i < $n} {incr i} {\n";
		tcl += "    set row {}\n";
		tcl += "    for {set j 0} {$j < $m} {incr j} {\n";
		tcl += "        set correlation [tb_barstat_correl [lindex $symbolPointers1 $i] [lindex $symbolPointers2 $j] $barWidth $startTime $endTime 999999999 0]\n";
		// Covariance is rebuilt as correlation times both volatilities; for example 0.5 × 0.2 ×
		// 0.3 = 0.03.
		tcl += "        set covariance [expr $correlation * [lindex $volatility1 $i] * [lindex $volatility2 $j]]\n";
		tcl += "        lappend row $covariance\n";
		tcl += "    }\n";
		tcl += "    lappend matrix $row\n";
		tcl += "}\n";
		// The Java \n sits inside Tcl double quotes, so rows are joined with a real newline
		// character. Each row stays a space-separated Tcl list.
		tcl += "return [join $matrix \"\n\"]\n";
		vhayu.ExecuteQuery(tcl,result);
		return new RealMatrix(result.toString());
	}
	
	/**
	 * Has the same script shape as the covariance builder but without the moments calls, so each
	 * cell is the tb_barstat_correl value as returned.
	 */
	public RealMatrix CalculateCorrelationMatrix(Vector symbols1, Vector symbols2)
	{
		StringBuffer result = new StringBuffer();
		String tcl = new String();
		tcl += "set symbols1 {";
		for (int i = 0; i < symbols1.size(); i++)
		{
			tcl += tclQuote((String) symbols1.get(i)) + " ";
		}
		tcl += "}\n";
		tcl += "set symbols2 {";
		for (int i = 0; i < symbols2.size(); i++)
		{
			tcl += tclQuote((String) symbols2.get(i)) + " ";
		}
		tcl += "}\n";
		tcl += "set startTime [clock scan \"" + 
			(startTime.getYear() + 1900) + "-" + 
			(startTime.getMonth() + 1) + "-" + 
			startTime.getDate() + " " + 
			startTime.getHours() + ":" +
			startTime.getMinutes() + ":" +
			startTime.getSeconds() + 
			"\"]\n";
		tcl += "set endTime [clock scan \"" + 
			(endTime.getYear() + 1900) + "-" + 
			(endTime.getMonth() + 1) + "-" + 
			endTime.getDate() + " " + 
			endTime.getHours() + ":" +
			endTime.getMinutes() + ":" +
			endTime.getSeconds() + 
			"\"]\n";
		tcl += "set barWidth " + barWidth + "\n";
		tcl += "set symbolPointers1 {}\n";
		tcl += "set n [llength $symbols1]\n";
		tcl += "set symbolPointers2 {}\n";
		tcl += "set m [llength $symbols2]\n";

		tcl += "for {set i 0} {$i < $n} {incr i} {\n";
		tcl += "    lappend symbolPointers1 [tb_getsymbol [lindex $symbols1 $i] /create]\n";
		tcl += "}\n";
		tcl += "for {set i 0} {$i < $m} {incr i} {\n";
		tcl += "    lappend symbolPointers2 [tb_getsymbol [lindex $symbols2 $i] /create]\n";
		tcl += "}\n";
		tcl += "set matrix {}\n";
		tcl += "for {set i 0} {$i < $n} {incr i} {\n";
		tcl += "    set row {}\n";
		tcl += "    for {set j 0} {$j < $m} {incr j} {\n";
		tcl += "        set correlation [tb_barstat_correl [lindex $symbolPointers1 $i] [lindex $symbolPointers2 $j] $barWidth $startTime $endTime 999999999 0]\n";
		tcl += "        lappend row $correlation\n";
		tcl += "    }\n";
		tcl += "    lappend matrix $row\n";
		tcl += "}\n";
		tcl += "return [join $matrix \"\n\"]\n";
		vhayu.ExecuteQuery(tcl,result);
		return new RealMatrix(result.toString());
	}

	/**
	 * Backslash-escapes whitespace and Tcl metacharacters so each symbol stays one list element or
	 * one command word and cannot trigger substitution; "BRK A" becomes "BRK\ A". A null value
	 * becomes the text null through String.valueOf.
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
