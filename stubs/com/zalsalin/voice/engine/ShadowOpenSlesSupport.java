/*
 * Stand-in for the native voice engine (C/C++, not in this repository) that loads OpenSlesSupport
 * over JNI. Under Robolectric it answers the native methods of OpenSlesSupport: it keeps the handle
 * the way the engine does, prints what is logged, and records every event call in order so that the
 * example and the tests can read what reached the native side. It is not the engine.
 */
package com.zalsalin.voice.engine;

import android.media.AudioManager;

import com.zalsalin.voice.dvcl.OpenSlesSupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(OpenSlesSupport.class)
public class ShadowOpenSlesSupport
{
    // Event calls received, oldest first, such as "nativeOnRouteChange(1, 2)"
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    // The stream the engine plays on
    public static int outputVolumeStreamType = AudioManager.STREAM_VOICE_CALL;

    @RealObject
    private OpenSlesSupport realObject;

    @Implementation
    protected boolean nativeInitialize(long nativeHandle)
    {
        // The engine refuses a null handle and otherwise stores it in the Java object over JNI
        if (nativeHandle == 0L) return false;
        ReflectionHelpers.setField(realObject, "nativeHandle", nativeHandle);
        return true;
    }

    @Implementation
    protected boolean nativeShutdown(long nativeHandle)
    {
        return true;
    }

    @Implementation
    protected void nativeLog(int logLevel, String logMessageId, String logMessage)
    {
        System.out.println("native log " + logLevel + " " + logMessageId + ": " + logMessage);
    }

    @Implementation
    protected void nativeOnRouteChange(int from, int to)
    {
        record("nativeOnRouteChange(" + from + ", " + to + ")");
    }

    @Implementation
    protected void nativeOnModeChange(int from, int to)
    {
        record("nativeOnModeChange(" + from + ", " + to + ")");
    }

    @Implementation
    protected void nativeOnDeviceEvent(int type, int op, String name, int hasMic)
    {
        record("nativeOnDeviceEvent(" + type + ", " + op + ", " + name + ", " + hasMic + ")");
    }

    @Implementation
    protected void nativeOnVolumeChange(float volume)
    {
        record("nativeOnVolumeChange(" + volume + ")");
    }

    @Implementation
    protected int getOutputVolumeStreamType()
    {
        return outputVolumeStreamType;
    }

    private static void record(String call)
    {
        System.out.println("native " + call);
        calls.add(call);
    }
}
