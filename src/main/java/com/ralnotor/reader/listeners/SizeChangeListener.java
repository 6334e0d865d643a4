/*
 * Two callbacks: one for the new width and height, one for the new button size.
 */
package com.ralnotor.reader.listeners;

/**
 * Told by Manager when the screen size or the button size changes.
 */
public interface SizeChangeListener {
    void sizeChanged(int width, int height);

    void buttonSizeChanged(int buttonSize);
}
