package com.evvinia.clamp;

import java.util.Optional;
import java.util.Set;

/**
 * Holds caption instructions in active and buffered sets, looked up by int id.
 */
public interface CaptionStore {
	
	public Set<CaptionInstruction> getActiveInstructions();
	
	public Set<CaptionInstruction> getBufferedInstructions();
	
	public boolean hasInstruction(int id);
	
	public Optional<CaptionInstruction> findInstruction(int id);
	
	public void clear();
	
	public void appendText(String text);
	
	public int insertInstruction(int delay, CaptionInstruction instruction);
	
}
