package com.zalsalin.voice.dvcl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.zalsalin.voice.engine.ShadowOpenSlesSupport;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives OpenSlesSupport as the native engine does: private constructor, initialize, then the
 * calls; what reaches the native side is read from the engine's stand-in.
 */
abstract class EngineHarness
{
    static final long HANDLE = 7L;
    static final int EARPIECE = OpenSlesDeviceTypes.Route.ROUTE_BUILTIN_EARPIECE.getId();
    static final int SPEAKER = OpenSlesDeviceTypes.Route.ROUTE_BUILTIN_SPEAKER.getId();

    Application app;
    AudioManager audioManager;
    OpenSlesSupport support;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void createSupport()
    {
        app = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        ShadowOpenSlesSupport.calls.clear();
        ShadowOpenSlesSupport.outputVolumeStreamType = AudioManager.STREAM_VOICE_CALL;
        stdout = System.out;
        System.setOut(new PrintStream(printed, true));
        support = ReflectionHelpers.callConstructor(OpenSlesSupport.class);
    }

    @After
    public void shutdownSupport()
    {
        if (support.isInitialized()) support.shutdown(HANDLE);
        System.setOut(stdout);
    }

    /** Initializes with RECORD_AUDIO granted and drops the initial volume report. */
    void initialize(boolean usbDeviceSupported)
    {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(OpenSlesSupport.INIT_SUCCESS, support.initialize(app, HANDLE, true, usbDeviceSupported));
        await(() -> ShadowOpenSlesSupport.calls.removeIf(call -> call.startsWith("nativeOnVolumeChange")));
    }

    /** What the stand-in printed, native logs among it. */
    String printed()
    {
        return printed.toString();
    }

    /** Waits up to five seconds for the support thread to get there. */
    static void await(BooleanSupplier done)
    {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
        {
            try { Thread.sleep(20); } catch (InterruptedException e) {}
        }
    }

    /** Waits for the native side to have this many calls, then returns them. */
    static List<String> awaitCalls(int count)
    {
        await(() -> ShadowOpenSlesSupport.calls.size() >= count);
        return new ArrayList<String>(ShadowOpenSlesSupport.calls);
    }

    static void assertCalls(String... expected)
    {
        assertEquals(Arrays.asList(expected), awaitCalls(expected.length));
    }

    /** Lets the support thread run more than one poll, for calls that must not come. */
    static void waitPolls()
    {
        try { Thread.sleep(2 * OpenSlesSupport.MONITOR_THREAD_POLL_PERIOD); } catch (InterruptedException e) {}
    }
}
