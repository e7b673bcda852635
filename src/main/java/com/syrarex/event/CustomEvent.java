/*
 * An empty marker class: the event's type alone carries its meaning, so it has no fields.
 */
package com.syrarex.event;

/**
 * Posted by the main screen on each resume; its receiver decides whether the periodic
 * operator traffic check is due.
 */
public class CustomEvent {

    public CustomEvent()
    {
    }
}
