/*
 * Three separator placements, with NONE as the default in ControlStateConfiguration.
 */
package com.pelviria.roastingintelligence.model;

public enum SeparatorType {
	NONE, ABOVE, BELOW;
}
