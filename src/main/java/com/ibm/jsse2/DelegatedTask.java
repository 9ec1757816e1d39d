/*
 * Holds the progress and failure of a task that subclasses run; subclasses set state and exception
 * themselves.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * A step of a handshake that task mode runs apart: state 0 while pending, 1 when done,
 * 2 when it failed with its exception.
 */
abstract class DelegatedTask implements Runnable {

    int state;
    IOException exception;

    int getState() {
        return state;
    }
}
