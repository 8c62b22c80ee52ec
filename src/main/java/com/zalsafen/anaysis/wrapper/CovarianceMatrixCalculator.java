/*
 * Contract for turning a vector of symbols into one covariance matrix.
 */
package com.zalsafen.anaysis.wrapper;

import com.zalsafen.anaysis.wrapper.JPC.RealMatrix;

import java.util.Vector;

public interface CovarianceMatrixCalculator
{
	public RealMatrix CalculateCovarianceMatrix(Vector symbols);
}
