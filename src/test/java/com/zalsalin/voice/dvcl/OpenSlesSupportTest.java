/*
 * Covers OpenSlesSupport's lifecycle and the calls the engine makes on it: initialize and its
 * refusals, shutdown, mode and route setting, volume reports, native audio properties, the dump
 * and where logs go. Changes made directly on AudioManager reach native only through the support
 * thread's polling. Tests that expect silence therefore wait two poll periods before asserting an
 * empty call list. Private state such as supportStarted, NLog and the Bluetooth listener is read
 * with ReflectionHelpers.
 */
package com.zalsalin.voice.dvcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.provider.Settings;
import android.util.Log;

import com.zalsalin.voice.engine.ShadowOpenSlesSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OpenSlesSupportTest extends EngineHarness
{
    private boolean receiverRegistered()
    {
        // The support's receiver counts as registered when one answers the SCO audio-state action.
        return shadowOf(app).hasReceiverForIntent(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
    }

    private int volumeObservers()
    {
        // Counts observers on the system settings URI, where the volume observer is registered.
        return shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size();
    }

    @Test
    public void initializeSetsUpAndReportsTheVolume()
    {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Volume 3 on the voice-call stream, which the harness sets as the engine's stream. It is
        // reported as 3 divided by the stream maximum.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        float volume = 3f / audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

        assertEquals(OpenSlesSupport.INIT_SUCCESS, support.initialize(app, HANDLE, true, false));

        assertTrue(support.isInitialized());
        assertTrue(receiverRegistered());
        assertEquals(1, volumeObservers());
        assertCalls("nativeOnVolumeChange(" + volume + ")");
        // A second initialize with another handle fails and leaves the first one in place.
        assertEquals(OpenSlesSupport.INIT_FAILED, support.initialize(app, HANDLE + 1, true, false));
        assertTrue(support.isInitialized());
    }

    @Test
    public void initializeRefusals()
    {
        // RECORD_AUDIO has not been granted yet, so initialize refuses and registers nothing.
        assertEquals(OpenSlesSupport.INIT_INSUF_PERM, support.initialize(app, HANDLE, true, false));
        assertFalse(support.isInitialized());
        assertFalse(receiverRegistered());

        // The engine refuses a null handle
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With permission granted, a 0 handle still fails, and no receiver, observer or native
        // call is left behind.
        assertEquals(OpenSlesSupport.INIT_FAILED, support.initialize(app, 0L, true, false));
        assertFalse(support.isInitialized());
        assertFalse(receiverRegistered());
        assertEquals(0, volumeObservers());
        waitPolls();
        assertCalls();
    }

    @Test
    public void shutdownReleasesEverything()
    {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        initialize(false);
        // SCO is on before shutdown, so the test can show that shutdown turns it off.
        audioManager.setBluetoothScoOn(true);

        assertTrue(support.shutdown(HANDLE));

        assertFalse(support.isInitialized());
        assertFalse(receiverRegistered());
        assertEquals(0, volumeObservers());
        assertFalse(audioManager.isBluetoothScoOn());
        assertFalse(adapter.hasActiveProfileProxy(BluetoothProfile.HEADSET));
        assertTrue(printed().contains("OSLS012: Support thread stopped"));
        // Native is shut down, so logs go to android.util.Log again
        ReflectionHelpers.<OpenSlesSupport.NativeLogWrapper>getField(support, "NLog").w("ID5", "after shutdown");
        assertFalse(printed().contains("ID5"));
        // Nothing polls any more
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        waitPolls();
        assertCalls();
    }

    @Test
    public void startSupportNeedsInitialize()
    {
        // Before initialize, startSupport only logs OSLS035 under DV and leaves supportStarted
        // false.
        support.startSupport();
        assertFalse((Boolean) ReflectionHelpers.getField(support, "supportStarted"));
        assertEquals("OSLS035:startSupport() Java opensles support not initialized",
                     ShadowLog.getLogsForTag("DV").get(0).msg);

        initialize(false);
        support.startSupport();
        assertTrue((Boolean) ReflectionHelpers.getField(support, "supportStarted"));
        support.stopSupport();
        assertFalse((Boolean) ReflectionHelpers.getField(support, "supportStarted"));
    }

    @Test
    public void setModeAndModeChangedOutside()
    {
        initialize(false);

        // A mode set through the support is returned and not reported back. A mode change made
        // directly on AudioManager is reported with the old and new mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, support.setMode(AudioManager.MODE_IN_COMMUNICATION));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, support.getMode());
        waitPolls();
        assertCalls();

        audioManager.setMode(AudioManager.MODE_IN_CALL);
        assertCalls("nativeOnModeChange(" + AudioManager.MODE_IN_COMMUNICATION + ", " + AudioManager.MODE_IN_CALL + ")");
    }

    @Test
    public void setRouteAndSpeakerSwitchedOutside()
    {
        initialize(false);

        // Speaker plus A2DP turns both on but returns only the speaker bit. The unknown 0x100 bit
        // is dropped and logged as other(256).
        assertEquals(SPEAKER, support.setRoute(SPEAKER | OpenSlesDeviceTypes.Route.ROUTE_BLUETOOTH_A2DP.getId()));
        assertTrue(audioManager.isSpeakerphoneOn());
        assertTrue(audioManager.isBluetoothA2dpOn());
        assertEquals(EARPIECE, support.setRoute(EARPIECE | 0x100));
        assertFalse(audioManager.isSpeakerphoneOn());
        assertTrue(printed().contains("OSLS016: Unknown route: other(256)"));
        // Route 0 with no extra devices resolves to the earpiece and sends nothing.
        assertEquals(EARPIECE, support.setRoute(0));
        waitPolls();
        assertCalls();

        audioManager.setSpeakerphoneOn(true);
        // Switching the speaker on outside the support is reported as earpiece to speaker.
        assertCalls("nativeOnRouteChange(" + EARPIECE + ", " + SPEAKER + ")");
    }

    @Test
    public void volumeChangesOnTheEnginesStream()
    {
        initialize(false);
        // The engine's stream is switched to music after initialize, and setInitialOutputVolume
        // reads that stream: 5 divided by the music maximum.
        ShadowOpenSlesSupport.outputVolumeStreamType = AudioManager.STREAM_MUSIC;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        float volume = 5f / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        support.setInitialOutputVolume();
        assertCalls("nativeOnVolumeChange(" + volume + ")");

        // An unrelated setting leaves the volume alone: nothing is reported
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        // The first notify, with the volume unchanged, sends nothing. After lowering the volume to
        // 2, the second notify reports 2 divided by the maximum.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        float lower = 2f / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertCalls("nativeOnVolumeChange(" + volume + ")", "nativeOnVolumeChange(" + lower + ")");
    }

    /** The audio HAL's primary output, as AudioManager.getProperty reads it. */
    @Implements(AudioSystem.class)
    public static class ShadowPrimaryOutput
    {
        /**
         * Fixed primary output rate and frame count, so the native sample rate and block size read
         * back as 48000 and 192.
         */
        @Implementation
        protected static int getPrimaryOutputSamplingRate() { return 48000; }

        @Implementation
        protected static int getPrimaryOutputFrameCount() { return 192; }
    }

    @Test
    @Config(shadows = ShadowPrimaryOutput.class)
    public void nativeAudioProperties()
    {
        initialize(false);
        assertEquals(48000, support.getNativeSampleRate());
        assertEquals(192, support.getNativeBlockSize());
    }

    @Test
    public void dumpListsStateAndFeatures()
    {
        FeatureInfo microphone = new FeatureInfo();
        microphone.name = "android.hardware.microphone";
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(microphone);
        initialize(false);

        // Lines start with the "> " prefix, and features sit one level deeper with the prefix
        // twice.
        String dump = support.dump("> ", ",");

        assertTrue(dump.contains("> nativeHandle: 7\n"));
        assertTrue(dump.contains("> isNativeInitialized: true\n"));
        assertTrue(dump.contains("> isBluetoothScoOn: false\n"));
        assertTrue(dump.contains("> > android.hardware.microphone: "));
    }

    @Test
    public void logsGoToAndroidLogUntilNativeInit()
    {
        // Before initialize, logs go to android.util.Log under DV as "id:text". d1 is DEBUG, n is
        // INFO and e is ERROR.
        OpenSlesSupport.NativeLogWrapper log = ReflectionHelpers.getField(support, "NLog");
        log.d1("ID1", "debug");
        log.n("ID2", "notice");
        log.e("ID3", "error");
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("DV").get(0).type);
        assertEquals("ID1:debug", ShadowLog.getLogsForTag("DV").get(0).msg);
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("DV").get(1).type);
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("DV").get(2).type);

        // After initialize, the warning appears in the printed native log as "native log 32 ID4:
        // warning" and not in Log.
        initialize(false);
        log.w("ID4", "warning");
        assertTrue(printed().contains("native log 32 ID4: warning"));
        assertFalse(ShadowLog.getLogsForTag("DV").toString().contains("ID4"));

        // Each route bit is listed with a "|" prefix and unknown bits are added as other(n). For
        // example, 0x140 gives USB_DEVICE for 0x40 plus other(256) for 0x100, and 0 gives "none".
        assertEquals("|SPEAKER|EARPIECE", OpenSlesSupport.routeToString(SPEAKER | EARPIECE));
        assertEquals("none", OpenSlesSupport.routeToString(0));
        assertEquals("|USB_DEVICEother(256)", OpenSlesSupport.routeToString(0x140));
        // Known modes print their name; an unknown value such as 42 prints UNDEFINED(42).
        assertEquals("IN_COMMUNICATION", OpenSlesSupport.modeToString(AudioManager.MODE_IN_COMMUNICATION));
        assertEquals("UNDEFINED(42)", OpenSlesSupport.modeToString(42));
    }
}
