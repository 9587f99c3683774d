package com.zalsalin.indoors.fingerprints;

import com.zalsalin.indoors.candidates.GeoPoint;

/**
 * Grid-based system for representing locations.
 * In additon to being one-dimensional coordinates (index into an array of cells)
 * they also be two-dimensional coordinates.
 */
public class GridPosition {

	public static class GridSpec {
		public final GeoProjection projection;
		public final int cols;
		public final int rows;
		public final double cellSize;

		/** Creates a new grid spec. */
		public GridSpec(GeoProjection projection, int colsIn, int rowsIn, double sizeIn) {
			this.projection = projection;
			this.cols = colsIn;
			this.rows = rowsIn;
			this.cellSize = sizeIn;
		}

		/** Specify width and height in meters. */
		public GridSpec(GeoProjection projection, double widthIn, double heightIn, double sizeIn) {
			this.projection = projection;
			// One cell is always added on top of the truncated quotient. Width 10 with size 3
			// gives 4 columns, and width 9 with size 3 also gives 4.
			this.cols = 1 + (int)(widthIn / sizeIn);
			this.rows = 1 + (int)(heightIn / sizeIn);
			this.cellSize = sizeIn;
		}

		public int cellCount() {
			return cols * rows;
		}

		/** GEO-location of the center of a cell with index {@code idx}. */
		public GeoPoint centerOf(int idx) {

			// The index is row-major with cols cells per row. With 4 cols, index 9 is row 2, col
			// 1, and with cellSize 2 its center lies 5 m along x and 3 m along y.
			int selRow = idx / cols;
			int selCol = idx - selRow * cols;

			return new GeoPoint(
				projection.xToLat(selRow * cellSize + cellSize / 2),
				projection.yToLng(selCol * cellSize + cellSize / 2)
			);
		}

		/**
		 * Returns the index of the cell specified by 2d-grid {@code col}, {@code row}.
		 * May be -1 if the given location is not on the grid.
		 */
		public int indexOf(int col, int row) {
			return (col >= 0 && col < rows && row >= 0 && row < cols)
				? col * cols + row
				: -1;
		}

		@Override
		public String toString() {
			return String.format("%d x %d, size %.1f", cols, rows, cellSize);
		}
	}

	public final GridSpec spec;
	public int col;
	public int row;
	public int index;

	/** Constructs a new GridPosition with the same grid reference; col, row, index = 0. */
	public GridPosition(GridSpec spec) {
		this.spec = spec;
		this.col = this.row = this.index = 0;
	}

	/** Constructs a new GridPosition with the given grid reference and 2d coordinates. */
	public GridPosition(GridSpec spec, int colIn, int rowIn) {
		this.spec = spec;
		setCell(colIn, rowIn);
	}

	/** Constructs a new GridPosition with the given grid reference and cell index. */
	public GridPosition(GridSpec spec, int idx) {
		this.spec = spec;
		setIndex(idx);
	}

	/** Constructs a new GridPosition with the given grid reference and geographic coordinates. */
	public GridPosition(GridSpec spec, double latIn, double lngIn) {
		this.spec = spec;
		setFromLatLng(latIn, lngIn);
	}

	/** Sets the location based on the given geographic coordinates. */
	public void setFromLatLng(double lat, double lng) {
		// The cast truncates toward zero, so offsets between -cellSize and 0 also land in cell 0
		// rather than a negative cell.
		col = (int)(spec.projection.latToX(lat) / spec.cellSize);
		row = (int)(spec.projection.lngToY(lng) / spec.cellSize);
		index = spec.indexOf(col, row);
	}

	/** Returns the geographic coordinates of this location. */
	public GeoPoint toLatLng() {
		return spec.centerOf(index);
	}

	/** Sets the cell index of the location. Updates the 2d-coordinates as well. */
	public void setIndex(int idx) {
		// This uses the same split as centerOf, so with 4 cols idx 9 gives col 2, row 1. The index
		// is then recomputed, so an out-of-range position becomes -1.
		col = idx / spec.cols;
		row = idx - col * spec.cols;
		index = spec.indexOf(col, row);
	}

	/**
	 * Sets the 2d-coordinates of the location;
	 * Updates the cell {@code index} as well.
	 */
	public void setCell(int colIn, int rowIn) {
		col = colIn;
		row = rowIn;
		index = spec.indexOf(col, row);
	}

	/**
	 * Returns the distance between this and another location.
	 * If the cell size represents meters, this should also return
	 * the distance in meters. However, errors may slide in since
	 * the grid is not precise (GPS isn't either).
	 */
	public float distanceTo(GridPosition other) {
		// Only this spec's cellSize is used, so both positions are expected on the same grid. For
		// example, 3 and 4 cells apart at size 2 gives 10.
		return (float)(spec.cellSize * Math.sqrt((col - other.col) * (col - other.col) + (row - other.row) * (row - other.row)));
	}

	/** Returns the distance between this location and the cell at the given 2d-coordinates. */
	public float distanceToCell(int cc, int cr) {
		return (float)(spec.cellSize * Math.sqrt((col - cc) * (col - cc) + (row - cr) * (row - cr)));
	}

	/**
	 * Collects the cell indexes of the square ring at distance {@code ring} around this location.
	 *
	 * @param ring	   Distance of the ring in cells; 0 collects only this location's own index.
	 * @param idxCollect	cell indexes of the ring's cells that lie on the grid are collected into this array.
	 *
	 *	@return	number of collected points, not including invalid neighbors.
	 */
	public int collectNeighbors(int ring, int idxCollect[]) {
		// Ring r holds 8r cells: 2r-1 per side plus 4 corners. idxCollect needs room for 8*ring
		// entries, or 1 for ring 0. Off-grid cells are skipped, so the count can be smaller.
		int p = 0;
		int idx;

		// Ring 0 yields nothing while this position is off the grid.
		if (ring == 0) {
			if (index != -1) {
				idxCollect[p++] = index;
			}

			return p;
		}

		// the four sides of the ring, corners excluded
		for (int i = 1 - ring; i < ring; i++) {
			if ((idx = spec.indexOf(col + i, row - ring)) != -1) {
				idxCollect[p++] = idx;
			}

			if ((idx = spec.indexOf(col + i, row + ring)) != -1) {
				idxCollect[p++] = idx;
			}

			if ((idx = spec.indexOf(col - ring, row + i)) != -1) {
				idxCollect[p++] = idx;
			}

			if ((idx = spec.indexOf(col + ring, row + i)) != -1) {
				idxCollect[p++] = idx;
			}
		}

		// the four corners
		if ((idx = spec.indexOf(col - ring, row - ring)) != -1) {
			idxCollect[p++] = idx;
		}

		if ((idx = spec.indexOf(col - ring, row + ring)) != -1) {
			idxCollect[p++] = idx;
		}

		if ((idx = spec.indexOf(col + ring, row - ring)) != -1) {
			idxCollect[p++] = idx;
		}

		if ((idx = spec.indexOf(col + ring, row + ring)) != -1) {
			idxCollect[p++] = idx;
		}

		return p;
	}

	@Override
	public String toString() {
		return String.format("%d, %d (%d)", col, row, index);
	}
}
