/*
 * Stand-in for the us.ba3.me map renderer (not served): how a line of a vector map is drawn
 * (widths in pixels, colours as ARGB ints).
 */
package us.ba3.me.styles;

import android.graphics.Color;

public class LineStyle {

	public int strokeColor = Color.BLACK;
	public float strokeWidth = 1;
	public int outlineColor = Color.BLACK;
	public float outlineWidth = 0;
}
