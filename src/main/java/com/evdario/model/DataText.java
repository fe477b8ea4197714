/*
 * Public-field holder for a text item's prefix, cell counts, top and left position, and grid
 * index.
 */
package com.evdario.model;

public class DataText {
	public String prefix;
	public float hCells;
	public float vCells;
	public float top;
	public float left;
	public int gridIndex;
}
