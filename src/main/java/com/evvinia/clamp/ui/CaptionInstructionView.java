/*
 * Copies a CaptionInstruction and adds an id field set to the source's hashCode, the value the add
 * routes report as the id.
 */
package com.evvinia.clamp.ui;

import com.evvinia.clamp.CaptionInstruction;

public class CaptionInstructionView extends CaptionInstruction {

    private int id;

    public CaptionInstructionView(final CaptionInstruction other) {
        super(other);
        this.id = other.hashCode();
    }

}
