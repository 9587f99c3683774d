package com.zalsalin.indoors.fingerprints;

import android.util.LruCache;
import android.util.SparseIntArray;

import com.zalsalin.indoors.candidates.CandidateBuffer;
import com.zalsalin.indoors.candidates.GeoPoint;
import com.zalsalin.indoors.candidates.GeoUtils;
import com.zalsalin.indoors.candidates.PositioningConfig;
import com.zalsalin.indoors.filters.Filter;
import com.zalsalin.indoors.filters.GeoFilter;
import com.zalsalin.indoors.fingerprints.GridPosition.GridSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class RadioMap {
  private final static String logTag = "nvz_indoors/" + RadioMap.class.getSimpleName();

  //  Externally-relevant data
  private volatile PositioningConfig config;
  private Map<String, Integer> apIndexByMac;
  private Map<String, Integer> apIndexView;
  private int apCount;
  
  // Projection and grid systems
  private GeoProjection projection;
  private GridSpec baseGrid;
  private GridSpec macroGrid;
  private int[] trainedMacroCells;
  private int[] trainedCells;
  private int[][] macroToCells;

  // RSS data
  private CellStats[][] apCellStats;
  private HashSet<Integer>[] macroCellAps;
  private volatile double variance;
  private volatile double searchRadius;

  // Caches
  private LruCache<String, Short> rssCache;
  private double[] distanceCache;

  // Valid/computed cells bit flags
  private byte[] validBits;
  private byte[] computedBits;

  // Filters
  private ArrayList<GeoFilter> filters;
  private boolean hasInclude;

  /**
   * score stays NaN until computeLikelihood fills it.
   */
  public static class LikelihoodResult {
    public double score = Double.NaN;
    public int count = 0;
  }
  
  /**
   * Statistics for one AP in one macro cell. The arrays are parallel, one slot per trained base
   * cell, and avgRss and stdRss summarise the per-cell averages.
   */
  private static class CellStats {
    public volatile byte avgRss;   //  Avg global RSS
    public volatile byte stdRss;   //  Std global RSS, in tenths
    public final int cellCount;
    public final int[] cellIds;
    public final short[] rssCounts;
    public final byte[] rssAvgs;

    private CellStats(int cellCount) {
      this.cellCount = cellCount;
      this.cellIds = new int[cellCount];
      this.rssCounts = new short[cellCount];
      this.rssAvgs = new byte[cellCount];
    }

    @Override
    public String toString() {
      return String.format("%d cells", this.cellCount);
    }
  }

  /**
   * Builds the radio map from raw samples and filters.
   * 
   * @param samples
   * @param filters
   * @param config
   */
  public RadioMap(JSONArray samples, JSONArray filters, PositioningConfig config) {
    //  Update positioning config and derivative values.
    this.config = config;
    // With variance 2σ², exp(-d²/variance) is the usual Gaussian exp(-d²/(2σ²)).
    this.variance = 2.0 * config.fingerprintSmootherRadius * config.fingerprintSmootherRadius;
    // The search radius is the distance at which the Gaussian weight exp(-d²/variance) drops to
    // 0.05. For fingerprintSmootherRadius 2, variance is 8 and the radius is sqrt(8 × 3.0) ≈ 4.9
    // base cells.
    this.searchRadius = Math.sqrt(-variance * Math.log(.05));

    //  Initialize a few caches and useful values.
    this.rssCache = new LruCache<String, Short>(5000);
    // 400 slots at 0.1 dB cover deltas from 0 up to 40 dB, the cutoff used in cachedProbability.
    this.distanceCache = new double[400];
    for (int i = 0; i < distanceCache.length; i++) {
      distanceCache[i] = Double.NaN;
    }

    //  Parsing the samples also sets up the projection and the base and macro grids,
    //  which are needed to build the indices.
    List<Sample> parsedSamples = parseSamples(samples);

    //  Build the cell index
    buildCellIndex(parsedSamples);

    //  Accumulate the RSS ranges and per-cell RSS data of every AP.
    HashMap<String, Double> resolvedMinRss = new HashMap<String, Double>();
    HashMap<String, Double> resolvedMaxRss = new HashMap<String, Double>();
    HashMap<String, SparseIntArray> resolvedCellCounts = new HashMap<String, SparseIntArray>();
    HashMap<String, SparseIntArray> resolvedCellRssTotals = new HashMap<String, SparseIntArray>();
    accumulateSamples(parsedSamples, resolvedMinRss, resolvedMaxRss, resolvedCellCounts,
        resolvedCellRssTotals);

    //  Do preliminary filtering of APs, and finalize the AP indices.
    buildApIndex(resolvedMinRss, resolvedMaxRss);

    //  Build the data structures for fast RSS distributions.
    buildCellStats(resolvedCellCounts, resolvedCellRssTotals);

    //  Finalize filters.
    parseFilters(filters);

    //  Initialize computed/valid cells bit flags.
    this.validBits = new byte[1 + (baseGrid.cellCount() / 8)];
    this.computedBits = new byte[1 + (baseGrid.cellCount() / 8)];
  }

  /**
   * Loads a prebuilt radio map from a level bundle.
   * 
   * @param bundle
   * @param config
   */
  public RadioMap(IndoorsBundle.LevelBundle bundle, PositioningConfig config) {
    try {
      
      this.config = config;
      this.variance = 2.0 * config.fingerprintSmootherRadius * config.fingerprintSmootherRadius;
      this.searchRadius = Math.sqrt(-variance * Math.log(.05));
  
      //  Initialize a few caches and useful values.
      this.rssCache = new LruCache<String, Short>(5000);
      this.distanceCache = new double[400];
      for (int i = 0; i < distanceCache.length; i++) {
        distanceCache[i] = Double.NaN;
      }

      initGrids(bundle);
      loadCells(bundle);
      loadApData(bundle);
      loadValidCells(bundle);
    } catch (Exception e) {
      throw new IllegalArgumentException("level bundle cannot be loaded", e);
    }
  }
  
  /**
   * The config and the values derived from it change here. Cached RSS values and probabilities
   * computed earlier are dropped, as they depend on the old settings.
   */
  public void updateConfig(PositioningConfig config) {
    this.config = config;
    this.variance = 2.0 * config.fingerprintSmootherRadius * config.fingerprintSmootherRadius;
    this.searchRadius = Math.sqrt(-variance * Math.log(.05));
    this.rssCache = new LruCache<String, Short>(5000);
    for (int i = 0; i < distanceCache.length; i++) {
      distanceCache[i] = Double.NaN;
    }
  }


  // =============================================================================================
  //  Convenience accessors
  // =============================================================================================
  
  public int trainedCellCount() {
      return this.trainedCells.length;
  }
  
  public GridPosition trainedCellAt(int i) {
      return new GridPosition(baseGrid, this.trainedCells[i]);
  }
  
  public GeoPoint randomCellSample(int mIdx) {
      // Pull a random cell
      int rIdx = (int)(Math.random() * macroToCells[mIdx].length);
      int ind = macroToCells[mIdx][rIdx];
      return this.baseGrid.centerOf(ind);
  }


  // =============================================================================================
  //  Computation and Convenience Methods
  // =============================================================================================
  
  public void computeLikelihood(CandidateBuffer dataset, byte rssOffset, GridPosition cell,
      LikelihoodResult tmpResult, int[] scratchIds) {
      
    //  In the grid-based filter, the observations are shifted by a hint so that
    //  they are consistent with this cell's values.
    double hint;
    if (config.filterType == PositioningConfig.FilterType.GRID_BAYES) {
        //  With autoRssBias, the hint is the average offset between the
        //  expected and observed RSS.
        if (config.autoRssBias) {
          double avg = 0;
          int cnt = 0;
          
          for (int ap = 0; ap < dataset.count; ap++) {
            if (dataset.ids[ap] == -1) {
              continue;
            }
            // The hint is the mean of expected minus observed RSS over the mapped APs that have an
            // expected RSS here. It moves the observations onto this cell's level.
            float expRss = interpolatedRss(dataset.ids[ap], cell.index, scratchIds);
            if (Float.isNaN(expRss)) {
              continue;
            }
            avg += (expRss - dataset.scores[ap]);
            cnt++;
          }
          
          // When no mapped AP has an expected RSS, there is no offset to apply.
          hint = (cnt > 0) ? (avg / cnt) : 0.0;
        }
        else {
          hint = config.gridRssShift;
        }
    }
    //  No floor property usage here
    else {
      hint = rssOffset;
    }

    double score = 1;
    int cnt = 0;

    for (int ap = 0; ap < dataset.count; ap++) {
      //  Skip APs without a map index.
      if (dataset.ids[ap] == -1) {
        continue;
      }
      
      // The hint is truncated toward zero before it shifts the observation, so 2.7 becomes 2 and
      // -2.7 becomes -2.
      double likelihood = rssLikelihood(
          dataset.ids[ap], dataset.scores[ap] + (int) hint, cell.index, scratchIds);

      if (!Double.isNaN(likelihood)) {
        // The score is a product of per-AP likelihoods. APs with no expected value are left out of
        // both the product and the count.
        score *= likelihood;
        cnt++;
      }
    }
    
    // With no usable AP, the score stays 1 and the count is 0, so the score alone does not show
    // that nothing matched.
    tmpResult.score = score;
    tmpResult.count = cnt;
  }

  // =============================================================================================
  //  Map-related methods
  // =============================================================================================

  public int mapApIndices(CandidateBuffer dataset) {
    
      // Do the mapping, counting the known APs.
      int validCnt = 0;
    for (int i = 0; i < dataset.count; i++) {
      // Register the mapping of the passed-in MAC Address
      Integer id = apIndexByMac.get(dataset.names[i]);

      // Untrained APs are marked with -1 and not counted.
      if (id != null) {
          // Known APs get their map index, and the count returned covers only those.
          validCnt++;
          dataset.ids[i] = id;
      }
      else {
          dataset.ids[i] = -1;
      }
    }
    return validCnt;
  }

  public Map<String, Integer> getApIndexView() {
    return apIndexView;
  }

  public float findNearestDistance(GridPosition current, GridPosition outP, int[] scratchIds) {

    // Convert to macro cell
    GridPosition mCur = toMacroCell(current);
    GridPosition mIt = new GridPosition(this.macroGrid);

    // Declare iteration vars
    float closestDist = Float.POSITIVE_INFINITY;

    // Prepare the cells
    GridPosition tmp = new GridPosition(this.baseGrid);
    GridPosition closestPoint = new GridPosition(this.baseGrid, -1);

    // Search the squares
    for (int dist = 0; dist < 3; dist++) {
      int cnt = mCur.collectNeighbors(dist, scratchIds);

      for (int i = 0; i < cnt; i++) {
        if (this.macroToCells[scratchIds[i]] == null || this.macroToCells[scratchIds[i]].length == 0) {
          continue;
        }

        // Check if we are too far out
        mIt.setIndex(scratchIds[i]);
        float d = gridDistance(current, mIt);
        // This compares against config.searchRadius, not the derived searchRadius field. A macro
        // cell whose nearest base cell is already farther than the best match cannot improve on
        // it.
        if (d > closestDist || d > this.config.searchRadius) {
          continue;
        }

        // Search all the trained cells of this macro cell
        for (int k = 0; k < this.macroToCells[scratchIds[i]].length; k++) {
          tmp.setIndex(this.macroToCells[scratchIds[i]][k]);
          float dd = current.distanceTo(tmp);
          if (dd < closestDist) {
            closestPoint.setIndex(tmp.index);
            closestDist = dd;
          }
        }
      }
    }

    // Return the locations
    outP.setIndex((closestPoint.index == -1) ? -1 : closestPoint.index);
    // The result is NaN when no trained cell was found within macro rings 0 to 2, or when the
    // closest one lies beyond config.searchRadius.
    return (closestPoint.index == -1 || closestDist > this.config.searchRadius) ? Float.NaN : closestDist;
  }

  // =============================================================================================
  //  Convenience creators for utility classes
  // =============================================================================================
  
  public GridPosition cellAt(double lat, double lng) {
    return new GridPosition(this.baseGrid, lat, lng);
  }
  
  public GridPosition createEmptyCell() {
    return new GridPosition(this.baseGrid);
  }
  
  public int[] newScratchIds() {
    // This gives 24 slots for collectNeighbors output.
    return new int[8 * Math.max(2, 3)];
  }
  
  public int collectCandidates(CandidateBuffer dataset, int[] outCandidates,
      int[] outCandidateScores) {

    // Collect all the candidates
    GridPosition mIt = new GridPosition(this.macroGrid);
    int cnt = 0;

    for (int i = 0; i < this.trainedMacroCells.length; i++) {
       mIt.setIndex(this.trainedMacroCells[i]);
       // The confidence is the number of observed APs that have data in this macro cell.
       // outCandidates and outCandidateScores need room for every trained macro cell.
       int confidence = countKnownAps(mIt.index, dataset);

       if (confidence > 0) {
         outCandidates[cnt] = mIt.index;
         outCandidateScores[cnt] = confidence;
         cnt++;
       }
    }
    
    return cnt;
  }
  
  public double logScore(int mIdx, CandidateBuffer dataset, boolean[] validAps) {
    // Find the best log-likelihood over the trained macro cells
    double best = Double.NEGATIVE_INFINITY;

    for (int i = 0; i < this.trainedMacroCells.length; i++) {
      int it = this.trainedMacroCells[i];

      double score = 0.0;
      for (int k = 0; k < dataset.count; k++) {
        // Skip APs we don't care to use.
        if (!validAps[k]) {
          continue;
        }

        Integer idx = this.apIndexByMac.get(dataset.names[k]);

        // Use the global cell stats of the macro cell, if any.
        double apAvg = -100;
        // When an AP has no statistics in this macro cell, it is scored against -100 dBm with the
        // default spread.
        double apSig = this.config.defaultRssStd;

        if (idx != null) {
          CellStats pair = this.apCellStats[idx][it];
          if (pair != null) {
            apAvg = pair.avgRss;
            // stdRss is stored in tenths of a dB, so 45 means 4.5 dB; read unsigned, as 20 dB is 200.
            apSig = (pair.stdRss & 0xFF) / 10.0;
          }
        }

        // Compute the PDF, bounded away from zero.
        double pdf = GeoUtils.gaussianPdf(dataset.scores[k], apAvg, apSig);
        // The .001 floor limits each AP's contribution to about -6.9 in log space, so one
        // mismatched AP cannot dominate.
        pdf = Math.max(.001, pdf);

        // Base it all on the log likelihood.
        score += Math.log(pdf);
      }

      if (score > best) {
        best = score;
      }
    }
    // Returns negative infinity when there are no trained macro cells.
    return best;
  }

  // =============================================================================================
  //  Accessors and Mutators
  // =============================================================================================
  
  public int macroCellCount() {
    return this.macroGrid.cellCount();
  }

  public boolean isInsideFilters(double lat, double lng) {
    //  Without filters, every point is accepted.
    if (this.filters == null || this.filters.size() == 0) {
      return true;
    }

    //  Check all filters
    boolean accept = false;

    for (GeoFilter filter : this.filters) {
      //  Is this cell to exclude?
      if (filter.mode == GeoFilter.Mode.EXCLUDE && filter.contains(lat, lng)) {
        return false;
      }
      else if (filter.mode == GeoFilter.Mode.INCLUDE && !accept) {
        accept |= filter.contains(lat, lng);
      }
    }

    //  Were there inclusions? Are we there?
    return this.hasInclude ? accept : true;
  }
  
  public boolean isValidCell(GridPosition cell) {

    //  Check to see if the cell is already determined.
    int i = cell.index / 8;
    // j is the cell index modulo 8, which is the bit within byte i.
    int j = cell.index - i * 8;
    
    //  If the cell was already computed, use the stored result.
    if ((this.computedBits[i] & (0x01 << j)) > 0) {
      
      //  Make sure it's supposed to be evaluated
      return (this.validBits[i] & (0x01 << j)) > 0;
    }

    //  Do the evaluation, as we need it.
    GeoPoint pt = cell.toLatLng();
    boolean filtered = isInsideFilters(pt.lat, pt.lng);
    this.computedBits[i] |= (0x01 << j);
    // Bits are only ever set, so a cell's validity is evaluated at most once per map.
    this.validBits[i] |= (filtered ? (0x01 << j) : 0);
    
    //  Finalize.
    return filtered;
  }  
  

  // =============================================================================================
  //  Internals
  // =============================================================================================

  int counter = 0;

  protected double rssLikelihood(int apIndex, float obsRss, int cellIndex, int[] scratchIds) {
    
    //  Get the expected value in the interpolated cell.
    float expRss = interpolatedRss(apIndex, cellIndex, scratchIds);
      
    //  No nearby cells with RSS for this AP. Incorporate it or not, depending on the
    //  penalizeMissingApsInFps setting.
    if (Float.isNaN(expRss)) {
      //  When penalized, fall back to -100 dBm.
      if (config.penalizeMissingApsInFps) {
        // When penalized, an AP with no nearby data counts as a -100 dBm expectation instead of
        // being skipped.
        expRss = -100;
      }
    //  Otherwise this AP-cell pair is ignored.
      else {
        return Double.NaN;
      }
    }

    //  Calculate it.
    return Math.max(cachedProbability(obsRss, expRss, config.defaultRssStd), 1e-4);
  }
  
  protected float interpolatedRss(int apIndex, int cellIndex, int[] scratchIds) {
    
    //  Check the RSS cache
    String key = String.format("%d,%d", apIndex, cellIndex);
    double rss = 0;
    Short cached = this.rssCache.get(key);
    if (cached != null) {
      // RSS is cached in hundredths of a dBm as a short, and Short.MIN_VALUE stands for "no
      // value". For example, -67 is stored as -6700 and read back as -67.0.
      return cached == Short.MIN_VALUE ? Float.NaN : cached / 100f;
    }
    
    //  Init interpolation stuff
    GridPosition cell = new GridPosition(this.baseGrid, cellIndex);
    GridPosition macroCell = toMacroCell(cell);
    float weightSum;
    float weightedRssSum;
    rss = Float.NaN;
    
    //  1. Special case: if we "know" the standard deviation RSS of the model is very low,
    //    things become a fair amount more simple.
    if (this.config.fingerprintSmootherRadius < .05) {
      
      //  If we want a model with a very low standard deviation, this means we have no chance
      //  of interpolating anything. We must simply find a value exactly in this cell.
      CellStats pair = apCellStats[apIndex][macroCell.index];
      if (pair != null) {
        for (int i = 0; i < pair.cellCount; i++) {
          if (pair.cellIds[i] == cell.index) {
            rss = pair.rssAvgs[i];
            break;
          }
        }
      }
    }
    
    //  2. Regular case. Interpolate a value for this cell.
    else {
      weightSum = 0;
      weightedRssSum = 0;
      
      GridPosition mIt = new GridPosition(this.macroGrid);
      GridPosition iIt = new GridPosition(this.baseGrid);
      
      // Only macro rings 0 and 1 around the cell's macro cell are searched.
      for (int dist = 0; dist < 2; dist++) {
        //  Collect all the potential cells and traverse them.
        int cnt = macroCell.collectNeighbors(dist, scratchIds);
        
        for (int i = 0; i < cnt; i++) {
          
          mIt.setIndex(scratchIds[i]);

          //  Confirm that the cell is even trained for this AP
          CellStats pair = apCellStats[apIndex][mIt.index];
          if (pair == null || pair.cellCount == 0) {
            continue;
          }
          
          //  Check if we are too far out
          float dd = gridDistance(cell, mIt);
          // This skips whole macro cells whose nearest base cell is already outside the Gaussian
          // search radius.
          if (dd > this.searchRadius) {
            continue;
          }
          
          for (int j = 0; j < pair.cellCount; j++) {
            //  Recalculate the cell information.
            iIt.setIndex(pair.cellIds[j]);
            float d = cell.distanceTo(iIt);
            
            //  Gaussian weight by distance.
            float w = (d == 0)
                ? 1
                : (float) Math.exp(-(d * d) / this.variance);

            //  Only accept the cell if it weighs enough (i.e. if data from it was
            //  significant enough).
            if (w * pair.rssCounts[j] >= .05) {
              weightedRssSum += w * pair.rssAvgs[j] * pair.rssCounts[j];
              weightSum += w * pair.rssCounts[j];
            }
          }
        }
      }

      //  If we have totals, use them, rounded to the nearest integer.
      rss = weightSum > 0 ? Math.round(weightedRssSum / weightSum) : Float.NaN;
    }

    //  Cache the result for the next pass; NaN is stored as Short.MIN_VALUE.
    this.rssCache.put(key, (Double.isNaN(rss) ? Short.MIN_VALUE : ((short)(rss * 100))));
    return (float)rss;
  }


  // =============================================================================================
  //  Initialization and setting of the handler arrays, etc.
  // =============================================================================================

  private List<Sample> parseSamples(JSONArray input) {
    // Prepare resulting
    List<Sample> outSamples = new ArrayList<Sample>(input.length());

    // Indicate first-time setting
    boolean set = true;

    // Start with default coordinates
    double minLat = 0;
    double maxLat = 0;
    double minLng = 0;
    double maxLng = 0;

    // Loop over all the samples and add to list
    for (int i = 0; i < input.length(); i++) {

      // Get the current sample
      Sample sample = Sample.fromJson(input.optJSONObject(i));

      // Validate the observation data.
      if (sample == null) {
        continue;
      }

      // Stash the sample
      outSamples.add(sample);

      // Track the bounding box
      if (set || sample.lat < minLat) {
        minLat = sample.lat;
      }
      if (set || sample.lat > maxLat) {
        maxLat = sample.lat;
      }

      if (set || sample.lng < minLng) {
        minLng = sample.lng;
      }
      if (set || sample.lng > maxLng) {
        maxLng = sample.lng;
      }

      // Flip.
      set = false;
    }

    // Create base and macro map grids. Use extra padding for the base map grid
    GeoPoint minCorner = GeoUtils.offsetPosition(new GeoPoint(minLat, minLng),
        Math.toRadians(225), 30);
    projection = new GeoProjection(minCorner.lat, minCorner.lng);

    GeoPoint maxCorner = GeoUtils.offsetPosition(new GeoPoint(maxLat, maxLng),
        Math.toRadians(45), 30);
    double maxY = projection.lngToY(maxCorner.lng);
    double maxX = projection.latToX(maxCorner.lat);

    // Base cells have size 1 and macro cells size 10, which matches the factor of 10 used in
    // gridDistance.
    this.baseGrid = new GridSpec(projection, maxY, maxX, 1);
    this.macroGrid = new GridSpec(projection, maxY, maxX, 10);

    return outSamples;
  }
  
  // Note: This method deals with multiple samples in a single cell.
  private void accumulateSamples(List<Sample> samples, HashMap<String, Double> outMinMap,
      HashMap<String, Double> outMaxMap, HashMap<String, SparseIntArray> outCellCountMap,
      HashMap<String, SparseIntArray> outCellRssMap) {
      
    GridPosition cp = null;

    //  Loop over each sample
    for (Sample sample : samples) {
      // Figure out the grid cell of the sample.
      cp = cellAt(sample.lat, sample.lng);

      //  Reduce as a list of pairs
      for (String mac : sample.rssByMac.keySet()) {
        Double logRss = sample.rssByMac.get(mac);

        //  Initialize
        if (outMinMap.get(mac) == null) {
          outMinMap.put(mac, logRss);
          outMaxMap.put(mac, logRss);
        }
        else {
          if (logRss < outMinMap.get(mac)) {
            outMinMap.put(mac, logRss);
          }
          if (logRss > outMaxMap.get(mac)) {
            outMaxMap.put(mac, logRss);
          }
        }

        //  If this is new, we need to create a new structure for it.
        SparseIntArray cellCounts = outCellCountMap.get(mac);
        SparseIntArray cellsSum = outCellRssMap.get(mac);

        if (cellCounts == null || cellsSum == null) {
          cellCounts = new SparseIntArray();
          outCellCountMap.put(mac, cellCounts);

          cellsSum = new SparseIntArray();
          outCellRssMap.put(mac, cellsSum);
        }

        // SparseIntArray returns 0 for a missing key, so the first sample of a cell starts both
        // the sum and the count. intValue truncates, so -67.8 adds -67.
        cellsSum.put(cp.index, cellsSum.get(cp.index) + logRss.intValue());
        cellCounts.put(cp.index, cellCounts.get(cp.index) + 1);
      }
    }
  }

  // Create the AP Mac Address-to-Index mapping
  private void buildApIndex(HashMap<String, Double> minMap, HashMap<String, Double> maxMap) {
    // Initialize values
    this.apIndexByMac = new HashMap<String, Integer>();
    int cnt = 0;

    // Check all the entries for validity
    for (String mac : minMap.keySet()) {
      double rssRange = maxMap.get(mac) - minMap.get(mac);
      
      //  Names starting with 'I' or 'i' are always kept; others need a large enough RSS range.
      boolean inf = (mac.startsWith("I") || mac.startsWith("i"));
      if (inf || (rssRange >= this.config.minRssRange)) {
        // Indices are handed out in HashMap iteration order, so a MAC's index depends on that
        // order.
        this.apIndexByMac.put(mac, cnt);
        cnt++;
      }
    }
    
    // This view is read-only and reflects apIndexByMac.
    this.apIndexView = Collections.unmodifiableMap(apIndexByMac);
    this.apCount = cnt;
  }

  /**
   * Using the input samples, build three useful arrays. The first array links macro cell indices to one or 
   * more cell indices. The second array lists the trained macro cells, and the third array lists the trained cells.
   * 
   * @param samples
   */
  private void buildCellIndex(List<Sample> samples) {
    GridPosition cp = new GridPosition(this.baseGrid);
    GridPosition mp = new GridPosition(this.macroGrid);
    
    // Each slot holds the trained base cells of one macro cell and stays null while the macro cell
    // is untrained.
    HashSet<Integer>[] trainedMacros = new HashSet[this.macroGrid.cellCount()];
    HashSet<Integer> tableCells = new HashSet<Integer>();
    int macroCount = 0;

    //  Loop over all the points, and consolidate them in cells
    for (Sample sample : samples) {
      //  Spot the cell (center), and the macro cell
      cp.setFromLatLng(sample.lat, sample.lng);
      tableCells.add(cp.index);
      
      mp.setFromLatLng(sample.lat, sample.lng);
      
      //  Take it down.
      HashSet<Integer> mCells = trainedMacros[mp.index];
      if (mCells == null) {
        mCells = new HashSet<Integer>();
        trainedMacros[mp.index] = mCells;
        macroCount++;
      }
      
      mCells.add(cp.index);
    }
    
    //  Store the trained macro cells as an array
    int i = 0;
    this.trainedMacroCells = new int[macroCount];
    
    for (int j = 0; j < trainedMacros.length; j++) {
      if (trainedMacros[j] == null) {
        continue;
      }
      else {
        // Trained macro cells come out in ascending index order.
        this.trainedMacroCells[i++] = j;
      }
    }

    //  Do the same for cell indices.
    i = 0;
    this.trainedCells = new int[tableCells.size()];
    // Trained cells follow HashSet iteration order.
    for (Integer cellIndex : tableCells) {
      this.trainedCells[i++] = cellIndex;
    }

    //  Now traverse all the macro cells, and store the arrays of their trained cell indices.
    this.macroToCells = new int[this.macroGrid.cellCount()][];

    for (int j = 0; j < this.macroGrid.cellCount(); j++) {
      HashSet<Integer> grp = trainedMacros[j];

      //  Null/empty means zero length
      if (grp == null) {
        // Untrained macro cells get an empty array rather than null.
        this.macroToCells[j] = new int[0];
        continue;
      }

      //  Begin filling in
      this.macroToCells[j] = new int[grp.size()];
      int k = 0;

      for (int cellIndex : grp) {
        this.macroToCells[j][k++] = cellIndex;
      }
    }

  }

  // Using AP indices and the coalesced cell-visit data, build cell statistics data.
  @SuppressWarnings("unchecked")
  private void buildCellStats(HashMap<String, SparseIntArray> cellCounts,
      HashMap<String, SparseIntArray> rss) {
    
    // Initialize the map statistics
    this.apCellStats = new CellStats[apCount][this.macroGrid.cellCount()];
    this.macroCellAps = new HashSet[this.macroGrid.cellCount()];

    // Loop over all the MACs
    for (String mac : cellCounts.keySet()) {
      // Get the index of the MAC
      Integer index = this.apIndexByMac.get(mac);
      // MACs dropped in buildApIndex have no index and get no statistics.
      if (index == null) {
        continue;
      }

      // Group each cell
      HashMap<Integer, List<CellStats>> cellTally = groupByMacroCell(cellCounts.get(mac), rss.get(mac));
      
      for (Integer mCellIndex : cellTally.keySet()) {
        // Summarize all the cells
        this.apCellStats[index][mCellIndex] = summarizeCell(cellTally.get(mCellIndex));
        
        //  Also mark in macro indices.
        HashSet<Integer> macroCellTally = this.macroCellAps[mCellIndex];
        if (macroCellTally == null) {
          macroCellTally = new HashSet<Integer>();
          this.macroCellAps[mCellIndex] = macroCellTally;
        }
        
        // macroCellAps lists, for each macro cell, the indices of the APs with data there.
        // countKnownAps reads it.
        macroCellTally.add(index);
      }
    }
  }

  private HashMap<Integer, List<CellStats>> groupByMacroCell(SparseIntArray cellCountMap, SparseIntArray rssSumMap) {
    
    // Prepare the lists of cells per macro cell
    HashMap<Integer, List<CellStats>> out = new HashMap<Integer, List<CellStats>>();
    GridPosition it = new GridPosition(this.baseGrid);

    //  Squash all the cells for this AP in the macromap
    for (int i = 0; i < cellCountMap.size(); i++) {
      it.setIndex(cellCountMap.keyAt(i));
      int index = macroCellIndex(it);
      
      List<CellStats> lst = out.get(index);
      if (lst == null) {
        lst = new ArrayList<CellStats>();
        out.put(index, lst);
      }

      //  Create a single-cell entry and add.
      CellStats tmpPair = new CellStats(1);
      tmpPair.cellIds[0] = it.index;
      tmpPair.rssCounts[0] = (short)cellCountMap.get(it.index);
      // The per-cell average is the rounded mean of truncated samples. For example, a sum of -135
      // over 2 samples gives -67.5, which rounds to -67.
      tmpPair.rssAvgs[0] = (byte)Math.round((double) rssSumMap.get(it.index) / tmpPair.rssCounts[0]);
      lst.add(tmpPair);
    }
    
    return out;
  }

  private CellStats summarizeCell( List<CellStats> pairs) {
    
    // Prepare the arrays
    CellStats out = new CellStats(pairs.size());
    
    //  Copy all the data, measure for rss metrics.
    int totalCount = 0;
    double sum = 0;
    double sumSq = 0;
    
    for (int i = 0; i < pairs.size(); i++) {
      CellStats pair = pairs.get(i);
      out.cellIds[i] = pair.cellIds[0];
      out.rssCounts[i] = pair.rssCounts[0];
      out.rssAvgs[i] = pair.rssAvgs[0];
      
      totalCount += out.rssCounts[i];
      sum += out.rssAvgs[i];
      sumSq += out.rssAvgs[i] * out.rssAvgs[i];
    }

    // The global average is taken over the per-cell averages, unweighted by sample count. The cast
    // below truncates, so -67.6 is stored as -67.
    double avg = sum / pairs.size();
    out.avgRss = (byte) avg;

    // Clamp the standard deviation
    double std = Math.sqrt((sumSq / pairs.size()) - avg * avg);
    // The spread is clamped from below, so a spread of 2.1 dB is stored as 30 tenths.
    if (std < 3) {
      std = 3;
    }
    else if (std > 20) {
      std = 20;
    }

    // Store in tenths
    out.stdRss = (byte) (std * 10);
    return out;
  }

  /**
   * Loads trained cells and macro cells, and maps macro cells to their trained cells.
   * 
   * @param bundle
   */
  private void loadCells(IndoorsBundle.LevelBundle bundle) {
    
    //  Load trained cells, and copy to local array.
    this.trainedCells = new int[bundle.trainedCells.size()];
    int i = 0;
    
    for (Integer index : bundle.trainedCells) {
      this.trainedCells[i++] = index;
    }
    
    //  Load trained macro cells and copy to local array.
    i = 0;
    this.trainedMacroCells = new int[bundle.trainedMCells.size()];
    
    for (Integer index : bundle.trainedMCells) {
      this.trainedMacroCells[i++] = index;
    }
    
    //  Now, traverse all the trained cells once, and do the macro cells mapping.
    HashSet<Integer>[] trainedMacros = new HashSet[this.macroGrid.cellCount()];
    GridPosition cp = new GridPosition(this.baseGrid);
    
    for (int j = 0; j < this.trainedCells.length; j++) {
      cp.setIndex(this.trainedCells[j]);
      int index = macroCellIndex(cp);
      
      HashSet<Integer> lst = trainedMacros[index];
      if (lst == null) {
        lst = new HashSet<Integer>();
        trainedMacros[index] = lst;
      }
      
      lst.add(cp.index);
    }

    //  Copy to somewhere more useful.
    this.macroToCells = new int[this.macroGrid.cellCount()][];

    for (int j = 0; j < this.macroGrid.cellCount(); j++) {
      HashSet<Integer> grp = trainedMacros[j];
      
      //  Null?
      if (grp == null) {
        this.macroToCells[j] = new int[0];
        continue;
      }

      //  Begin filling in
      this.macroToCells[j] = new int[grp.size()];
      int k = 0;

      for (int cellIndex : grp) {
        this.macroToCells[j][k++] = cellIndex;
      }
    }
  }

  private void loadApData(IndoorsBundle.LevelBundle bundle) {
    
    //  Init
    this.apIndexByMac = new HashMap<String, Integer>();
    this.apCount = bundle.data.size();
    
    this.apCellStats = new CellStats[this.apCount][this.macroGrid.cellCount()];
    this.macroCellAps = new HashSet[this.macroGrid.cellCount()];
    
    //  Load all the AP.
    for (IndoorsBundle.ApData apData : bundle.data) {
      
      //  Add it to the mapping.
      int apIndex = apData.index;
      this.apIndexByMac.put(apData.mac, apIndex);
      
      //  Load all its macro cell.
      for (IndoorsBundle.ApMacroCellInfo mInfo : apData.mCells) {
        
        int mIndex = mInfo.ind;
        
        CellStats grp = new CellStats(mInfo.cells.size());
        grp.avgRss = mInfo.globalRssAvg.byteValue();
        grp.stdRss = (byte)(mInfo.globalRssStd * 10);
        
        for (int i = 0; i < mInfo.cells.size(); i++) {
          grp.cellIds[i] = mInfo.cells.get(i).intValue();
          grp.rssAvgs[i] = mInfo.rssAvg.get(i).byteValue();
          grp.rssCounts[i] = mInfo.rssCnt.get(i).shortValue();
        }
        
        //  Take it down.
        this.apCellStats[apIndex][mIndex] = grp;
        HashSet<Integer> tmpLst = this.macroCellAps[mIndex];
        
        if (tmpLst == null) {
          tmpLst = new HashSet<Integer>();
          this.macroCellAps[mIndex] = tmpLst;
        }
        
        tmpLst.add(apIndex);
      }
    }
    
    this.apIndexView = Collections.unmodifiableMap(this.apIndexByMac);
  }
  
  private void initGrids(IndoorsBundle.LevelBundle bundle) {
    //  Create base grid
    IndoorsBundle.GridSystem baseGridData = bundle.baseGrid;
    GeoProjection baseProjection = new GeoProjection(baseGridData.lat0, baseGridData.lng0);
    this.baseGrid = new GridSpec(baseProjection, baseGridData.cols.intValue(), baseGridData.rows.intValue(), 
        baseGridData.size.doubleValue());
    
    //  Create macro grid
    IndoorsBundle.GridSystem macroGridData = bundle.macroGrid;
    GeoProjection macroProjection = new GeoProjection(macroGridData.lat0, macroGridData.lng0);
    this.macroGrid = new GridSpec(macroProjection, macroGridData.cols.intValue(), macroGridData.rows.intValue(), 
        macroGridData.size.doubleValue());
  }
  
  private void loadValidCells(IndoorsBundle.LevelBundle bundle) {
    this.validBits = bundle.validCells.toByteArray();
    this.computedBits = new byte[this.validBits.length];
    
    //  Every cell counts as computed; validity comes from the bundle.
    for (int i = 0; i < this.validBits.length; i++) {
      // All cells count as computed, so isValidCell never consults filters on this path. The
      // filters are not parsed here, and isInsideFilters would accept every point.
      this.computedBits[i] = (byte)(0xFF);
    }
  }
  
  private void parseFilters(JSONArray inputFilters) {
    //  Init
    this.filters = new ArrayList<GeoFilter>();
    this.hasInclude = false;
    
    //  No data?
    if (inputFilters == null || inputFilters.length() == 0) {
      return;
    }
    
    //  Parse.
    for (int i = 0; i < inputFilters.length(); i++) {
      Filter base = Filter.parse(inputFilters.optJSONObject(i));
      if (base == null || !(base instanceof GeoFilter)) {
        continue;
      }
      
      //  Add it.
      GeoFilter gf = (GeoFilter) base;
      // Filters with other modes are dropped, so they never affect hasInclude.
      if (gf.mode == GeoFilter.Mode.EXCLUDE || gf.mode == GeoFilter.Mode.INCLUDE) {
        this.filters.add(gf);
        this.hasInclude |= (gf.mode == GeoFilter.Mode.INCLUDE);
      }
    }
  }
  
  //  Convenience
  private double cachedProbability(double val, double mean, double sigma) {
    double delta = Math.abs(val - mean);

    //  Check the ranges. If outside of it, use zero.
    //  Note: callers use a lower bound of 1e-4, so there is no use going beyond 40 dBm.
    if (delta >= 40) {
      return 0;
    }

    //  OK, use 0.1dB resolution.
    int ind = (int) Math.floor(delta * 10);
    if (ind >= this.distanceCache.length) {
      return 0;
    }

    double value = this.distanceCache[ind];
    if (Double.isNaN(value)) {
      // Each entry is filled once, from the first call whose delta falls in that 0.1 dB bucket,
      // and is then reused for every later call in the same bucket.
      value = GeoUtils.gaussianPdf(val, mean, sigma);
      this.distanceCache[ind] = value;
    }
    
    return value;
  }
  
  private float gridDistance(GridPosition src, GridPosition dest) {

    // Macro cells span 10 base cells per side
    int s = 10;

    // Calculate the base cell
    int srcC = src.col / s;
    int srcR = src.row / s;

    // src is a base cell and dest is a macro cell. The result is the distance in base cells from
    // src to the nearest base cell of dest, and it is 0 when src lies inside dest.
    if (dest.col == srcC && dest.row == srcR) {
      return 0;
    }
    
    // Calculate if we are on the same column or row and deal with that first
    if (dest.col == srcC) {
      // For example, src row 25 and dest row 1 give srcR 2 and offset 5, so the result is 6. That
      // is the distance to row 19, the last base row of macro row 1.
      int offset = src.row - srcR * s;

      // We are above
      if (dest.row < srcR) {
        return offset + 1 + s * (srcR - dest.row - 1);
      }
      // We are below
      else {
        return s - offset + s * (dest.row - srcR - 1);
      }
    }
    
    // Check if we are on the same row
    if (dest.row == srcR) {

      // For example, src col 23 and dest col 3 give srcC 2 and offset 3, so the result is 7. That
      // is the distance to col 30, the first base col of macro col 3.
      int offset = src.col - srcC * s;

      // We are on the left
      if (dest.col < srcC) {
        return offset + 1 + s * (srcC - dest.col - 1);
      }
      // Right?
      else {
        return s - offset + s * (dest.col - srcC - 1);
      }
    }

    // Find the nearest corner
    int c = 0;
    int r = 0;

    if (dest.col < srcC) {
      if (dest.row < srcR) {
        c = s * (dest.col + 1) - 1;
        r = s * (dest.row + 1) - 1;
      }
      else {
        c = s * (dest.col + 1) - 1;
        r = dest.row * s;
      }
    }
    else {
      if (dest.row < srcR) {
        c = dest.col * s;
        r = s * (dest.row + 1) - 1;
      }
      else {
        c = dest.col * s;
        r = dest.row * s;
      }
    }

    // Distance to the nearest corner cell
    return src.distanceToCell(c, r);
  }
  
  private GridPosition toMacroCell(GridPosition cell) {
    // With the grids built from samples, the ratio is 10. Base col 37 falls in macro col 3 because
    // the division truncates.
    double ratio = this.macroGrid.cellSize / this.baseGrid.cellSize;
    return new GridPosition(this.macroGrid, (int)(cell.col / ratio), (int)(cell.row / ratio));
  }
  
  private int macroCellIndex(GridPosition cell) {
    double ratio = this.macroGrid.cellSize / this.baseGrid.cellSize;
    return this.macroGrid.indexOf((int)(cell.col / ratio), (int)(cell.row / ratio));
  }

  // ======================================================================================
  //   Utility methods
  // ======================================================================================
  
  private int countKnownAps(int mIdx, CandidateBuffer dataset) {

    // Get the APs known in this macro cell
    HashSet<Integer> knownAps = this.macroCellAps[mIdx];
    if (knownAps == null || knownAps.isEmpty()) {
      return 0;
    }

    // Count the observed APs that are known in this macro cell
    int cnt = 0;
    for (int i = 0; i < dataset.count; i++) {
      // dataset.ids must already hold indices from mapApIndices. The -1 marker never matches,
      // because AP indices start at 0.
      if (knownAps.contains(dataset.ids[i])) {
        cnt++;
      }
    }

    // Done here
    return cnt;
  }

}
