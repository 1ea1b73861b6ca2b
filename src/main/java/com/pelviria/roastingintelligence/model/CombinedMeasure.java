/*
 * Mutable holder that pairs a Measure with an optional second Measure, rorMeasure. Both values
 * have plain getters and setters, and the one-argument constructor leaves rorMeasure null.
 */
package com.pelviria.roastingintelligence.model;

import org.pelviria.roastingintelligence.model.Measure;

public class CombinedMeasure {
	private Measure measure;
	private Measure rorMeasure;

	public CombinedMeasure(Measure measure) {
		this.measure = measure;
		this.rorMeasure = null;
	}

	public CombinedMeasure(Measure measure, Measure rorMeasure) {
		this.measure = measure;
		this.rorMeasure = rorMeasure;
	}

	public Measure getMeasure() {
		return measure;
	}

	public void setMeasure(Measure measure) {
		this.measure = measure;
	}

	/**
	 * Returns null when the object was built with the single-Measure constructor and the setter
	 * was never called.
	 */
	public Measure getRorMeasure() {
		return rorMeasure;
	}

	public void setRorMeasure(Measure rorMeasure) {
		this.rorMeasure = rorMeasure;
	}
}
