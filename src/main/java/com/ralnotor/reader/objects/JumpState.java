/*
 * Both flags start false, so a fresh JumpState means the link was not handled.
 */
package com.ralnotor.reader.objects;

/**
 * The result of one jump, as the mediators report it to Manager.jump: handled when a mediator
 * took the link, exclusive when no other mediator may take it as well.
 */
public class JumpState {
    public boolean handled;
    public boolean exclusive;
}
