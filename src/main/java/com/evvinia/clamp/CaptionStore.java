package com.evvinia.clamp;

import java.util.Optional;
import java.util.Set;

/**
 * Holds caption instructions in active and pending sets, looked up by int id.
 */
public interface CaptionStore {
	
	public Set<CaptionInstruction> getActiveInstructions();
	
	public Set<CaptionInstruction> getPendingInstructions();
	
	public Optional<CaptionInstruction> findInstruction(int id);
	
	public int updateInstruction(int id, CaptionInstruction delta);
	
	public boolean removeInstruction(int id);
	
	public void clearInstructions();
	
	public void removeInstructionsForStream(String stream);
	
}
