/*
 * Base class for the content handlers that Manager asks to handle a link, reinitialise and rebuild
 * after a context change.
 */
package com.ralnotor.reader.ui.components;

import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;

public abstract class Mediator {

    public void postLowLevelJump() {
    }

    public abstract boolean lowLevelJump(JumpLink link, JumpState state);

    public abstract void init();

    public abstract void contextReset();
}
