package com.evvinia.clamp;

import java.nio.IntBuffer;
import java.util.concurrent.RecursiveAction;

@SuppressWarnings("serial")
public final class IntRotateTask extends RecursiveAction {
	private static final long serialVersionUID = 3259103642135958683L;
	private int start, end;
	private IntBuffer buffer;
	private long threshold;

	public IntRotateTask(int start, int end, IntBuffer buffer, long threshold) {
		this.start = start;
		this.end = end;
		this.buffer = buffer;
		this.threshold = threshold;

	}

	@Override
	protected final void compute() {
		try {
			// Ranges shorter than threshold, and single indices, are processed directly; larger
			// ones are split in half and both halves run in parallel. Each task writes only its own
			// indices [start, end).
			if ((end - start) < Math.max(threshold, 2)) {
				rotateRange();
			} else {
				int middle = (end + start) / 2;
				invokeAll(new IntRotateTask(this.start, middle, buffer, threshold), new IntRotateTask(middle, end, buffer, threshold));
			}			
		} catch(Exception ex) {
			// Failures are printed rather than propagated, so a caller's invoke returns normally
			// and the affected range may be left unrotated.
			ex.printStackTrace();
		}
	}

	private void rotateRange() {
		for (int i = this.start; i < end; i++) {
			// Rotating left by 8 moves the top byte to the bottom. Example: 0xAARRGGBB becomes
			// 0xRRGGBBAA.
			buffer.put(i, Integer.rotateLeft(buffer.get(i), 8));
		}

	}
}
