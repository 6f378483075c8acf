package com.torroren.avcore;

public class CoreInfo
{
    static
    {
        System.loadLibrary("avcore-wrapper");
    }

    //this method's return is a string that has the SDK version
    public static native String version();
}
