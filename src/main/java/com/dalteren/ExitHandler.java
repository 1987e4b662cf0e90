package com.dalteren;

/**
 * An interface to use for redirecting System.exit() calls.
 */
public interface ExitHandler {

    /**
     * Receives the status code that would have gone to System.exit.
     */
    void exit(int syscode);
    
    boolean hasExited();
    
}
