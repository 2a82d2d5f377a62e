package com.evvinia.clamp;

/**
 * Implemented by objects that can be switched on or off.
 */
public interface EnabledCheck {
	
	/**
	 * When overriden, indicates whether this is enabled
	 * @return <code>true</code> if enabled, <code>false</code> otherwise
	 */
	boolean isEnabled();
}
