/*
 * Checks how OpenSlesSupport turns platform device events into native device-event and
 * route-change calls, with Robolectric shadows for AudioManager, UsbManager and Bluetooth. Each
 * test initializes through the harness and feeds in events. Some go through the shadow
 * audio-device callbacks, followed by idling the main looper so the callbacks run. Others are
 * handed straight to the BroadcastReceiver that OpenSlesSupport registered. The recorded native
 * calls are then compared as text built by event(). assertCalls compares the whole list in order,
 * so both the count and the sequence of native calls matter.
 */
package com.zalsalin.voice.dvcl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioDevicePort;
import android.media.AudioFormat;
import android.media.AudioGain;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcelable;

import com.zalsalin.voice.engine.ShadowOpenSlesSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OpenSlesSupportEventsTest extends EngineHarness
{
    /**
     * Numeric ids as the native side receives them. Expected strings are built from the enums, so
     * the tests follow the enum values rather than fixed numbers.
     */
    static final int HEADSET_PLUG = OpenSlesDeviceTypes.DeviceType.DEVICE_TYPE_HEADSET_PLUG.getId();
    static final int BLUETOOTH_SCO = OpenSlesDeviceTypes.DeviceType.DEVICE_TYPE_BLUETOOTH_SCO.getId();
    static final int USB_DEVICE = OpenSlesDeviceTypes.DeviceType.DEVICE_TYPE_USB_DEVICE.getId();
    static final int ADD = OpenSlesDeviceTypes.DeviceOp.DEVICE_OP_ADD.getId();
    static final int REM = OpenSlesDeviceTypes.DeviceOp.DEVICE_OP_REM.getId();
    static final int NO = OpenSlesDeviceTypes.HasMic.HAS_MIC_NO.getId();
    static final int YES = OpenSlesDeviceTypes.HasMic.HAS_MIC_YES.getId();
    static final int UNKNOWN = OpenSlesDeviceTypes.HasMic.HAS_MIC_UNKNOWN.getId();
    static final int SCO = OpenSlesDeviceTypes.Route.ROUTE_BLUETOOTH_SCO.getId();

    static String event(int type, int op, String name, int hasMic)
    {
        // Same text the shadow records for a device event, so expected and recorded lists compare
        // as plain strings. Removals and callback-reported wired devices carry an empty name in
        // the assertions below.
        return "nativeOnDeviceEvent(" + type + ", " + op + ", " + name + ", " + hasMic + ")";
    }

    /** An audio device as the platform describes it: internal type, name, rates and channel masks. */
    static AudioDeviceInfo audioDevice(int internalType, String name, int[] rates, int[] channelMasks)
    {
        // AudioHandle is a hidden class, so it is loaded by name from AudioDevicePort's class
        // loader and built with id 1. Every device made here has that same handle id.
        Class<?> handleClass = ReflectionHelpers.loadClass(AudioDevicePort.class.getClassLoader(), "android.media.AudioHandle");
        Object handle = ReflectionHelpers.callConstructor(handleClass, ClassParameter.from(int.class, 1));
        // The ClassParameter types must match the hidden constructor's parameter list exactly, or
        // callConstructor finds no constructor. Only the name, rates, channel masks and internal
        // type vary. The rest are empty arrays, one 16-bit PCM format, no gains and an empty
        // string.
        AudioDevicePort port = ReflectionHelpers.callConstructor(AudioDevicePort.class,
            new ClassParameter<Object>(handleClass, handle),
            ClassParameter.from(String.class, name),
            ClassParameter.from(int[].class, rates),
            ClassParameter.from(int[].class, channelMasks),
            ClassParameter.from(int[].class, new int[0]),
            ClassParameter.from(int[].class, new int[] { AudioFormat.ENCODING_PCM_16BIT }),
            ClassParameter.from(AudioGain[].class, new AudioGain[0]),
            ClassParameter.from(int.class, internalType),
            ClassParameter.from(String.class, ""),
            ClassParameter.from(int[].class, new int[0]),
            ClassParameter.from(int[].class, new int[0]));
        // AudioDeviceInfo maps the port's internal type to its public type, which is how the
        // DEVICE_IN and DEVICE_OUT constants passed in become headset or USB devices.
        return new AudioDeviceInfo(port);
    }

    /** A USB device with one interface of the given class and subclass. */
    static UsbDevice usbDevice(int vendorId, int interfaceClass, int interfaceSubclass)
    {
        // One configuration with a single interface. OpenSlesSupport goes by the interface class
        // and subclass: class 1 subclass 2 is matched in the USB callback test, while class 1
        // subclass 1 is not.
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new Parcelable[] { new UsbInterface(0, 0, "audio", interfaceClass, interfaceSubclass, 0) });
        // The device name ends in the vendor id, so each vendor id gets its own device name. The
        // 0xabcd product id, "Maker" and "Desk Speaker" are the values read back by the USB tests.
        return new UsbDevice.Builder("/dev/bus/usb/001/" + vendorId, vendorId, 0xabcd, 0, 0, 0, "Maker", "Desk Speaker", "1.0",
            new UsbConfiguration[] { configuration }, "serial", true, true, false, false, false)
            .build(new IUsbSerialReader.Stub()
            {
                // UsbDevice.Builder.build needs a serial reader; this one returns the same serial
                // for any package.
                @Override
                public String getSerial(String packageName) { return "serial"; }
            });
    }

    private ShadowAudioManager platform()
    {
        // ShadowAudioManager lets the tests add and remove input and output devices and notify
        // registered device callbacks.
        return shadowOf(audioManager);
    }

    private static void idleMain()
    {
        // Tests idle the main looper after each device change so that the notified callbacks have
        // run before any native calls are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BroadcastReceiver receiver()
    {
        // Takes the first receiver registered for the SCO audio-state action. The tests then call
        // onReceive on it directly with any intent, which skips intent-filter matching.
        return shadowOf(app).getReceiversForIntent(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)).get(0);
    }

    @Test
    public void wiredHeadsetAndHeadphonesThroughTheDeviceCallback()
    {
        // USB support is off here, so only wired events are expected.
        initialize(false);
        AudioDeviceInfo headsetMic = audioDevice(AudioSystem.DEVICE_IN_WIRED_HEADSET, "Headset", new int[] { 48000 }, new int[] { AudioFormat.CHANNEL_IN_MONO });
        AudioDeviceInfo headset = audioDevice(AudioSystem.DEVICE_OUT_WIRED_HEADSET, "Headset", new int[] { 48000 }, new int[] { AudioFormat.CHANNEL_OUT_STEREO });
        AudioDeviceInfo headphones = audioDevice(AudioSystem.DEVICE_OUT_WIRED_HEADPHONE, "Phones", new int[] { 48000 }, new int[] { AudioFormat.CHANNEL_OUT_STEREO });

        // A mic input is reported with a microphone (YES), and each of the two wired outputs
        // without one (NO). These give the first three expected events, in this order.
        platform().addInputDevice(headsetMic, true);
        platform().addOutputDevice(headset, true);
        platform().addOutputDevice(headphones, true);
        idleMain();
        // While wired devices are present, setRoute(0) resolves to the wired headset route.
        assertEquals(OpenSlesDeviceTypes.Route.ROUTE_WIRED_HEADSET.getId(), support.setRoute(0));
        // Removing one of the two wired outputs sends a removal with an empty name and UNKNOWN
        // microphone. Afterwards setRoute(0) gives the earpiece, even though the headset output
        // and mic were not removed.
        platform().removeOutputDevice(headphones, true);
        idleMain();

        assertCalls(event(HEADSET_PLUG, ADD, "", YES), event(HEADSET_PLUG, ADD, "", NO), event(HEADSET_PLUG, ADD, "", NO),
                    event(HEADSET_PLUG, REM, "", UNKNOWN));
        assertEquals(EARPIECE, support.setRoute(0));

        // Shutdown unregisters the callback, so a device plugged in afterwards reaches nothing
        support.shutdown(HANDLE);
        // Logs are cleared and printed output is captured after shutdown. Anything the late device
        // change produced would then show up as a new DV log or as a difference in the printed
        // text.
        ShadowLog.clear();
        String printed = printed();
        platform().addOutputDevice(headphones, true);
        idleMain();
        assertTrue(ShadowLog.getLogsForTag("DV").isEmpty());
        assertEquals(printed, printed());
    }

    @Test
    public void usbAudioDeviceThroughTheDeviceCallback()
    {
        // Only the one with an audio streaming interface is the sink's
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice(0x1234, 1, 2), true);
        // Vendor 0x9999 has interface class 1 subclass 1 and is not matched, so the reported
        // device carries vendor 0x1234. Both are registered in UsbManager before initialize.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice(0x9999, 1, 1), true);
        initialize(true);
        // The source offers 16000 Hz mono and the sink 44100 and 48000 Hz stereo. These become the
        // capture and playback values asserted below.
        AudioDeviceInfo source = audioDevice(AudioSystem.DEVICE_IN_USB_DEVICE, "USB Desk Speaker", new int[] { 16000 }, new int[] { AudioFormat.CHANNEL_IN_MONO });
        AudioDeviceInfo sink = audioDevice(AudioSystem.DEVICE_OUT_USB_DEVICE, "USB Desk Speaker", new int[] { 44100, 48000 }, new int[] { AudioFormat.CHANNEL_OUT_STEREO });
        // UsbManager already lists both devices, but no USB audio device is known until the audio
        // callback reports one.
        assertNull(support.getUsbAudioDevice());

        platform().addInputDevice(source, true);
        platform().addOutputDevice(sink, true);
        idleMain();

        // Source and sink together give one ADD with a microphone. getProductName returns the
        // AudioDeviceInfo name "USB Desk Speaker", while the manufacturer and ids come from the
        // matching UsbDevice.
        assertCalls(event(USB_DEVICE, ADD, "USB Desk Speaker", YES));
        OpenSlesUsbDevice device = support.getUsbAudioDevice();
        assertEquals("Maker", device.getManufacturerName());
        assertEquals("USB Desk Speaker", device.getProductName());
        assertEquals(0x1234, device.getVendorId());
        assertEquals(0xabcd, device.getProductId());
        assertTrue(device.hasSource());
        // Channel counts are derived from the masks: mono input gives 1 and stereo output gives 2.
        // Rates are passed through in the order listed.
        assertArrayEquals(new int[] { 1 }, device.getCaptureChannels());
        assertArrayEquals(new int[] { 16000 }, device.getCaptureRates());
        assertArrayEquals(new int[] { 2 }, device.getPlaybackChannels());
        assertArrayEquals(new int[] { 44100, 48000 }, device.getPlaybackRates());
        // With a USB device known, setRoute(0) resolves to the USB route.
        assertEquals(OpenSlesDeviceTypes.Route.ROUTE_USB_DEVICE.getId(), support.setRoute(0));

        // The source going leaves the device; the sink going removes it
        platform().removeInputDevice(source, true);
        idleMain();
        // Removing only the source sends no event and keeps the device. Removing the sink then
        // sends REM and clears it.
        assertTrue(support.getUsbAudioDevice() != null);
        platform().removeOutputDevice(sink, true);
        idleMain();
        assertCalls(event(USB_DEVICE, ADD, "USB Desk Speaker", YES), event(USB_DEVICE, REM, "", UNKNOWN));
        assertNull(support.getUsbAudioDevice());

        // A sink alone has no microphone
        platform().addOutputDevice(sink, true);
        idleMain();
        // Re-adding only the sink gives a third event, this time with NO microphone, and a device
        // with no source.
        assertEquals(event(USB_DEVICE, ADD, "USB Desk Speaker", NO), awaitCalls(3).get(2));
        assertFalse(support.getUsbAudioDevice().hasSource());
    }

    @Test
    public void usbDevicesIgnoredWithoutUsbSupport()
    {
        initialize(false);
        // Without USB support a USB output yields no event and no device. waitPolls gives any late
        // call time to appear before the empty list is asserted.
        platform().addOutputDevice(audioDevice(AudioSystem.DEVICE_OUT_USB_DEVICE, "USB Desk Speaker", new int[] { 48000 }, new int[] { AudioFormat.CHANNEL_OUT_STEREO }), true);
        idleMain();
        waitPolls();
        assertCalls();
        assertNull(support.getUsbAudioDevice());
    }

    private static Intent headsetPlug(int state, Integer microphone, String name)
    {
        // Each extra is left out when its argument is null, so the receiver's defaults get tested.
        // A missing microphone extra gives UNKNOWN and a missing name gives "(Unknown)".
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state);
        if (microphone != null) intent.putExtra("microphone", microphone);
        if (name != null) intent.putExtra("name", name);
        return intent;
    }

    private static Intent usbPlug(int state, boolean hasPlayback, boolean hasCapture)
    {
        // Card 5, device 0, with playback and capture flags. In the expected events, hasCapture
        // decides YES or NO for the microphone.
        return new Intent("android.media.action.USB_AUDIO_DEVICE_PLUG").putExtra("state", state)
            .putExtra("card", 5).putExtra("device", 0)
            .putExtra("hasPlayback", hasPlayback).putExtra("hasCapture", hasCapture);
    }

    @Test
    public void plugBroadcasts()
    {
        initialize(true);
        BroadcastReceiver receiver = receiver();

        // Eleven intents produce seven native events. Headset state 2 is only logged, the dock and
        // unrelated actions are only printed, and the USB plug with hasPlayback false sends
        // nothing.
        receiver.onReceive(app, headsetPlug(1, 1, "Wired"));
        receiver.onReceive(app, headsetPlug(1, 0, null));
        receiver.onReceive(app, headsetPlug(1, null, "Wired"));
        receiver.onReceive(app, headsetPlug(0, null, null));
        receiver.onReceive(app, headsetPlug(2, null, null));
        receiver.onReceive(app, usbPlug(1, false, true));
        receiver.onReceive(app, usbPlug(1, true, true));
        receiver.onReceive(app, usbPlug(1, true, false));
        receiver.onReceive(app, usbPlug(0, true, false));
        receiver.onReceive(app, new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
        receiver.onReceive(app, new Intent("com.example.OTHER").putExtra("extra", 1));

        assertCalls(event(HEADSET_PLUG, ADD, "Wired", YES), event(HEADSET_PLUG, ADD, "(Unknown)", NO),
                    event(HEADSET_PLUG, ADD, "Wired", UNKNOWN), event(HEADSET_PLUG, REM, "", UNKNOWN),
                    event(USB_DEVICE, ADD, "USB Audio Device", YES), event(USB_DEVICE, ADD, "USB Audio Device", NO),
                    event(USB_DEVICE, REM, "", UNKNOWN));
        // The OSLS codes are checked in the printed output, where the harness captures them.
        assertTrue(printed().contains("OSLS017: Unknown ACTION_HEADSET_PLUG state: 2"));
        assertTrue(printed().contains("ACTION_DOCK_EVENT: "));
        assertTrue(printed().contains("OSLS018: Unexpected intent action: com.example.OTHER"));
        // No ALSA card 5 here: the device is announced, but not kept
        assertNull(support.getUsbAudioDevice());
    }

    private BluetoothDevice headsetDevice(String address, String name)
    {
        // The name set on the shadow is the one the Bluetooth events carry.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** A Bluetooth headset profile whose proxy connects at initialize with these headsets. */
    private BluetoothHeadset headsetProfile(BluetoothDevice... devices)
    {
        // Connected devices are put on the shadow headset, and the proxy is registered on the
        // default adapter before initialize. The tests then expect the support to announce these
        // devices during initialize.
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        for (BluetoothDevice device : devices) shadowOf(headset).addConnectedDevice(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        return headset;
    }

    private BluetoothProfile.ServiceListener serviceListener()
    {
        // The service listener is private, so it is read reflectively to simulate the headset
        // service disconnecting or reconnecting.
        return ReflectionHelpers.getField(support, "btServiceListener");
    }

    private static Intent connectionState(int state, BluetoothDevice device)
    {
        // A connection-state broadcast naming one device and its new state.
        return new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
            .putExtra(BluetoothProfile.EXTRA_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    @Test
    public void bluetoothHeadsetProxyAndConnections()
    {
        // Both connect permissions are granted, and both headsets present at initialize are
        // announced with UNKNOWN microphone.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = headsetDevice("00:11:22:33:44:55", "Car Kit");
        headsetProfile(device, headsetDevice("00:11:22:33:44:66", "Ear Piece"));
        initialize(false);
        assertCalls(event(BLUETOOTH_SCO, ADD, "Car Kit", UNKNOWN), event(BLUETOOTH_SCO, ADD, "Ear Piece", UNKNOWN));

        // A service disconnect sends a single REM for the SCO device type, not one per headset.
        serviceListener().onServiceDisconnected(BluetoothProfile.HEADSET);
        // The first CONNECTED broadcast sends nothing. Only after off-call SCO is reported
        // available does the second one add Car Kit again.
        receiver().onReceive(app, connectionState(BluetoothHeadset.STATE_CONNECTED, device));
        platform().setIsBluetoothScoAvailableOffCall(true);
        receiver().onReceive(app, connectionState(BluetoothHeadset.STATE_CONNECTED, device));
        support.startBluetoothSco();
        // After startBluetoothSco, the DISCONNECTED broadcast sends REM and expectedScoStarted
        // ends up false.
        receiver().onReceive(app, connectionState(BluetoothHeadset.STATE_DISCONNECTED, device));

        assertCalls(event(BLUETOOTH_SCO, ADD, "Car Kit", UNKNOWN), event(BLUETOOTH_SCO, ADD, "Ear Piece", UNKNOWN),
                    event(BLUETOOTH_SCO, REM, "", UNKNOWN),
                    event(BLUETOOTH_SCO, ADD, "Car Kit", UNKNOWN), event(BLUETOOTH_SCO, REM, "", UNKNOWN));
        assertFalse(support.expectedScoStarted);
    }

    @Test
    public void bluetoothWithoutHeadsetsOrPermission()
    {
        // Only BLUETOOTH is granted. A headset profile with no devices logs OSLS021 under the DV
        // tag at initialize.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        headsetProfile();
        initialize(false);
        assertTrue(ShadowLog.getLogsForTag("DV").toString()
                   .contains("OSLS021:Bluetooth service connected with headset profile but no devices found"));

        // BLUETOOTH_CONNECT is not granted
        BluetoothDevice device = headsetDevice("00:11:22:33:44:55", "Car Kit");
        // Reading this device throws SecurityException, as it would without BLUETOOTH_CONNECT.
        shadowOf(device).setShouldThrowSecurityExceptions(true);
        // The proxy is handed to the listener directly. The exception is caught and printed as
        // OSLS024, and no native event follows.
        serviceListener().onServiceConnected(BluetoothProfile.HEADSET, headsetProfile(device));
        assertTrue(printed().contains("OSLS024: Security exception attempting to use bluetooth services"));
        waitPolls();
        assertCalls();
    }

    /** Counts what is asked of AudioManager for SCO. */
    @Implements(AudioManager.class)
    public static class ShadowScoAudioManager extends ShadowAudioManager
    {
        /**
         * Static counts that outlive a single test, so the test resets them first.
         */
        static int starts;
        static int stops;

        /**
         * Counts the request instead of acting on it.
         */
        @Implementation
        protected void startBluetoothSco() { starts++; }

        @Implementation
        protected void stopBluetoothSco() { stops++; }
    }

    @Test
    @Config(shadows = ShadowScoAudioManager.class)
    public void bluetoothScoRequestsAndAudioState()
    {
        // Reset because the counts are static.
        ShadowScoAudioManager.starts = ShadowScoAudioManager.stops = 0;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        headsetProfile(headsetDevice("00:11:22:33:44:55", "Car Kit"));
        initialize(false);
        // Drops the SCO device event from initialize so later assertions see only route changes.
        ShadowOpenSlesSupport.calls.clear();

        // Repeated starts and stops each reach AudioManager once.
        support.startBluetoothSco();
        support.startBluetoothSco();
        support.stopBluetoothSco();
        support.stopBluetoothSco();
        assertEquals(1, ShadowScoAudioManager.starts);
        assertEquals(1, ShadowScoAudioManager.stops);
        // The SCO route turns SCO on, and another route turns it off
        support.startBluetoothSco();
        // Choosing the SCO route returns SCO, and choosing the earpiece afterwards leaves SCO off.
        assertEquals(SCO, support.setRoute(SCO));
        assertEquals(EARPIECE, support.setRoute(EARPIECE));
        assertFalse(audioManager.isBluetoothScoOn());
        support.stopBluetoothSco();

        Intent connected = new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
            .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_CONNECTED);
        Intent disconnected = new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
            .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
        // Support not started: SCO is left alone
        receiver().onReceive(app, connected);
        assertFalse(audioManager.isBluetoothScoOn());

        // Once support is started, the first AUDIO_CONNECTED reports earpiece to SCO. The second,
        // with SCO already on, reports nothing more.
        support.startSupport();
        receiver().onReceive(app, connected);
        awaitCalls(1);
        receiver().onReceive(app, connected);
        waitPolls();
        assertCalls("nativeOnRouteChange(" + EARPIECE + ", " + SCO + ")");

        receiver().onReceive(app, disconnected);
        assertFalse(audioManager.isBluetoothScoOn());
        // The fallback after AUDIO_DISCONNECTED runs on delayedThread one second later. After 999
        // ms there is still one call; the last millisecond adds the SCO to earpiece change.
        Looper delayed = ((HandlerThread) ReflectionHelpers.getField(support, "delayedThread")).getLooper();
        shadowOf(delayed).idleFor(Duration.ofMillis(999));
        waitPolls();
        assertEquals(1, ShadowOpenSlesSupport.calls.size());
        shadowOf(delayed).idleFor(Duration.ofMillis(1));
        assertCalls("nativeOnRouteChange(" + EARPIECE + ", " + SCO + ")", "nativeOnRouteChange(" + SCO + ", " + EARPIECE + ")");

        // SCO back within the second: no fallback
        receiver().onReceive(app, disconnected);
        // SCO is turned on again before the delayed check runs, so the check adds no call and the
        // count stays at two.
        audioManager.setBluetoothScoOn(true);
        shadowOf(delayed).idleFor(Duration.ofSeconds(1));
        waitPolls();
        assertEquals(2, ShadowOpenSlesSupport.calls.size());
    }

    @Test
    public void usbDeviceDetails()
    {
        UsbDevice usb = usbDevice(0x1234, 1, 2);
        // Built straight from a UsbDevice with no audio device info, the device has 2 playback
        // channels and a 32000 Hz capture rate.
        OpenSlesUsbDevice fromUsb = OpenSlesUsbDevice.getUsbAudioDevice(usb);
        assertEquals("Maker", fromUsb.getManufacturerName());
        assertEquals("Desk Speaker", fromUsb.getProductName());
        assertEquals(0x1234, fromUsb.getVendorId());
        assertEquals(0xabcd, fromUsb.getProductId());
        assertArrayEquals(new int[] { 2 }, fromUsb.getPlaybackChannels());
        assertArrayEquals(new int[] { 32000 }, fromUsb.getCaptureRates());

        // No USB device of that name, and empty capabilities: defaults
        AudioDeviceInfo sink = audioDevice(AudioSystem.DEVICE_OUT_USB_DEVICE, "Other", new int[0], new int[0]);
        // "Other" matches no listed UsbDevice, so the manufacturer is empty and the vendor is 0.
        // Empty rates and masks fall back to 44100 Hz stereo playback and no capture.
        OpenSlesUsbDevice fromInfo = OpenSlesUsbDevice.getUsbAudioDevice(sink, null, Collections.singletonList(usb));
        assertEquals("", fromInfo.getManufacturerName());
        assertEquals(0, fromInfo.getVendorId());
        assertArrayEquals(new int[] { 2 }, fromInfo.getPlaybackChannels());
        assertArrayEquals(new int[] { 44100 }, fromInfo.getPlaybackRates());
        assertArrayEquals(new int[0], fromInfo.getCaptureChannels());
        assertFalse(fromInfo.hasSource());

        // The card and device lookup returns null in this environment, the same as in the
        // plug-broadcast test.
        assertNull(OpenSlesUsbDevice.getUsbAudioDevice(5, 0));
    }
}
