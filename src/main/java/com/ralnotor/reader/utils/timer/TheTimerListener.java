/*
 * A single callback, handed the TheTimerInfo the listener was registered with.
 */
package com.ralnotor.reader.utils.timer;

/**
 * Ticked by TheTimer through the TheTimerInfo it was registered with.
 */
public interface TheTimerListener {
    void theTimeHasCome(TheTimerInfo info);
}
