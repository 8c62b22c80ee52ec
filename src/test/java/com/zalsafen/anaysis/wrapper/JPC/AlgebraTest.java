/*
 * Checks the matrix and vector helpers: parsing text into a matrix, multiplication and its size
 * check, transpose, and the Pearson coefficient. vector builds a RealVector by appending the
 * values in order.
 */
package com.zalsafen.anaysis.wrapper.JPC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class AlgebraTest
{
	private static RealVector vector(double... values)
	{
		RealVector v = new RealVector();
		for (double value : values)
			v.Append(value);
		return v;
	}

	@Test
	void multiplyChecksSizesAndComputesTheProduct() throws Exception
	{
		RealMatrix a = new RealMatrix("1 2 3\n4 5 6");
		RealMatrix b = new RealMatrix("7 8\n9 10\n11 12");
		// First entry: 1·7 + 2·9 + 3·11 = 58; toString puts tabs between columns and a newline
		// after each row. A 2×3 times a 2×3 has 3 columns against 2 rows, so it throws.
		assertEquals("58.0\t64.0\n139.0\t154.0\n", a.Multiply(b).toString());
		assertThrows(Exception.class, () -> a.Multiply(a));
	}

	@Test
	void transposeSwapsRowsAndColumns()
	{
		RealMatrix t = new RealMatrix("1 2 3\n4 5 6").Transpose();
		assertEquals(3, t.NumRows());
		assertEquals(2, t.NumColumns());
		// Get takes row then column, from 0: t(2,1) is the original (1,2), which is 6.
		assertEquals(6.0, t.Get(2, 1));
		assertEquals(2.0, t.Get(1, 0));
	}

	@Test
	void parseAcceptsMixedSeparators()
	{
		// Commas, spaces, bars and tabs all separate numbers, and exponent notation is read.
		RealMatrix m = new RealMatrix("1,2 3\n4|5\t-6e-1");
		assertEquals("1.0\t2.0\t3.0\n4.0\t5.0\t-0.6\n", m.toString());
	}

	@Test
	void pearsonCoefficientChecksSizes() throws Exception
	{
		// Math here is the package's class, which is why the square root below names
		// java.lang.Math in full.
		assertEquals(-1.0, Math.PearsonCoefficient(vector(1, 2, 3), vector(6, 4, 2)), 1e-12);
		// Means 2.5 and 2; the summed deviation products are 1.5 − 0.5 − 0.5 + 1.5 = 2, with
		// squares 5 and 4, giving 2/√20.
		assertEquals(2 / java.lang.Math.sqrt(20), Math.PearsonCoefficient(vector(1, 2, 3, 4), vector(1, 3, 1, 3)), 1e-12);
		assertThrows(Exception.class, () -> Math.PearsonCoefficient(vector(1, 2), vector(1, 2, 3)));
	}
}
