package com.zalsafen.anaysis.core;

/**
 * A class containing trading schedule, totalCost per share, permanent cost per share, standard deviation 
 * per share, and Execution Horizon 
 *
 */
public class TradingSchedule
{
  public double tradingSchedules[];
  public double totalCost;
  public double permCost;
  public double execRisk;
  public double executionHorizons;

  /**
   * Empty schedule with a null array and all figures zero.
   */
  public TradingSchedule()
  {
   tradingSchedules = null;
   totalCost = 0d;
   permCost = 0d;
   execRisk = 0d;
   executionHorizons = 0d;    
  }

  public TradingSchedule( double[] schedule, double tc, double pc, double er, double eh)
  {
   // Copies element by element, so later changes to the caller's array do not reach this schedule.
   tradingSchedules = new double[schedule.length];
   for(int i=0; i<schedule.length; i++)
     tradingSchedules[i] = schedule[i];
   totalCost = tc;
   permCost = pc;
   execRisk = er;
   executionHorizons = eh;
  }
}
