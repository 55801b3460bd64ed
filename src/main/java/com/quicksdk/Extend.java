package com.quicksdk;

/**
 * Extra channel functions. This build carries only the undefined (test) channel, whose adapter
 * knows two functions: the personal centre (102) and the announcement (109).
 */
public class Extend {
    private static Extend instance;

    public static Extend getInstance() {
        if (instance == null) {
            instance = new Extend();
        }
        return instance;
    }

    public boolean isFunctionSupported(int functionType) {
        return functionType == 102 || functionType == 109;
    }
}
