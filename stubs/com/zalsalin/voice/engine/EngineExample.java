/*
 * The start: plays the native voice engine's part, under Robolectric, which hosts the Android side
 * here. It makes OpenSlesSupport through its private constructor and calls it by name, as JNI does,
 * then prints what each call returns and every native call it received. Run it with
 * mvn -q -B test -Dtest=EngineExample; it is not part of the test run.
 */
package com.zalsalin.voice.engine;

import android.Manifest;
import android.app.Application;
import android.media.AudioManager;

import com.zalsalin.voice.dvcl.OpenSlesSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EngineExample
{
    @Test
    public void run() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The app's user grants the microphone
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        long nativeHandle = 1L;
        int speaker = 0x0002;

        OpenSlesSupport support = ReflectionHelpers.callConstructor(OpenSlesSupport.class);
        System.out.println("initialize: " + support.initialize(app, nativeHandle, true, true));
        ReflectionHelpers.callInstanceMethod(support, "startSupport");
        int mode = support.setMode(AudioManager.MODE_IN_COMMUNICATION);
        System.out.println("setMode: " + OpenSlesSupport.modeToString(mode));
        int route = support.setRoute(speaker);
        System.out.println("setRoute: " + OpenSlesSupport.routeToString(route));
        ReflectionHelpers.callInstanceMethod(support, "setInitialOutputVolume");
        Thread.sleep(OpenSlesSupport.MONITOR_THREAD_POLL_PERIOD);
        System.out.print(support.dump("  ", ", "));
        System.out.println("shutdown: " + support.shutdown(nativeHandle));

        System.out.println("Native calls received:");
        for (String call : ShadowOpenSlesSupport.calls)
        {
            System.out.println("  " + call);
        }
    }
}
