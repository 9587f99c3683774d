package com.zalsalin.indoors.filter;

import java.util.Comparator;

/**
 * Comparator that orders indices by the values they point to.
 */
public class IndexComparator implements Comparator
{
	private final double	values[];

	public IndexComparator(double values[])
	{
		// The array is held by reference, so changing values later changes the order.
		this.values = values;
	}

	/**
	 * @return the indices 0..n-1 of the values
	 */
	public Integer[] createIndices()
	{
		final Integer[] indices = new Integer[this.values.length];
		for(int i = 0; i < this.values.length; i++) {
			indices[i] = i;
		}
		return indices;
	}

	public int compareValues(Integer index1, Integer index2)
	{

		// Double.compare gives a total order, with NaN above every number and -0.0 below 0.0.
		return Double.compare(this.values[index1], this.values[index2]);
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		return compareValues((Integer) o1, (Integer) o2);
	}

}
