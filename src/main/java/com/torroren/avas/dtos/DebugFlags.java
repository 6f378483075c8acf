package com.torroren.avas.dtos;

/**
 * This class provides debug flags, which enable you to manipulate the AVAS behavior.
 */
public class DebugFlags {
    public DebugFlags(boolean shouldUncleanShutdownCrash)
    {
        this.crashOnUncleanShutdown = shouldUncleanShutdownCrash;
    }
    /**
     * This is set only in the constructor, and the class has no setter.
     */
    boolean crashOnUncleanShutdown;
}
