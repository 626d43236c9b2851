package com.fenvetra.ee.agent.util.io;

import java.io.PrintStream;

/**
 * The agent's console, for the few messages printed outside its log.
 */
public class Console {

    public static PrintStream out() {
        return System.out;
    }
}
