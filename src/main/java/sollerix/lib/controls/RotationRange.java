/*
 * Holds a start and end angle fixed at construction and returns them as given, with no wrapping or
 * ordering.
 */
package sollerix.lib.controls;

/**
 * One compass rotation step, from one angle to another (in degrees).
 */
public class RotationRange {
	private float from;
	private float to;

	public RotationRange(float from, float to) {
		this.from = from;
		this.to = to;
	}

	public float getFrom() { return from; }
	public float getTo() { return to; }
}
