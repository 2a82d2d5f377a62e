/*
 * Mutable holder of four integer edges, left, right, top and bottom, each read and set through its
 * own accessor pair with no validation; all start at 0, and toString labels them as padding.
 */
package com.evvinia.clamp;

public final class ControlOptions {
	private int left;
	private int right;
	private int top;
	private int bottom;

	@Override
	public final String toString() {
		return "PaddingInfo [left=" + this.left + ", right=" + this.right + ", top=" + this.top + ", bottom=" + this.bottom + "]";
	}

	public final int getLeft() {
		return left;
	}

	public final void setLeft(int left) {
		this.left = left;
	}

	public final int getRight() {
		return right;
	}

	public final void setRight(int right) {
		this.right = right;
	}

	public final int getTop() {
		return top;
	}

	public final void setTop(int top) {
		this.top = top;
	}

	public final int getBottom() {
		return bottom;
	}

	public final void setBottom(int bottom) {
		this.bottom = bottom;
	}

}
