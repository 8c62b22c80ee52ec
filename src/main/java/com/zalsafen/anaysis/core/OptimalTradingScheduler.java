package com.zalsafen.anaysis.core;

/**
 * a Utility class that computes optimal trading schedue using Hamilton-Jacobi-Bellman Equation aka Bertsimas & Lo.
 * 
 * @see TradingCostEstimator
 * 
 */
public class OptimalTradingScheduler
{
  /**
   *  A bunch of constants
   */
  private final int NUM_GRIDS   = 201;
  private final int THIRTY_MIN  = 30;
  private final int SIXTY_MIN   = 60;
  private final int NINETY_MIN  = 90;
  private final double GAMMA    = 0.314d;
  private final double DELTA    = 0.25d;
  private final double ETA      = 0.142d;
  private final double BETA    = 0.6d;
  /**
   * Beta and Eta subtract this from startTime, so startTime must be in seconds since midnight
   * (34200 = 9.5 * 3600).
   */
  private final int open930     = 34200;  // 09:30:00 in seconds
  
  private static OptimalTradingScheduler _instance = null;
  
  
  /**
   * TSX normalized intraday volume profile in 15 minute buckets
   * 
   */
  private final double[] TSXVolWeights =
  {
    7.42d, 5.69d, 5.34d, 4.64d, 4.76d, 4.16d, 3.89d, 3.71d, 3.6d, 3.3d, // 09:30 - 12:00
    3.03d, 2.76d, 2.78d, 2.6d, 2.64d, 2.72d, 2.83d, 2.76d, 3.2d, 3.0d, // 12:00 - 14:30
    3.03d, 3.31d, 3.52d, 3.97d, 4.61d, 6.72d
  }; // 14:30 - 16:00
  
  /**
   * All fields are final constants, so one shared instance serves every caller.
   */
  public static OptimalTradingScheduler instance()
  {
    if( _instance == null)
      _instance = new OptimalTradingScheduler();
    
    return _instance;
  }

  /**
   * It is used as singleton. Don't allow any one to create this instance.
   */
  private OptimalTradingScheduler()
  { 
  }
  
  /**
   * Compute beta (market depth) at time t.
   *  Approximate V(t)/Vbar function using the step function described in
   *  intraday quote volume plots.
   * 
   * @param startTime in seconds
   * @param t in days
   * @return
   */
  private double Beta( final long startTime, final double t)
  {
    // seconds past 09:30:00, bucketed into 15 minute intervals
    long past930InSec = (long) ( startTime + t * 24 * 3600) - open930;
    // Example: startTime 36000 (10:00) and t = 0 give 1800 seconds past the open, so bucket 2.
    int idx = (int) (past930InSec / (15 * 60));
    
    // The weight table has 26 entries (indices 0..25). Times before the open, in the first bucket,
    // or at/after 16:00 all use bucket 0, which keeps the index in range.
    if( idx <= 0 || idx >= TSXVolWeights.length )
      idx = 0;
    
    // All weights are positive and none exceed bucket 0, so the factor stays in [1, 1.25).
    // Example: bucket 10 (3.03) gives 0.6 * (1 + 4.39/29.68), about 0.689.
    return  BETA * (1.0d + ( this.TSXVolWeights[0] - this.TSXVolWeights[ idx ]) / 
        (4.0d * this.TSXVolWeights[ 0 ]));
  }
  
  /**
   * Compute Eta (temporary market impact) at time t
   *  Approximate V(t)/Vbar function using the step function described in
   *  intraday quote volume plots.
   * 
   * @param startTime in seconds
   * @param t in days
   * @return
   */
  private double Eta( final long startTime, final double t)
  {
    long past930InSec = (long) ( startTime + t * 24 * 3600) - open930;
    int idx = (int) (past930InSec / (15 * 60));
    
    if( idx <= 0 || idx >= TSXVolWeights.length )
      idx = 0;
    
    // Uses the same bucket and factor as Beta, so both rise together in quieter buckets.
    return ETA * (1.0d + ( this.TSXVolWeights[0] - this.TSXVolWeights[ idx ]) / 
        (4.0d * this.TSXVolWeights[ 0 ]));
  }

  /**
   * Right side of the ordinary differential equation that Bertsimas & Lo derived as the solution 
   * of HJB equation.
   * 
   * @param x current (remaining) outstanding shares
   * @param startTime in seconds
   * @param t  in days
   * @param lambda risk aversion
   * @param sigma volatility
   * @param landingSpeed trading speed at the end of the horizon
   * @return
   */
  protected double rhsOfODE( final double x, final long startTime, final double t, 
      final double lambda,final double sigma, final double landingSpeed)
  {
    // Simplifies to lambda * sigma * x^2 / (beta * eta). With x = 0 it is zero.
    double temp = (lambda * sigma * sigma * x * x)/ 
      ((Beta( startTime, t ) * Eta( startTime, t )* sigma ));
    
    temp += StrictMath.pow( landingSpeed, (Beta( startTime, t )+ 1)); 
      
    // For temp >= 0 the result is <= 0, so remaining shares only fall. At x = 0 it reduces to
    // -landingSpeed.
    return -1.0d * StrictMath.pow( temp, 1.0d/(Beta( startTime, t ) + 1));
  }

  /**
   * Solves the ordinary differential equation backwards from the end of trading with a central 
   * difference scheme for expected shares in between intervals.
   * 
   * @param startTime in seconds
   * @param endTime in seconds
   * @param lambda risk aversion
   * @param sigma volatility
   * @param landingSpeed
   * @param sharesOutStanding
   * @return estimate of initial order
   */
  protected double reverseShooter( final long startTime,final long endTime, final double lambda, 
      final double sigma, final double landingSpeed, double[] sharesOutStanding)
  {
    // Example: 09:30 to 16:00 is 23400 s, about 0.271 days, split into numOfGrids - 1 steps.
    double timeToExpiry = 1.0d * (endTime - startTime)/ 86400d;
    int numOfGrids = sharesOutStanding.length;
    double meshSize = timeToExpiry / ( numOfGrids-1);
        
    if( numOfGrids < 3 )
      return ( 0d );
    else
    {
      // Terminal condition: nothing is left at the end of the horizon.
      sharesOutStanding[ numOfGrids - 1] = 0d;
      // With x = 0 the right side is -landingSpeed, so this point is meshSize * landingSpeed.
      sharesOutStanding[numOfGrids - 2] = -1.0d * (meshSize) 
        * rhsOfODE( 0.0d, startTime, timeToExpiry, lambda, sigma, landingSpeed );
      for ( int i = numOfGrids - 3; i > 0; i-- )
      {
        // Leapfrog step backwards: x(i) = x(i+2) - 2h * f(x(i+1), t(i+1)).
        sharesOutStanding[ i ] = sharesOutStanding[ i+2 ] - 2.0d * meshSize 
          * rhsOfODE( sharesOutStanding[ i+1 ], startTime, (i+1) * meshSize, lambda, sigma, landingSpeed );
      }
    }
    // Index 0 has no point before it, so a one-sided step from point 1 is used instead.
    double target = sharesOutStanding[ 1 ] - meshSize 
      * rhsOfODE( sharesOutStanding[ 1 ], startTime, meshSize, lambda, sigma, landingSpeed );
    
    sharesOutStanding[ 0 ] = target;
    
    return (target);
    
  }

  /**
   * Using bisection method to solve for x(0) at start of trading given a initial order. We seek
   * initialOrder that is within tol from x(0). 
   * 
   * @param initialOrder
   * @param startTime in seconds
   * @param endTime in seconds
   * @param lambda risk aversion
   * @param sigma volatility
   * @param tol max distance to initialOrder 
   * @param numOfTrades
   * @return
   */
  protected double[] apODESolver( final double initialOrder, final long startTime,final long endTime,
      final double lambda, final double sigma, final double tol, final int numOfTrades )
  {
    double[] temp = null;
    double timeToExpiry = 1.0d * ( endTime - startTime) / 86400d;
    // Reduces to sqrt(|lambda| * sigma / eta). It only scales the first upper guess.
    double preemptiveEstimate = StrictMath.sqrt(Math.abs(lambda) * sigma * 
        sigma/ Eta( startTime, timeToExpiry ) / sigma);
    
    // The floor of 1 keeps a small estimate from inflating the upper guess.
    if( preemptiveEstimate < 1d ) 
      preemptiveEstimate = 1d;
    
    double initialGuess1 = 0.0d;
    double initialGuess2 = 0.2d * initialOrder / (timeToExpiry * preemptiveEstimate);
    
    temp = new double[ NUM_GRIDS];
    // A landing speed of 0 is the lower end of the bracket.
    double tmpTarget1 = reverseShooter( startTime, endTime, lambda, sigma, initialGuess1, temp );
    
    int numOfRaise = 10;
    int numOfTries = 0;
    double tmpTarget2=reverseShooter( startTime, endTime, lambda, sigma, initialGuess2, temp );
    // Widen the upper guess by 2.5x at most 10 times (about 9537x overall) until the two targets
    // straddle initialOrder.
    while( numOfTries < numOfRaise && !((tmpTarget1-initialOrder) * (tmpTarget2 - initialOrder)<=0d)){
      initialGuess2 *= 2.5d;
      tmpTarget2 = reverseShooter( startTime, endTime, lambda, sigma, initialGuess2, temp );
      numOfTries++;
    }
    if( (tmpTarget1 - initialOrder) * (tmpTarget2 - initialOrder) > 0)
    {
      System.out.println("Unable to shoot target! upper guess" + 
          initialGuess2 + " reachedTarget == " + tmpTarget2 );
      return null;
    }

    int numOfIters = 0;
    double target = 0d;
    double guess = 0d;
    // target starts at 0, so if initialOrder is within tol of 0 the loop is skipped and guess
    // stays 0.
    while(Math.abs( target - initialOrder) > tol)
    {
        //bisect ordersizeGuess
      guess = (initialGuess1 + initialGuess2)/2.0d;
      target = reverseShooter( startTime, endTime, lambda, sigma, guess, temp );
      
      // Keep whichever half still straddles initialOrder.
      if ( (target - initialOrder)*(tmpTarget1 - initialOrder) < 0 )
      {
        tmpTarget2 = target;
        initialGuess2 = guess;
      }
      else
      {
        tmpTarget1 = target;
        initialGuess1 = guess;
      }

      // Gives up with null after about 800 halvings.
      if( numOfIters >800)
        return null;
      
      numOfIters++;
    }

    // numOfTrades must be 1..201; 0 throws ArithmeticException. Example: 26 trades gives multiple
    // 7, a 183-point grid, and 27 sampled values.
    int multiple = NUM_GRIDS/numOfTrades;
    double[] tmp = new double[multiple*numOfTrades + 1];
    reverseShooter( startTime, endTime, lambda, sigma, guess, tmp );
    double[] solution = new double[numOfTrades+1];
    for(int i=0; i<=numOfTrades; i++)
      solution[i] = tmp[multiple*i];
    // Bisection only gets within tol, so the first entry is set to the exact order.
    solution[0] = initialOrder;
    
    return ( solution );
  }

  private double sinh(double x)
  {
    return ((StrictMath.exp(x) - StrictMath.exp(-1.0d*x))/2.0d);
  }
  
  private double cosh(double x)
  {
    return ((StrictMath.exp(x) + StrictMath.exp(-1.0d*x))/2.0d);
  }
  
  /**
   * Compute optimal trading solution assuming beta and eta not a function of time.
   * @param lambda risk aversion
   * @param sigma volatility
   * @param eta 
   * @param initialOrder
   * @param endTime
   * @param numOfTrades number of pieces to divide initialOrder into
   * @return
   */
  private double[] optimalSharesLinearCase( final double lambda, final double sigma, final double eta, 
      final double initialOrder, final double endTime, final int numOfTrades)
  {
    double[] outStandingShares = new double[ numOfTrades + 1];
    double kappa = Math.sqrt( Math.abs( lambda )* sigma * sigma / eta);
    
    // Solves the second order differential equation with boundary conditions x0,xN = X,0
    outStandingShares[ 0 ] = initialOrder;
    outStandingShares[ numOfTrades ] = 0.0d;
    double tj;
    for ( int i = 1; i < numOfTrades; i++ )
    {
      tj = i * endTime/ numOfTrades;
      if( lambda > 0.0d )
      {
        outStandingShares[ i ] = outStandingShares[ 0 ] * sinh( kappa *( endTime - tj))
          / sinh( kappa * endTime );
      }
      else if( lambda < 0.0d )
      {
        outStandingShares[ i ] = outStandingShares[ 0 ] * 
          StrictMath.sin( kappa *( endTime - tj))/ 
          (StrictMath.sin( kappa * endTime ));
      }
      else
      {
        outStandingShares[ i ] = outStandingShares[ 0 ] * ( endTime - tj)/endTime;
      }      
    }
    
    return outStandingShares;
  }  

  /**
   * Compute optimal trading schedule.
   * 
   * @see TradingSchedule
   * @param initialOrder
   * @param startTime
   * @param endTime
   * @param numOfTrades
   * @param lambda
   * @param sigma
   * @param dailyVolume
   * @param outstandinginMM
   * @return
   */
  public TradingSchedule generateOptimalSchedule( final double initialOrder, final long startTime,
      final long endTime, final int numOfTrades, final double lambda, final double sigma,
      final long dailyVolume, final double outstandinginMM)
  {
    double[] sol =null;
    double timeToExpiry = 1.0d*(endTime - startTime)/86400d;
    
    double tol = 0.005d;
    sol = apODESolver( initialOrder, startTime, endTime, lambda, sigma, tol, numOfTrades );
    
    // Null when the solver cannot bracket or converge.
    if( sol == null) return null;
    
    // Rounding to board lot for each trade
    roundLotIt( sol );

    double tau = timeToExpiry /numOfTrades;
    double variance=0.0d;
    double mean=0.0d;
    int i=0;
    
    // Starting at -x0^2 leaves the sum over x1..x(N-1) only.
    variance = -sol[0]*sol[0];
    for( i=0; i<sol.length-1; i++)
    {
        // End of interval i+1, in days from startTime.
        double time = (i+1) * tau;
        // (xj - xj+1)/tau)^(beta+1) * (V)^(-beta)
        mean+= StrictMath.pow((sol[i] - sol[i+1])/tau, Beta( startTime, time ) + 1)/
          StrictMath.pow( dailyVolume, Beta(startTime, time) );
        variance += sol[ i ] * sol[ i ];
    }
    
    double permCost = impactCost (sol, initialOrder, timeToExpiry, numOfTrades, sigma, dailyVolume, outstandinginMM);
    
    // Half the permanent cost plus the temporary cost, both per share.
    double totalCost = permCost/2d + mean * tau * sigma * Eta( startTime,timeToExpiry) / initialOrder;
    double stddev = StrictMath.sqrt( variance * sigma * sigma * tau/ (initialOrder * initialOrder));
    // Horizon converted from days to minutes (x 1440).
    double executionHorizons = execHorizon ( sol, initialOrder, timeToExpiry*24*60);
    
    return ( new TradingSchedule( sol, totalCost, permCost, stddev, executionHorizons));
  }
  
  /**
   *  Compute permanent cost per share at the end of the horizon
   * 
   * @param shrs 
   *          share intervals
   * @param initialOrder
   *          initial unexecuted shares
   * @param maturity
   *          trading horizon
   * @param numOfTrades
   *          # of pieces an order is divided into
   * @param sigma
   *          volatility
   * @param dailyVolume
   *          trading shares in # of shares
   * @param outstandinginMM
   *          outstanding shares
   * @return
   */
  public double impactCost (final double[] shrs, final double initialOrder, final double maturity, 
      final double numOfTrades, final double sigma,  final long dailyVolume, final double outstandinginMM)
  {
    // Millions to shares, truncated to whole shares before taking the ratio.
    long totalOShares = (long)(1000000.0d*outstandinginMM);
    // sigma * GAMMA * (X/V) * (shares/V)^DELTA. It depends only on order size, volume, outstanding
    // shares and sigma.
    double permCost = sigma * GAMMA * (initialOrder/dailyVolume)
                        * StrictMath.pow((1.0d*totalOShares/dailyVolume),DELTA);
    return permCost;
  }

  /**
   * Time needed to execute the order, estimated from the trading schedule by interpolating the time
   * at which half of the initial order remains, doubled.
   * 
   * @param shrs
   *       optimal trading schedule 
   * @param initialOrder
   *       initial unexecuted shares
   * @param maxTimeinMin
   *       trading horizon in minutes
   * @return
   */
  public static double execHorizon( final double[] shrs, final double initialOrder, final double maxTimeinMin)
  {
    int i=0;
    // Finds the first entry where less than half the order remains. i stops at the last index if
    // none qualifies.
    for( i=0; i<shrs.length-1; i++)
      if( initialOrder > 2* shrs[i])
        break;
    
    // shrs[0] holds the full order, so for a positive order i >= 1 and i-1 is a valid index. The
    // points split the horizon into shrs.length-1 equal intervals.
    double t1 = (i-1) * maxTimeinMin/(shrs.length-1);
    double t2 = i* maxTimeinMin/(shrs.length-1);
    double y1 = shrs[i-1];
    double y2 = shrs[i];
    // linear interpolation
    double t=(t2-t1)/(y2 - y1); // delta t/delta shrs
    // Inverts y = m*t + b at y = initialOrder/2, where m = (y2-y1)/(t2-t1) and b = (y1*t2 -
    // t1*y2)/(t2-t1).
    t *= ((initialOrder/2.0d) - (y1*t2-t1*y2)/(t2-t1));
    
    return(t * 2d);
  }
  
  /**
   * Rounding number of shares down to a multiple of 100, except for the last entry
   * 
   * @param shrs
   */
  public void roundLotIt( final double[] shrs)
  {
    int lots = 0;
    // The last entry is left as is, and the solver leaves it at 0.
    for(int i=0; i<shrs.length-1; i++){
      // The cast applies before the division, so rounding is toward zero: 1234.7 becomes 1200, and
      // -150 becomes -100.
      lots = (int)shrs[i]/100;
      shrs[i] = 100*lots;
    }
  }
}
