/*
 * Keeps a running sum of the last n added floats and drops the oldest once more than n are held;
 * getAverage divides by the count, giving NaN when empty.
 */
package com.ixmevik.miscandroid;

import java.util.ArrayList;
import java.util.List;

public class MovingAverage {
	int n;
	List<Float> numbers = new ArrayList<Float>();
	float sum = 0;

	public MovingAverage(final int n) {
		this.n = n;
	}

	public void add(final float number) {
		numbers.add(number);
		sum += number;
		if (numbers.size() > n) {
			final float number1 = numbers.remove(0);
			sum -= number1;
		}
	}

	public float getAverage() {
		return sum / numbers.size();
	}
}
