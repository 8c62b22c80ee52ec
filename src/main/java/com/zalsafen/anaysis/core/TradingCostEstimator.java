package com.zalsafen.anaysis.core;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * A class used to provide the users with their break-even cost estimator given their trade parameters: Amount of Shares and
 * acceptable trading risk
 * 
 * @see OptimalTradingScheduler
 */
public class TradingCostEstimator
{
  /**
   * Maps symbol to EquityInfo. It is filled from equityFile on first use.
   */
  private HashMap equityInfos = null;
  final private String equityFile = System.getProperty("equityFile", "/bns/eqdevelop/staticData/equityInfo.data");
  
  class EquityInfo{
    public double sigma;
    public long dailyVolume;
    public double outStandingShs;
    public EquityInfo( double s, long adv, double os)
    {
      sigma = s;
      dailyVolume = adv;
      outStandingShs = os;
    }
  }
  
  /**
   * Version of main used for debugging
   * @param args
   */
  public static void main(String[] args)
  {
    new TradingCostEstimator( args );
  }
  
  /**
   * Class Constructor
   * @param args
   */
  public TradingCostEstimator(String[] args)
  {
    equityInfos = new HashMap();
    equityInfos.clear();
    
    // Arguments in order: symbol, start HHMM, end HHMM, risk level, share count. Fewer than five
    // throws.
    String symbol = args[0];
    long startTime = Long.parseLong(args[1]);
    long endTime = Long.parseLong(args[2]);
    int riskLevel = Integer.parseInt(args[3]);
    int totalShrs = Integer.parseInt(args[4]);
    
    estimateCost( symbol, startTime, endTime, riskLevel, totalShrs);
  }
  
  /**
   * Estimates break-even cost for traders having different trading risk tolerance and share amount.
   * 
   * @param symbol
   * @param startTime
   *          HHMM
   * @param endTime
   *          HHMM
   * @param risk 
   *          risk level
   * @param totalShrs
   *          # of shares
   */
  protected void estimateCost( String symbol, long startTime, long endTime, int risk, int totalShrs)
  {
    // Loaded only while the map is empty, so an empty file is re-read on every call.
    if( equityInfos.size() < 1 )
      populateEquityInfos();
    
    // An unknown symbol, or an equity file that could not be read, gives null here.
    EquityInfo einfo = (EquityInfo)equityInfos.get( symbol );
    if( einfo == null )
      throw new IllegalArgumentException("No equity data for " + symbol + " in " + equityFile);
    
    long dailyVolume = einfo.dailyVolume;
    double outStandingShs = einfo.outStandingShs;
    double sigma = einfo.sigma;
    double lastPrice = 100d;
    
    // Appending 00 seconds turns HHMM into HHMMSS. Example: 1030 becomes 103000, which is 37800 s.
    long start = convertTimeToSeconds( startTime * 100 );
    long end = convertTimeToSeconds( endTime * 100 );
    // 390 minutes is 09:30 to 16:00. It is used whenever end is not after start.
    int lag = 390; 
    if( end > start)
     lag = (int) ((end - start)/60);
    
    // Heuristic scaling by the trading horizon in minutes relative to a full 390 minute day
    double timeScale = (390d/lag) * (390d/lag);
    // Share amount scaling: lambda grows as the number of shares decreases
    double volumeScale = 100d;
    // Orders of 10 shares or fewer keep volumeScale 100. Example: risk 5, volume 1,000,000 and
    // 10,000 shares give 10.
    if( totalShrs > 10 )
      volumeScale =0.02* risk * dailyVolume / (totalShrs);
    
    double scale = timeScale * volumeScale;

    double lambda;
    // Risk weight is 0.10 below level 5, 0.15 at 5 and 0.25 above, each divided by 10.
    if( risk < 5 )
      lambda = scale * risk * 0.10/10.0d;
    else if( risk == 5 )
      lambda = scale * risk * 0.15/10.0d;
    else
      lambda = scale * risk * 0.25/10.0d;
      
    // Annual percent volatility to a daily price move at price 100 over 250 days. Example: 25
    // gives about 1.58.
    sigma = 0.01d * sigma * lastPrice / (StrictMath.sqrt(250d));
    
    System.out.println("== lambda == " + lambda + " == sigma == " + sigma + " == scale == " + scale);
    // 26 trades match the 26 fifteen-minute buckets. The result is null when the solver fails.
    TradingSchedule ts = OptimalTradingScheduler.instance().generateOptimalSchedule( totalShrs, 
        start, end, 26, lambda, sigma, dailyVolume, outStandingShs );
    if( ts == null )
      throw new IllegalStateException("No trading schedule for " + symbol + ": the solver failed");
 
    System.out.print("Trading Schedule: ");
    for (int i = 0; i < ts.tradingSchedules.length; i++)
      System.out.print(ts.tradingSchedules[i] + ":");
    
    System.out.println(" ");
    System.out.println(" ");
    System.out.println("Total Cost per share: " + ts.totalCost);
    System.out.println("Perm Cost per share: " + ts.permCost);
    System.out.println("Std per share: " + ts.execRisk);
    System.out.println("Execution Horizon (min): " + ts.executionHorizons);
  }
  
  /**
   * Convert HHMMSS format to seconds since midnight.
   * @param hhmmss
   * @return
   */
  private long convertTimeToSeconds(long hhmmss)
  {
    // Example: 103000 splits into 0 s, 30 min and 10 h, which is 37800 s.
    int secs = ((int) hhmmss) % 100;
    int mins = ((int) (hhmmss % 10000)) / 100;
    int hrs = (int)(hhmmss/10000);
      
    return ( secs + mins * 60 + hrs * 3600 );
  }
  
  /**
   * Load EquityInfos from a file.
   *
   */
  private void populateEquityInfos()
  {
    try( BufferedReader reader = new BufferedReader( new FileReader(equityFile) ) )
    {
      if( reader == null )
        System.out.println(" Unable to open file " + equityFile);

      String line;
      while((line = reader.readLine()) != null)
      {
        // Skips the header row.
        if( line.startsWith("SYM ShrsOut"))
          continue;
       
        // Single-space columns: symbol, outstanding shares, sigma, daily volume.
        String [] token = line.split(" ");
        equityInfos.put( token[0], new EquityInfo( Double.parseDouble(token[2]), 
          Long.parseLong(token[3]), Double.parseDouble(token[1]) ));
      }
    }
    catch( IOException e)
    {
      e.printStackTrace();
    }
  }
}
