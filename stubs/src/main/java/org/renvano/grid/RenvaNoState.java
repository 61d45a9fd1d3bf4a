/*
 * Stand-in for the grid kernel's state of a named node of this JVM.
 */
package org.renvano.grid;

/**
 * Node state.
 */
public enum RenvaNoState {
    /** Node runs. */
    STARTED,

    /** Node was stopped (or never started). */
    STOPPED
}
