/* Part of the root shell stand-in (see RootTools). */
package com.stericson.RootTools.exceptions;

public class RootDeniedException extends Exception {
    public RootDeniedException(String message) {
        super(message);
    }
}
