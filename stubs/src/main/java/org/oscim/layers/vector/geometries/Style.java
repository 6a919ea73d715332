/*
 * Stand-in for Style from VTM's later vector-layer API, which no registry serves beside vtm 0.6.0.
 * It keeps the values set through its Builder but draws nothing (the renderer is not rebuilt).
 * Values never set stay at Java's defaults.
 */
package org.oscim.layers.vector.geometries;

import org.oscim.backend.canvas.Paint;

public class Style {
	public final int strokeColor;
	public final float strokeWidth;
	public final Paint.Cap cap;
	public final int generalization;
	public final int fillColor;
	public final float fillAlpha;
	public final double buffer;

	private Style(Builder builder) {
		strokeColor = builder.strokeColor;
		strokeWidth = builder.strokeWidth;
		cap = builder.cap;
		generalization = builder.generalization;
		fillColor = builder.fillColor;
		fillAlpha = builder.fillAlpha;
		buffer = builder.buffer;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private int strokeColor;
		private float strokeWidth;
		private Paint.Cap cap;
		private int generalization;
		private int fillColor;
		private float fillAlpha;
		private double buffer;

		protected Builder() {
		}

		public Builder strokeColor(int strokeColor) {
			this.strokeColor = strokeColor;
			return this;
		}

		public Builder strokeWidth(float strokeWidth) {
			this.strokeWidth = strokeWidth;
			return this;
		}

		public Builder cap(Paint.Cap cap) {
			this.cap = cap;
			return this;
		}

		public Builder generalization(int generalization) {
			this.generalization = generalization;
			return this;
		}

		public Builder fillColor(int fillColor) {
			this.fillColor = fillColor;
			return this;
		}

		public Builder fillAlpha(float fillAlpha) {
			this.fillAlpha = fillAlpha;
			return this;
		}

		public Builder buffer(double buffer) {
			this.buffer = buffer;
			return this;
		}

		public Style build() {
			return new Style(this);
		}
	}
}
