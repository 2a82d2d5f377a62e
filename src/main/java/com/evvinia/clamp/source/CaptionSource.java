package com.evvinia.clamp.source;

/**
 * <p>
 * Shared type for sources of caption instructions, so that the way caption
 * instructions are generated can be changed.
 * </p>
 *
 */
public interface CaptionSource {
    // no methods declared here
}
