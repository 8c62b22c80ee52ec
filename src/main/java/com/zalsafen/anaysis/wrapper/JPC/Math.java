/*
 * Computes the Pearson correlation of two equal-length vectors in one pass, summing products,
 * values and squares, then applying the 1/n shortcut formula.
 */
package com.zalsafen.anaysis.wrapper.JPC;

public class Math {

	public static double PearsonCoefficient( RealVector a, RealVector b ) throws Exception {
		double ab = 0.0, a1 = 0.0, a2 = 0.0, a1a1 = 0.0, a2a2 = 0.0;
		double nInv;

		if ( a.Size() != b.Size() )
			throw new Exception ("ERROR: a[" + a.Size() + "] and b[" + b.Size() + "] have differing sizes in correlationSimilarity");

		// Empty vectors count as zero vectors, so this returns before nInv divides by a size of
		// zero.
		if ( a.IsZeroVector() || b.IsZeroVector() )
			return 1.0;

		for( int i = 0; i < a.Size(); i++ ) {
			ab += a.Get(i) * b.Get(i);
			a1 += a.Get(i);
			a2 += b.Get(i);
			a1a1 += a.Get(i) * a.Get(i);
			a2a2 += b.Get(i) * b.Get(i);
		}
		nInv = 1.0/ a.Size();
		double numer = ab - nInv * a1 * a2;
		double denom = java.lang.Math.sqrt( a1a1 - nInv * a1 * a1 ) * java.lang.Math.sqrt( a2a2 - nInv * a2 * a2 );
		double r;
		// A constant vector such as (2,2) gives 8 - 16/2 = 0 here, so the result is 1.0.
		if ( denom == 0.0 )
			r = 1.0;
		else
			r = numer / denom;

		return r;

	}

}
