/*
 * Bridges Android audio state to native code: it watches audio mode, speaker, Bluetooth, wired and
 * USB routing, device plug events and output volume, and passes changes on through JNI calls.
 * initialize must run first. It registers broadcast receivers, a Bluetooth headset profile
 * listener and, on API 23 and later, an audio device callback, then initializes the native side
 * and starts a support thread, a delayed handler thread and a volume observer; shutdown undoes
 * these. Receivers and callbacks wrap each device or volume change in a Runnable, add it to
 * runnableQueue and notify the stopThread monitor; the support thread runs those jobs and, in
 * passes where none ran, polls AudioManager for mode and route changes. setMode and setRoute apply
 * changes through AudioManager and record the OS-reported result in currentMode and currentRoute,
 * the values that polling compares against.
 */
package com.zalsalin.voice.dvcl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implements Runnable so its own run() is the support-thread loop: initialize starts it with new
 * Thread(this), and shutdown stops it by setting stopThread.stop and joining.
 */
public class OpenSlesSupport implements Runnable
{
    // Jobs queued for execution on the support thread

    // Forwards an output volume change to native code
    static class OnVolumeChangeRunnable implements Runnable
    {
        /**
         * obj and vol are filled in by onAudioStreamVolumeChanged before the job is queued; run()
         * executes later on the support thread and delivers the volume captured at enqueue time.
         */
        public OpenSlesSupport obj;
        public float vol;
        @Override
        public void run()
        {
            obj.nativeOnVolumeChange(vol);
        }
    }

    /**
     * Queued by enqueueRouteChange and run by poll on the support thread. It reports the move from
     * currentRoute as it stands when the job runs, not when it was queued, then stores the target
     * so the next poll pass compares against it. Two jobs queued for routes X then Y report
     * old-to-X and then X-to-Y.
     */
    static class OnRouteChangeRunnable implements Runnable
    {
        public OpenSlesSupport obj;
        public int to;
        @Override
        public void run()
        {
            obj.onRouteChange(obj.currentRoute, to);
            obj.currentRoute = to;
        }
    }

    /**
     * Same pattern as OnRouteChangeRunnable for the audio mode: it reports currentMode at run time
     * to the queued mode, then records it, so a later poll pass sees no difference and does not
     * report the change a second time.
     */
    static class OnModeChangeRunnable implements Runnable
    {
        public OpenSlesSupport obj;
        public int to;
        @Override
        public void run()
        {
            obj.onModeChange(obj.currentMode, to);
            obj.currentMode = to;
        }
    }

    /**
     * Carries the integer ids from getId() of the OpenSlesDeviceTypes enums rather than the enums
     * themselves, matching the int parameters of nativeOnDeviceEvent.
     */
    static class NativeOnDeviceEvent implements Runnable
    {
        public OpenSlesSupport obj;
        public int type;
        public int op;
        public int hasMic;
        public String name;
        @Override
        public void run()
        {
            obj.nativeOnDeviceEvent(type, op, name, hasMic);
        }
    }

    /**
     * Treats route as a bit mask: each known flag that is set appends its label and is then
     * cleared, in the fixed order speaker, SCO, A2DP, headset, earpiece, USB. A route holding the
     * speaker and SCO flags plus one unrecognised bit b yields "|SPEAKER|BLUETOOTH_SCOother(b)".
     */
    public static String routeToString(int route)
    {
        String s = "";
        if (0 != (route &
              OpenSlesDeviceTypes.Route.ROUTE_BUILTIN_SPEAKER.getId()))
        {
            s += "|SPEAKER";
            route &=
                  ~OpenSlesDeviceTypes.Route.ROUTE_BUILTIN_SPEAKER.getId();
        }
        if (0 != (route &
              OpenSlesDeviceTypes.Route.ROUTE_BLUETOOTH_SCO.getId()))
        {
            s += "|BLUETOOTH_SCO";
            route &=
                  ~OpenSlesDeviceTypes.Route.ROUTE_BLUETOOTH_SCO.getId();
        }
        if (0 != (route &
              OpenSlesDeviceTypes.Route.ROUTE_BLUETOOTH_A2DP.getId()))
        {
            s += "|BLUETOOTH_A2DP";
            route &=
                  ~OpenSlesDeviceTypes.Route.ROUTE_BLUETOOTH_A2DP.getId();
        }
        if (0 != (route &
              OpenSlesDeviceTypes.Route.ROUTE_WIRED_HEADSET.getId()))
        {
            s += "|HEADSET";
            route &=
                  ~OpenSlesDeviceTypes.Route.ROUTE_WIRED_HEADSET.getId();
        }
        if (0 != (route &
              OpenSlesDeviceTypes.Route.ROUTE_BUILTIN_EARPIECE.getId()))
        {
            s += "|EARPIECE";
            route &=
                  ~OpenSlesDeviceTypes.Route.ROUTE_BUILTIN_EARPIECE.getId();
        }
        if (0 != (route &
              OpenSlesDeviceTypes.Route.ROUTE_USB_DEVICE.getId()))
        {
            s += "|USB_DEVICE";
            route &=
                  ~OpenSlesDeviceTypes.Route.ROUTE_USB_DEVICE.getId();
        }
        // Bits still set after every known flag has been cleared are printed as a number, so
        // unexpected values still show up in logs.
        if (0 != route) s += "other(" + route + ")";
        // Only route 0 reaches this point with an empty string, because any nonzero value appends
        // either a label or the other(...) text; zero therefore prints as "none".
        if (s.equals("")) s = "none";
        return s;
    }

    /**
     * Compares mode against the AudioManager constants in order and returns the label of the first
     * match. A value equal to none of the six listed constants returns UNDEFINED followed by the
     * number in parentheses.
     */
    public static String modeToString(int mode)
    {
        // Mode codes from android.media.AudioManager
        if (AudioManager.MODE_CURRENT == mode) return "CURRENT";
        if (AudioManager.MODE_INVALID == mode) return "INVALID";
        if (AudioManager.MODE_IN_CALL == mode) return "IN_CALL";
        if (AudioManager.MODE_IN_COMMUNICATION == mode) return "IN_COMMUNICATION";
        if (AudioManager.MODE_NORMAL == mode) return "NORMAL";
        if (AudioManager.MODE_RINGTONE == mode) return "RINGTONE";
        return "UNDEFINED(" + mode + ")";
    }

    /**
     * Null-safe toString used by dump, so unset fields print as (null) instead of throwing.
     */
    public static String asString(Object o)
    {
        if (null == o) return "(null)";
        else return o.toString();
    }

    /**
     * Runs on the thread that calls it, which in this class is the support thread, through poll or
     * OnRouteChangeRunnable. It calls into native code synchronously after logging.
     */
    public void onRouteChange(int from, int to)
    {
        NLog.i(
            LOG_TAG_ON_ROUTE_CHANGE,
            "Route changed from: " + routeToString(from) +
            ", to: " + routeToString(to)
        );
        nativeOnRouteChange(from, to);
    }

    /**
     * Counterpart of onRouteChange for the audio mode, reached from poll or OnModeChangeRunnable
     * on the support thread. The native call is made directly, not through the queue.
     */
    public void onModeChange(int from, int to)
    {
        NLog.i(
            LOG_TAG_ON_MODE_CHANGE,
            "Mode was changed from: " + modeToString(from) +
                ", to: " + modeToString(to)
        );
        nativeOnModeChange(from, to);
    }

    /**
     * Called from the broadcast receivers, the audio device callback, the USB plug handler and the
     * Bluetooth profile listener. It logs on the caller's thread but defers nativeOnDeviceEvent to
     * the support thread, so every native device notification is made from that one thread, in
     * queue order.
     */
    private void onDeviceEvent(
        OpenSlesDeviceTypes.DeviceType type,
        OpenSlesDeviceTypes.DeviceOp op,
        String deviceName,
        OpenSlesDeviceTypes.HasMic hasMic
    )
    {
        NLog.i(
            LOG_TAG_ON_DEVICE_EVENT,
                "Device event"
                    + " type: " + type.toString()
                    + ", op: " + op.toString()
                    + ", name: " + deviceName
                    + ", hasMic: " + hasMic.toString()
        );
        try
        {
            // notifyAll must be called while holding the stopThread monitor, or Java throws
            // IllegalMonitorStateException. The wakeup ends the support thread's timed wait early,
            // so the event is delivered without waiting out the rest of the 500 ms period.
            synchronized(stopThread)
            {
                NativeOnDeviceEvent e = new NativeOnDeviceEvent();
                e.obj = this;
                e.type = type.getId();
                e.op = op.getId();
                e.name = deviceName;
                e.hasMic = hasMic.getId();
                runnableQueue.add(e);
                stopThread.notifyAll();
            }
        }
        catch(Exception e)
        {
            NLog.e(LOG_TAG_ONDEVEVT_NOTIF_ERROR, "Notify new event on queue error: " + e);
        }
    }

    /**
     * Receives from the volume observer the ratio of stream volume to its maximum (for example, 7
     * of 15 steps gives about 0.467) and queues it for nativeOnVolumeChange on the support thread.
     */
    public void onAudioStreamVolumeChanged(float volume)
    {
        NLog.i(
            LOG_TAG_ON_VOLUME_CHANGE,
            "Output volume: " + volume
        );
        try
        {
            synchronized(stopThread)
            {
                OnVolumeChangeRunnable e = new OnVolumeChangeRunnable();
                e.obj = this;
                e.vol = volume;
                runnableQueue.add(e);
                stopThread.notifyAll();
            }
        }
        catch(Exception e)
        {
            NLog.e(LOG_TAG_ONVOL_NOTIF_ERROR, "Volume change notify error: " + e);
        }
    }

    // Reads the output sample rate property through AudioManager.getProperty via reflection.
    public int getNativeSampleRate()
    {
        Method m = null;
        String sr = null;
        try
        {
            // getProperty is looked up by name through reflection on every call. If it cannot be
            // found or invoked, the method returns 0, so 0 means the rate is unknown.
            m = AudioManager.class.getMethod(
                    "getProperty", new Class[] { String.class });
        }
        catch(Exception e)
        {
            return 0;
        }
        try
        {
            sr = (String) m.invoke(audioManager,
                                   AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        }
        catch(Exception e)
        {
            return 0;
        }
        // Only the lookup and the invocation are guarded. A reply such as "48000" parses to 48000,
        // but a null or non-numeric reply makes parseInt throw NumberFormatException to the
        // caller.
        return Integer.parseInt(sr);
    }

    // Reads the output frames-per-buffer property through AudioManager.getProperty via reflection.
    public int getNativeBlockSize()
    {
        Method m = null;
        String bs = null;
        try
        {
            m = AudioManager.class.getMethod(
                    "getProperty", new Class[] { String.class });
        }
        catch(Exception e)
        {
            return 0;
        }
        try
        {
            // Same reflective path as getNativeSampleRate, with the frames-per-buffer key: a reply
            // of "192" returns 192, and a lookup or invoke failure returns 0.
            bs = (String) m.invoke(audioManager,
                                   AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        }
        catch(Exception e)
        {
            return 0;
        }
        return Integer.parseInt(bs);
    }

    /**
     * Returns the device object only while USB support is on, a USB device is marked connected and
     * a device object exists; in every other state the result is null.
     */
    public OpenSlesUsbDevice getUsbAudioDevice()
    {
        if( usbDeviceSupported && usbDeviceConnected && usbAudioDevice != null )
        {
            return usbAudioDevice;
        }
        return null;
    }

    /**
     * Reads the volatile flag that initialize sets as its last step and shutdown clears as its
     * first, so the support thread sees the change without locking.
     */
    public boolean isInitialized()
    {
		return isJavaInitialized;
	}

    // Initialize call is equivalent to class construction, initialize must be called before start
    public int initialize(
            Context context, long nativeHandle,
            boolean bluetoothEnabled,
            boolean usbDeviceSupported)
        {
        Log.d("DV", "java initialize nativeHandle: " + nativeHandle);
        Log.d("DV", "java initialize this.nativeHandle: " + this.nativeHandle);

        // In Android 6.0 or higher, validate the RECORD_AUDIO is granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // checkSelfPermission exists from API 23 onward; on older releases the permission is
            // granted at install and this check is skipped. A denied RECORD_AUDIO returns
            // INIT_INSUF_PERM before anything is registered.
            int res = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            if (res == PackageManager.PERMISSION_DENIED)
            {
                NLog.w(LOG_TAG_INSUFFICIENT_PERM, "Insufficent permission - RECORD_AUDIO");
                return INIT_INSUF_PERM;
            }
        }

        // A nonzero stored handle makes this call return INIT_FAILED before any receiver, listener
        // or thread is created, leaving the existing setup untouched.
        if (this.nativeHandle != 0L)
        {
            NLog.w(
                LOG_TAG_INIT_ALREADY,
                "Native handle is already set (" + this.nativeHandle
                + "), must already be initialized ignoring new native handle (" + nativeHandle + ")"
            );
            return INIT_FAILED;
        }

        assert this.context == null;
        // The context and AudioManager cached here are used by most methods below and are released
        // by shutdown. getMode, getRoute, startBluetoothSco and stopBluetoothSco dereference
        // audioManager without a null check, so they need an initialized instance.
        this.context = context;
        assert audioManager == null;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        supportStarted = false;
        this.bluetoothEnabled = bluetoothEnabled;
        this.expectedScoStarted = false;
        this.usbDeviceSupported = usbDeviceSupported;
        // usbManager is obtained only when USB support is requested; hasUsbAudio depends on it and
        // returns null when it was never set.
        if (this.usbDeviceSupported) {
            usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        }
        // Drops any jobs still in the queue so that none is delivered to the native side set up by
        // this call.
        runnableQueue.clear();

        // Setup broadcast receivers for core events
        IntentFilter filter = null;
        assert audioIntentReciever == null;
        // One receiver instance is registered under two filters, one for dock events and one for
        // Bluetooth headset state. onReceive tells them apart by action, and the single
        // unregisterReceiver in shutdown removes every registration of this instance.
        audioIntentReciever = new AudioIntentReceiver();
        filter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
        this.context.registerReceiver(audioIntentReciever, filter);
        filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        this.context.registerReceiver(audioIntentReciever, filter);

        // Setup Bluetooth headset profile handler listener
        try
        {
            assert bluetoothAdapter == null;
            assert btServiceListener == null;
            // getDefaultAdapter returns null on hardware without Bluetooth. In that case no
            // headset listener is created, and the SCO teardown in shutdown is skipped.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (audioManager.isBluetoothScoAvailableOffCall())
                NLog.i("","Bluetooth SCO is available off call");
            else
                NLog.w("","Bluetooth SCO is not available off call");

            if (bluetoothAdapter != null)
            {
                btServiceListener = new BTServiceListener();
                // getProfileProxy binds asynchronously: the listener's onServiceConnected later
                // reports headsets that are already connected. A false return means the binding
                // was not started, and no such report will arrive.
                if (!bluetoothAdapter.getProfileProxy(this.context,
                                                      btServiceListener,
                                                      BluetoothProfile.HEADSET))
                    NLog.w("", "Bluetooth failed obtaining HEADSET profile proxy");
                else
                    NLog.d("", "Bluetooth successfully obtained HEADSET profile proxy");
            }
        }
        catch(SecurityException e)
        {
            NLog.e("", "Security exception attempting to start bluetooth services : " + e);
            // Undoes the partial Bluetooth setup so that shutdown, which checks these fields,
            // neither closes a proxy nor stops SCO for an adapter that was never usable.
            if (btServiceListener != null) btServiceListener.shutdown();
            btServiceListener = null;
            bluetoothAdapter = null;
        }

        assert currentMode == 0;
        // Baselines for poll: later passes report a change only when live AudioManager state
        // differs from these values.
        currentMode = getMode();
        assert currentRoute == 0;
        currentRoute = getRoute();
        assert isNativeInitialized == false;

        // Initialize the native side
        if (!nativeInitialize(nativeHandle))
        {
            NLog.w(LOG_TAG_INIT_NATIVE_FAIL, "Native initialize failed");
            // Rolls back the receivers and Bluetooth listener registered so far. Because
            // isNativeInitialized is still false, shutdown skips nativeShutdown, and because
            // thread is still null, it does not try to join.
            shutdown(nativeHandle);
            this.nativeHandle = 0L;
            return INIT_FAILED;
        }
        // From here until shutdown NLog sends messages to nativeLog instead of android.util.Log.
        isNativeInitialized = true;
        Log.d("DV", "java initialize after native this.nativeHandle: " + this.nativeHandle);

        // Start background thread
        assert thread == null;
        // stopThread.stop starts out true. It must be cleared before start, because run re-reads
        // the flag after each pass and would leave its loop after the first pass if the flag were
        // still true.
        stopThread.stop = false;
        thread = new Thread(this);
        try
        {
            thread.start();
        }
        catch(Exception e)
        {
            // If the thread cannot start, thread stays null. shutdown then skips the join, and
            // queued jobs never run, because poll is reached only from run.
            thread = null;
        }

        // Start the delayed handler thread and the volume observer
        delayedThread = new HandlerThread("Support handler thread");
        // The HandlerThread's looper backs delayedHandler, which runs the one-second SCO recheck
        // posted by handleActionAudioStateChanged off the main thread.
        delayedThread.start();
        delayedHandler = new Handler(delayedThread.getLooper());
        // Starting the observer builds a content observer whose constructor reads the voice-call
        // stream volume and queues it at once, so the native side gets an initial volume; the
        // support thread is already running to deliver it.
        volumeObserver = new AudioStreamVolumeObserver(this.context);
        volumeObserver.start(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            /// Register audio device callback
            audioManager.registerAudioDeviceCallback(audioDeviceCallback = new AudioDeviceCallback()
            {
                // These fields belong to the callback object and persist between calls, so a USB
                // sink reported in one call is still known when a later call adds its source. That
                // later call then reports the device again, this time with a mic.
                private AudioDeviceInfo sinkDevice = null;
                private AudioDeviceInfo sourceDevice = null;
                private boolean usbSinkAvailable = false;
                private boolean usbSourceAvailable = false;

                @TargetApi(Build.VERSION_CODES.M)
                @Override
                /// Callback for added audio devices
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices)
                {
                    // Logs each added device with its type, direction, channel counts and sample
                    // rates before any state changes.
                    printAudioDeviceInfoList(LOG_TAG_DEVICE_ADDED, addedDevices);

                    for (AudioDeviceInfo audioDev : addedDevices)
                    {
                        switch (audioDev.getType())
                        {
                            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                                // A wired headset appears as separate input and output entries:
                                // the input (source) entry reports a mic, and the output entry
                                // reports none.
                                if (audioDev.isSource())
                                {
                                    wiredHeadsetConnected = true;
                                    onDeviceEvent(
                                        OpenSlesDeviceTypes.DeviceType.DEVICE_TYPE_HEADSET_PLUG,
                                        OpenSlesDeviceTypes.DeviceOp.DEVICE_OP_ADD,
                                        "",
                                        OpenSlesDeviceTypes.HasMic.HAS_MIC_YES);
                                }
                                else
                                {
                                    onDeviceEvent(
                                        OpenSlesDeviceTypes.DeviceType.DEVICE_TYPE_HEADSET_PLUG,
                                        OpenSlesDeviceTypes.DeviceOp.DEVICE_OP_ADD,
                                        "",
                                        OpenSlesDeviceTypes.HasMic.HAS_MIC_NO);
                                }
                                break;
                            // Headphones have no microphone entry, so this branch reports
                            // HAS_MIC_NO.
                            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                                wiredHeadsetConnected = true;
                                onDeviceEvent(
                                    OpenSlesDeviceTypes.DeviceType.DEVICE_TYPE_HEADSET_PLUG,
                                    OpenSlesDeviceTypes.DeviceOp.DEVICE_OP_ADD,
                                    "",
                                    OpenSlesDeviceTypes.HasMic.HAS_MIC_NO);
                                break;
                            case AudioDeviceInfo.TYPE_USB_DEVICE:
                            case AudioDeviceInfo.TYPE_USB_HEADSET:
                                // With USB support off, USB entries are ignored, and this callback
                                // produces no USB event.
                                if (usbDeviceSupported) {
                                    // Could be a combo device
									if (audioDev.isSource()) {
										usbSourceAvailable = true;
										sourceDevice = audioDev;
									}
									if (audioDev.isSink()) {
										usbSinkAvailable = true;
										sinkDevice = audioDev;
									}
                                }
                                break;
                        }
                    }

                    // If USB audio is supported and we have a sink device then we have
                    // an audio device, this may be a combo device.
                    if( usbDeviceSupported && sinkDevice != null )
                    {
                        // hasUsbAudio can return null (below API 21, or without a usbManager), and
                        // that value is passed on unchanged to
                        // OpenSlesUsbDevice.getUsbAudioDevice.
                        List<UsbDevice> usbDevs = hasUsbAudio();
                        String usbName = sinkDevice.getProductName().toString();
                        // If we have a sink and a source its some sort of combo device
                        if(usbSinkAvailable && usbSourceAvailable)
                        {
                            // Both sink and source are present: the device is marked connected,
                            // which lets getRoute pick the USB route, and it is reported with a
                            // mic under the sink's product name.
                            usbDeviceConnected = true;
                            usbAudioDevice = OpenSlesUsbDevice.getUsbAudioDevice( sinkDevice, sourceDevice, usbDevs );
                            onDeviceEvent(
                                OpenSlesDeviceTypes.DeviceType.DEVICE_TYPE_USB_DEVICE,
                                OpenSlesDeviceTypes.DeviceOp.DEVICE_OP_ADD,
                                usbName,
                                OpenSlesDeviceTypes.HasMic.HAS_MIC_YES
                            );
                        }
                        // If only the sink is available its a headset only
                        else if(usbSinkAvailable && !usbSourceAvailable )
                        {
                            // Output only: sourceDevice is null here, and the event reports no
                            // mic.
                            usbDeviceConnected = true;
                            usbAudioDevice = OpenSlesUsbDevice.getUsbAudioDevice( sinkDevice, sourceDevice, usbDevs );
                            onDeviceEvent(
                                OpenSlesDeviceTypes.DeviceType.DEVICE_TYPE_USB_DEVICE,
                                OpenSlesDeviceTypes.DeviceOp.DEVICE_OP_ADD,
                                usbName,
                                OpenSlesDeviceTypes.HasMic.HAS_MIC_NO
                            );
                        }
                    }
                }

                /// Callback for removed devices
                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices)
                {
                    // Removed entries are logged in the same format as added ones.
                    printAudioDeviceInfoList(LOG_TAG_DEVICE_REMOVED, removedDevices);

                    // Removed devices are reported as a general event without mic details.
                    for (AudioDeviceInfo audioDev : removedDevices)
                    {
                        switch (audioDev.getType())
                        {
                            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                                wiredHeadsetConnected = false;
                                onDeviceEvent(
                                    OpenSlesDeviceTypes.DeviceType.DEVICE_TYPE_HEADSET_PLUG,
                                    OpenSlesDeviceTypes.DeviceOp.DEVICE_OP_REM,
                                    "",
                                    OpenSlesDeviceTypes.HasMic.HAS_MIC_UNKNOWN);
                                break;
                            case AudioDeviceInfo.TYPE_USB_DEVICE:
                            case AudioDeviceInfo.TYPE_USB_HEADSET:
                                // Only the removal of the sink clears the USB device
                                if (usbDeviceSupported && audioDev.isSink()) {
                                    // Resets both the state read by getRoute and getUsbAudioDevice
                                    // and this callback's own pairing fields, so the next USB sink
                                    // starts a fresh pairing instead of combining with the removed
                                    // device's source.
                                    usbDeviceConnected = false;
                                    usbAudioDevice = null;
                                    sinkDevice = null;
                                    sourceDevice = null;
                                    usbSinkAvailable = false;
                                    usbSourceAvailable = false;
                                    onDeviceEvent(
                                        OpenSlesDeviceTypes.DeviceType.DEVICE_TYPE_USB_DEVICE,
                                        OpenSlesDeviceTypes.DeviceOp.DEVICE_OP_REM,
                                        "",
                                        OpenSlesDeviceTypes.HasMic.HAS_MIC_UNKNOWN);
                                }
                                break;
                        }
                    }
                }
            }, null);

        }
        else
        {
            // Setup additional Broadcast receivers for core events
            filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current plug
            // state to onReceive right away, and wiredHeadsetConnected is filled in on these older
            // releases.
            this.context.registerReceiver(audioIntentReciever, filter);

            if(usbDeviceSupported) {
                // Add receiver for USB_AUDIO_DEVICE_PLUG related intents.
                filter = new IntentFilter("android.media.action.USB_AUDIO_DEVICE_PLUG");
                // registerReceiver returns the last sticky intent for this action, or null.
                // Handling it here reports a USB device that was already plugged in before
                // initialize.
                Intent usbAudioDevicePlugIntent = this.context.registerReceiver(audioIntentReciever, filter);
                if (usbAudioDevicePlugIntent != null) {
                    // USB_AUDIO_DEVICE_PLUG was sticky intent, process the intent.
                    onUsbAudioDevicePlug(usbAudioDevicePlugIntent);
                }
            }
        }

        NLog.i(LOG_TAG_INIT_SUCCESS, "OpenSLES helper initialization successful");
		// Set last, after native init, threads and listeners exist, so isInitialized turns true
		// only for a fully built instance; the support thread starts polling on its next pass
		// after this.
		isJavaInitialized = true;
        return INIT_SUCCESS;
    }

    /**
     * Sets supportStarted, which gates the Bluetooth audio-state handling in AudioIntentReceiver
     * and its delayed recheck. The support thread's polling depends on isInitialized, not on this
     * flag. Does nothing before initialize.
     */
    void startSupport()
    {
		if( !isInitialized() )
		{
        	NLog.w(LOG_TAG_NOT_INITIALIZED, "startSupport() Java opensles support not initialized");
        	return;
        }

        if (!supportStarted)
        {
            supportStarted = true;
            NLog.d("DV", "Support thread resuming");
        }
    }

    /**
     * Clearing supportStarted makes later SCO audio-state broadcasts, and any delayed recheck when
     * it fires, leave routing alone.
     */
    void stopSupport()
    {
		if( !isInitialized() )
		{
        	NLog.w(LOG_TAG_NOT_INITIALIZED, "stopSupport() Java opensles support not initialized");
        }

        if (supportStarted)
        {
            supportStarted = false;
            NLog.d("DV", "Support thread pausing");
        }
    }

    // Shutdown call is the counterpart of initialize: releases receivers, threads and native resources
    @SuppressLint("NewApi")
	public boolean shutdown(long nativeHandle)
    {
        Log.d("DV", "nativeHandle: " + nativeHandle);
        Log.d("DV", "this.nativeHandle: " + this.nativeHandle);
        // The assertion accepts a zero on either side, which covers the call from initialize's
        // failure path, made before any handle is stored.
        assert (nativeHandle == this.nativeHandle || this.nativeHandle == 0L || nativeHandle == 0L);

		// Cleared first so the support thread stops calling poll before the AudioManager and
		// native resources it uses are released below.
		isJavaInitialized = false;

        if (thread != null)
        {
            // Setting the flag under the monitor and then notifying wakes the support thread from
            // its timed wait, so it sees stop at once instead of after up to 500 ms.
            if (!stopThread.stop)
            {
                try
                {
                    synchronized(stopThread)
                    {
                        stopThread.stop = true;
                        stopThread.notifyAll();
                        NLog.d("DV", "Support thread stopping");
                    }
                }
                catch(Exception e)
                {
                    NLog.e(LOG_TAG_SHUT_NOTIF_ERROR, "Notify stopping thread threw exception: " + e);
                }
            }

            try
            {
                // join waits until run returns, so from here on no poll pass or queued job is
                // running on the support thread while the fields below are cleared.
                thread.join();
                NLog.d("DV", "Support thread joined");
            }
            catch(Exception e)
            {
                NLog.e(LOG_TAG_SHUT_JOIN_ERROR, "Join of support thread threw exception: " + e);
            }
            thread = null;
        }

        if (delayedThread != null)
        {
            // quitSafely lets messages that are already due finish and drops later ones, such as a
            // pending one-second SCO recheck; quit, used before API 18, drops all pending
            // messages. The loop repeats join until the thread has ended, ignoring interrupts.
            delayedThread.interrupt();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                delayedThread.quitSafely();
            else
                delayedThread.quit();
            while(delayedThread.isAlive())
            {
                try { delayedThread.join(); } catch (InterruptedException e) {}
            }
            delayedHandler = null;
            delayedThread = null;
        }
        // The headset proxy is closed through bluetoothAdapter, so the listener has to be shut
        // down before the adapter reference is nulled on the following lines.
        if (btServiceListener != null ) btServiceListener.shutdown();
        // Remembered here because the adapter field is cleared before the SCO teardown below
        // decides whether to run.
        boolean hadBluetoothAdapter = (bluetoothAdapter != null);
        btServiceListener = null;
        bluetoothAdapter = null;
        // unregisterReceiver removes every filter this receiver was registered with during
        // initialize.
        if (audioIntentReciever != null) context.unregisterReceiver(audioIntentReciever);
        audioIntentReciever = null;
        if (audioDeviceCallback != null) audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
        audioDeviceCallback = null;
        // SCO is switched off and stopped only if a Bluetooth adapter existed at initialize, which
        // leaves devices without Bluetooth untouched.
        if( audioManager != null && hadBluetoothAdapter )
        {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        audioManager = null;

        // Call native side to cleanup any resource related to specified native handle
        if (isNativeInitialized)
        {
            // nativeShutdown runs only if nativeInitialize succeeded. Clearing isNativeInitialized
            // afterwards switches NLog back to android.util.Log.
            if (!nativeShutdown(nativeHandle))
            {
                NLog.e(LOG_TAG_SHUT_NATIVE_ERROR, "Native shutdown failed");
            }
            isNativeInitialized = false;
        }
        // volumeObserver.stop unregisters the content observer. The resets that follow return the
        // queue, SCO intent, mode and route to their starting values, so a later initialize starts
        // from the same state as a new object.
        if (volumeObserver != null) volumeObserver.stop();
        runnableQueue.clear();
        expectedScoStarted = false;
        context = null;
        currentMode = AudioManager.MODE_NORMAL;
        currentRoute = 0;

        return true;
    }

    /**
     * Applies the mode and stores the OS-reported result in currentMode without notifying native
     * code, so the next poll finds no difference and does not report this change.
     */
    public int setMode(int mode)
    {
        int newMode = setModeNoNotify(mode);
        currentMode = newMode;
        return newMode;
    }

    /**
     * Variant that reports through the support thread: OnModeChangeRunnable calls onModeChange
     * from the current mode and then records the new one.
     */
    private void enqueueModeChange(int newMode)
    {
        try
        {
            synchronized(stopThread)
            {
                OnModeChangeRunnable r = new OnModeChangeRunnable();
                r.obj = this;
                r.to = newMode;
                runnableQueue.add(r);
                stopThread.notifyAll();
            }
        }
        catch(Exception e)
        {
            NLog.e(LOG_TAG_SET_MODE_NOTIF, "Failed to notify the monitor thread for early wakeup. Error: "+ e);
        }
    }

    /**
     * Reads the live mode from AudioManager, so audioManager must be set, which holds between
     * initialize and shutdown.
     */
    public int getMode()
    {
        return audioManager.getMode();
    }

    /**
     * Route counterpart of setMode: it stores what getRoute reports after the change, which can
     * differ from the requested mask, and sends no native notification.
     */
    public int setRoute(int route)
    {
        int newRoute = setRouteNoNotify(route);
        currentRoute = newRoute;
        return newRoute;
    }

    /**
     * Used by the Bluetooth SCO handlers to move the route through the support thread. The queued
     * OnRouteChangeRunnable both reports the change to native code and updates currentRoute.
     */
    private void enqueueRouteChange(int newRoute)
    {
        try
        {
            synchronized(stopThread)
            {
                OnRouteChangeRunnable r = new OnRouteChangeRunnable();
                r.obj = this;
                r.to = newRoute;
                runnableQueue.add(r);
                stopThread.notifyAll();
            }
        }
        catch(Exception e)
        {
            NLog.n(LOG_TAG_SET_ROUTE_NOTIF, "Failed to notify monitor thread for early wakeup. Error: "+ e);
        }
    }

    // Maps android.media.AudioDeviceInfo type codes to their names for logging
    private String audioDeviceTypeToString(int type)
    {
        // Returns the constant name for each listed AudioDeviceInfo type, for the log lines
        // written by printAudioDeviceInfoList.
        switch ( type )
        {
            case AudioDeviceInfo.TYPE_AUX_LINE:
                return "TYPE_AUX_LINE";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                return "TYPE_BUILTIN_MIC";
            case AudioDeviceInfo.TYPE_BUS:
                return "TYPE_BUS";
            case AudioDeviceInfo.TYPE_FM_TUNER:
                return "TYPE_FM_TUNER";
            case AudioDeviceInfo.TYPE_IP:
                return "TYPE_IP";
            case AudioDeviceInfo.TYPE_TELEPHONY:
                return "TYPE_TELEPHONY";
            case AudioDeviceInfo.TYPE_TV_TUNER:
                return "TYPE_TV_TUNER";

            case AudioDeviceInfo.TYPE_HDMI_ARC:
                return "TYPE_HDMI_ARC";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                return "TYPE_USB_ACCESSORY";
            case AudioDeviceInfo.TYPE_DOCK:
                return "TYPE_DOCK";
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "TYPE_USB_HEADSET";

            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "TYPE_BLUETOOTH_A2DP";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "TYPE_BLUETOOTH_SCO";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "TYPE_BUILTIN_EARPIECE";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "TYPE_BUILTIN_SPEAKER";
            case AudioDeviceInfo.TYPE_HDMI:
                return "TYPE_HDMI";
            case AudioDeviceInfo.TYPE_LINE_ANALOG:
                return "TYPE_LINE_ANALOG";
            case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                return "TYPE_LINE_DIGITAL";

            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "TYPE_WIRED_HEADPHONES";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "TYPE_WIRED_HEADSET";

            case AudioDeviceInfo.TYPE_FM:
                return "TYPE_FM";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return "TYPE_USB_DEVICE";

            case AudioDeviceInfo.TYPE_UNKNOWN:
                return "TYPE_UNKNOWN";
        }
        // Unlisted type codes produce an empty string rather than a number.
        return "";
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void printAudioDeviceInfoList(String tag, AudioDeviceInfo[] devices)
    {
        // Indexes in the log output are 1-based.
        int idx = 1;
        for( AudioDeviceInfo dev : devices )
        {
            NLog.d(tag,
                                    "[" + idx + "]"
                    + dev.getProductName().toString() + " "
                    + audioDeviceTypeToString(dev.getType())
                    + " isSink: " + dev.isSink()
                    + " isSource: " + dev.isSource()
                    + " channelCount: " + Arrays.toString( dev.getChannelCounts() )
                    + " sampleRates: " + Arrays.toString( dev.getSampleRates() )
            );
            ++idx;
        }
    }

    /**
     * Returns exactly one route flag, chosen by priority: speaker, then SCO, then wired headset,
     * then USB (only when supported and connected), otherwise earpiece. With the speaker on and a
     * wired headset plugged in, the result is the speaker flag alone.
     */
    private int getRoute()
    {
        int route = 0;
        if (audioManager.isSpeakerphoneOn())
        {
            route = OpenSlesDeviceTypes.Route.ROUTE_BUILTIN_SPEAKER.getId();
        }
        else if (audioManager.isBluetoothScoOn())
        {
            route = OpenSlesDeviceTypes.Route.ROUTE_BLUETOOTH_SCO.getId();
        }
        else if (wiredHeadsetConnected)
        {
            route = OpenSlesDeviceTypes.Route.ROUTE_WIRED_HEADSET.getId();
        }
        else if (usbDeviceSupported && usbDeviceConnected)
        {
            route = OpenSlesDeviceTypes.Route.ROUTE_USB_DEVICE.getId();
        }
        else
        {
            route = OpenSlesDeviceTypes.Route.ROUTE_BUILTIN_EARPIECE.getId();
        }
        return route;
    }

    // Requests that --if bluetooth headset device is connected--
    // that it be connected
    void startBluetoothSco()
    {
        // Calls AudioManager.startBluetoothSco only on the first request while expectedScoStarted
        // is false. The flag is set even when Bluetooth is disabled, so a later stopBluetoothSco
        // still calls through to AudioManager.
        if (!expectedScoStarted)
        {
            if (bluetoothEnabled)
            {
                NLog.d("DV", "Start Bluetooth SCO - expectedScoStarted: " + expectedScoStarted);
                audioManager.startBluetoothSco();
            }
            expectedScoStarted = true;
        }
        else
        {
            NLog.d("DV", "Bluetooth SCO already starting");
        }
    }

    // Stops the intent to make the configured bluetooth headset
    // connected -- as best we know
    void stopBluetoothSco()
    {
        // Acts only when a start has been recorded, and clears expectedScoStarted so the next
        // startBluetoothSco issues a fresh request.
        if (expectedScoStarted)
        {
            NLog.d("DV", "Stop Bluetooth SCO");
            audioManager.stopBluetoothSco();
            expectedScoStarted = false;
        }
        else
        {
            NLog.d("DV", "Bluetooth SCO already stopped");
        }
    }

    // Allows us to get the output volume changed callback initially
    void setInitialOutputVolume()
    {
        // Asks the observer to re-read the stream type from native code and then the volume; a
        // report is queued only if the ratio differs from the last one sent. Does nothing when no
        // observer exists.
        if (volumeObserver != null) volumeObserver.setInitialVolume();
    }

    /**
     * Builds a multi-line state report for diagnostics: each line is prefixed by padding, and each
     * device feature by padding twice. It queries audioManager directly, so it needs an
     * initialized instance.
     */
    public String dump(String padding, String delim)
    {
        String result = ""
            + padding + "context: " + asString(context) + "\n"
            + padding + "audioManager: " + asString(audioManager) + "\n"
            + padding + "nativeHandle: " + asString(Long.valueOf(nativeHandle)) + "\n"
            + padding + "curentMode: " + asString(Integer.valueOf(currentMode)) + "\n"
            + padding + "currentRoute: " + asString(Integer.valueOf(currentRoute)) + "\n"
            + padding + "isNativeInitialized: " + asString(Boolean.valueOf(isNativeInitialized)) + "\n"
            + padding + "audioIntentReciever: " + asString(audioIntentReciever) + "\n"
            + padding + "bluetoothEnabled: " + bluetoothEnabled + "\n"
            + padding + "expectingScoStarted: " + expectedScoStarted + "\n"
            + padding + "bluetoothAdapter: " + asString(bluetoothAdapter) + "\n"
            + padding + "btServiceListener: " + asString(btServiceListener) + "\n";
        // Live AudioManager Bluetooth state is appended after the stored fields, so a report shows
        // both the tracked intent and what the system says.
        result += padding + "isBluetoothScoAvailableOffCall: ";
        if (audioManager.isBluetoothScoAvailableOffCall())
            result += "true\n";
        else
            result += "false\n";
        result += padding + "isBluetoothScoOn: ";
        if (audioManager.isBluetoothScoOn())
            result += "true\n";
        else
            result += "false\n";
        result += padding + "deviceFeatures: \n";
        // The feature list is skipped when there is no context, leaving only its heading line.
        if (context != null)
        {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null)
            {
                FeatureInfo[] features = packageManager.getSystemAvailableFeatures();
                if (features != null)
                {
                    for (FeatureInfo f : features)
                    {
                        result += padding + padding + f.name + ": " + f.toString() + "\n";
                    }
                }
            }
        }
        return result;
    }

    // JNI imports

    private native boolean nativeInitialize(long nativeHandle);
    /**
     * shutdown logs a false result and still clears isNativeInitialized.
     */
    private native boolean nativeShutdown(long nativeHandle);
    /**
     * Target of NativeLogWrapper once native init has succeeded; the level is one of the wrapper's
     * constants.
     */
    private native void nativeLog(int logLevel, String logMessageId, String logMessage);
    private native void nativeOnRouteChange(int from, int to);
    private native void nativeOnModeChange(int from, int to);
    private native void nativeOnDeviceEvent(int type, int op, String name, int hasMic);
    private native void nativeOnVolumeChange(float volume);
    /**
     * Queried by the volume observer on every update to decide which AudioManager stream's volume
     * to report.
     */
    private native int getOutputVolumeStreamType();

    // Internal implementation

    private OpenSlesSupport()
    {
    }

    /**
     * One pass of the support thread. Queued jobs run first, at most 10 per pass: if 12 are
     * waiting, 10 run now and the other 2 on the next pass, up to 500 ms later unless a new
     * enqueue wakes the thread sooner. Mode and route detection is skipped in any pass that ran a
     * job, because those jobs set currentMode or currentRoute themselves.
     */
    private void poll()
    {
        boolean skipModeRouteDetection = false;

        // Execute triggered jobs
        for (int i = 0; i < 10; ++i)
        {
            Runnable r = runnableQueue.poll();
            if (r == null) break;
            // Set before the job runs so detection stays off for the whole pass even if the job
            // throws; run() catches the exception, and the next pass continues.
            skipModeRouteDetection = true;
            r.run();
        }

        // Handle mode/routing state changes
        if (!skipModeRouteDetection)
        {
            // No job ran in this pass, so live AudioManager state is compared with the last
            // recorded values, and any difference is reported directly from this thread.
            int mode = getMode();
            if (mode != currentMode)
            {
                NLog.i(
                    LOG_TAG_POLL,
                    "Mode changed from: " + modeToString(currentMode) +
                    ", to: " + modeToString(mode));
                onModeChange(currentMode, mode);
                currentMode = mode;
            }
            int route = getRoute();
            // Only the speaker bit is compared, so a move between earpiece and wired headset alone
            // is neither reported nor recorded by this check.
            if ((route & OpenSlesDeviceTypes.Route.ROUTE_BUILTIN_SPEAKER.getId()) !=
                (currentRoute & OpenSlesDeviceTypes.Route.ROUTE_BUILTIN_SPEAKER.getId()))
            {
                NLog.i(
                    LOG_TAG_POLL,
                    "Route changed from: " + routeToString(currentRoute) +
                    ", to: " + routeToString(route));
                onRouteChange(currentRoute, route);
                currentRoute = route;
            }
        }
        else
        {
            NLog.w(LOG_TAG_POLL,
                   "Polling route change while route just change - skipping !!!");
        }
    }

    // Support thread loop
    @Override
    public void run()
    {
        // Support thread body. Each pass polls while initialized, then waits on stopThread for up
        // to MONITOR_THREAD_POLL_PERIOD or until an enqueue or shutdown notifies it; the loop ends
        // once stop is seen true.
        boolean stopNow = false;
        NLog.i(LOG_TAG_SUPP_THREAD_START, "Support thread started");
        while(!stopNow)
        {
            // Polling is skipped while the instance is not initialized, for example between the
            // start of shutdown and the join, but the thread keeps waiting and checking stop.
            if ( isInitialized() )
            {
                try
                {
                    // Exceptions from poll are logged and swallowed so that one failing job or
                    // AudioManager call does not end the thread.
                    poll();
                }
                catch(Exception e)
                {
                    NLog.w(LOG_TAG_SUPP_THREAD_ERROR1, "Error running support thread poll: " + e);
                }
            }
            try
            {
                synchronized(stopThread)
                {
                    stopNow = stopThread.stop;
                    if (!stopNow)
                    {
                        try
                        {
                            // The timed wait releases the monitor, letting enqueuers add jobs and
                            // call notifyAll; a notify ends the wait early.
                            stopThread.wait(MONITOR_THREAD_POLL_PERIOD);
                        }
                        catch (Exception e)
                        {
                            NLog.e(LOG_TAG_SUPP_THREAD_ERROR2, "Error running support thread wait: " + e);
                        }
                    }
                    // Re-read after the wait so that a stop set by shutdown during the wait ends
                    // the loop without another poll.
                    stopNow = stopThread.stop;
                }
            }
            catch(Exception e)
            {
                NLog.e(LOG_TAG_SUPP_THREAD_ERROR3, "Error running support thread sync: " + e);
            }
        }
        NLog.i(LOG_TAG_SUPP_THREAD_STOP, "Support thread stopped");
    }

    /**
     * The OS can refuse or alter the requested mode, so the mode is read back afterwards and that
     * value is returned.
     */
    private int setModeNoNotify(int mode)
    {
        NLog.i(
            LOG_TAG_SET_MODE,
            "Setting mode to: " + modeToString(mode)
        );
        audioManager.setMode(mode);
        // Get what the os decided & return that
        int newMode = getMode();
        NLog.i(
            LOG_TAG_SET_MODE_VERIFY,
            "After setting mode it is: " + modeToString(newMode)
        );
        return newMode;
    }

    /**
     * Applies a route bit mask through AudioManager in a fixed order. It first turns off speaker
     * and SCO if their bits are absent, then handles the USB, speaker, SCO, A2DP, wired headset
     * and earpiece bits, clearing each one as it is handled, and finally returns what getRoute
     * reads back. Requesting speaker and SCO together turns the speaker on and connects SCO, but
     * the result is the speaker flag, because getRoute ranks the speaker first.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private int setRouteNoNotify(int route)
    {
        NLog.i(
            LOG_TAG_SET_ROUTE,
            "Setting route from: " + routeToString(currentRoute) +
            ", to: " + routeToString(route)
        );
        // An empty mask changes nothing and returns the current route.
        if (0 == route)
        {
            NLog.w(LOG_TAG_SET_ROUTE_UNKWN, "Unknown route: " + routeToString(route));
            NLog.i(
                LOG_TAG_SET_ROUTE_VERIFY,
                "After setting route it is: " + routeToString(getRoute())
            );
            return getRoute();
        }

        // The removal steps come first, so a mask without these bits switches them off before any
        // new route is turned on.
        if (0 == (route & OpenSlesDeviceTypes.Route.ROUTE_BUILTIN_SPEAKER.getId()))
        {
            audioManager.setSpeakerphoneOn(false);
        }
        if (0 == (route & OpenSlesDeviceTypes.Route.ROUTE_BLUETOOTH_SCO.getId()))
        {
            disconnectBluetoothAudio();
        }
        // USB has no AudioManager switch of its own here. The speaker is turned off unless a wired
        // headset is plugged in, in which case the request is only logged. Because this runs
        // before the speaker step, a mask with both USB and speaker bits still ends with the
        // speaker on.
        if (usbDeviceSupported && 0 != (route & OpenSlesDeviceTypes.Route.ROUTE_USB_DEVICE.getId()))
        {
            if (!wiredHeadsetConnected) {
                NLog.d("DV", "Adding route to USB device");
                audioManager.setSpeakerphoneOn(false);
            } else {
                NLog.d("DV", "Cannot set route to USB device becuase Wired Headset is connected");
            }
            route &= ~OpenSlesDeviceTypes.Route.ROUTE_USB_DEVICE.getId();
        }
        if (0 != (route & OpenSlesDeviceTypes.Route.ROUTE_BUILTIN_SPEAKER.getId()))
        {
            NLog.d("DV", "Adding route to speaker");
            audioManager.setSpeakerphoneOn(true);
            route &= ~OpenSlesDeviceTypes.Route.ROUTE_BUILTIN_SPEAKER.getId();
        }
        // SCO is connected through connectBluetoothAudio, which acts only when an enabled headset
        // is connected.
        if (0 != (route & OpenSlesDeviceTypes.Route.ROUTE_BLUETOOTH_SCO.getId()))
        {
            NLog.d("DV", "Adding route to bluetooth SCO");
            connectBluetoothAudio();
            route &= ~OpenSlesDeviceTypes.Route.ROUTE_BLUETOOTH_SCO.getId();
        }
        if (0 != (route & OpenSlesDeviceTypes.Route.ROUTE_BLUETOOTH_A2DP.getId()))
        {
            NLog.d("DV", "Adding route to bluetooth A2DP");
            audioManager.setBluetoothA2dpOn(true);
            route &= ~OpenSlesDeviceTypes.Route.ROUTE_BLUETOOTH_A2DP.getId();
        }
        if (0 != (route & OpenSlesDeviceTypes.Route.ROUTE_WIRED_HEADSET.getId()))
        {
            NLog.d("DV", "Adding route to headset");
            audioManager.setWiredHeadsetOn(true);
            route &= ~OpenSlesDeviceTypes.Route.ROUTE_WIRED_HEADSET.getId();
        }
        // The earpiece has no call of its own here; only the removal steps above act on its
        // behalf.
        if (0 != (route & OpenSlesDeviceTypes.Route.ROUTE_BUILTIN_EARPIECE.getId()))
        {
            NLog.d("DV", "Adding route to earpiece");
            route &= ~OpenSlesDeviceTypes.Route.ROUTE_BUILTIN_EARPIECE.getId();
        }
        // Bits left over after every known flag was cleared are logged as unknown.
        if (0 != route) NLog.w(LOG_TAG_SET_ROUTE_UNKWN, "Unknown route: " + routeToString(route));
        // Get what the os decided & return that
        int newRoute = getRoute();
        NLog.i(
            LOG_TAG_SET_ROUTE_VERIFY,
            "After setting route it is: " + routeToString(newRoute)
        );
        return newRoute;
    }

    /**
     * stopThread serves both as the monitor for every queue notification and wait, and as the
     * holder of the stop flag. stop starts true, and initialize clears it before starting the
     * thread.
     */
    private class StopThread { public Boolean stop = true; }
    private StopThread stopThread = new StopThread();
    /**
     * Jobs handed from receivers, callbacks and the handler thread to the support thread. poll
     * removes them without taking the stopThread monitor, which the concurrent queue allows.
     */
    private ConcurrentLinkedQueue<Runnable> runnableQueue = new ConcurrentLinkedQueue<Runnable>();
    private NativeLogWrapper NLog = new NativeLogWrapper();
    private Context context = null;
    private AudioManager audioManager = null;
    private AudioStreamVolumeObserver volumeObserver = null;
    private long nativeHandle = 0L;
    /**
     * Last mode and route reported or set through this class. poll compares live state with them,
     * and the route and mode runnables update them.
     */
    private int currentMode = AudioManager.MODE_NORMAL;
    private int currentRoute = 0;
    /**
     * Switches NLog between android.util.Log and nativeLog: true from a successful
     * nativeInitialize until shutdown.
     */
    private boolean isNativeInitialized = false;
	private volatile boolean isJavaInitialized = false;
    /**
     * Set by startSupport and cleared by stopSupport; read only by the SCO audio-state handler and
     * its delayed recheck.
     */
    private boolean supportStarted = false;
    public boolean bluetoothEnabled = true;
    /**
     * Records that startBluetoothSco requested SCO and that no stop has happened since. It is
     * cleared again when a headset connects, so the next start issues a new request.
     */
    public boolean expectedScoStarted = false;
    /**
     * Set from headset-plug broadcasts or the audio device callback, and read by getRoute and
     * setRouteNoNotify.
     */
    private boolean wiredHeadsetConnected = false;
    private boolean usbDeviceConnected = false;
    private boolean usbDeviceSupported = false;
    /**
     * Resolved USB audio device, returned by getUsbAudioDevice only together with
     * usbDeviceSupported and usbDeviceConnected.
     */
    private OpenSlesUsbDevice usbAudioDevice = null;
    private UsbManager usbManager = null;
    private AudioIntentReceiver audioIntentReciever = null;
    private AudioDeviceCallback audioDeviceCallback = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BTServiceListener btServiceListener = null;
    private Thread thread = null;

    /**
     * The handler thread and its Handler exist between initialize and shutdown; the Handler
     * carries the delayed SCO recheck.
     */
    private HandlerThread delayedThread = null;
    private Handler delayedHandler = null;
    /**
     * Upper bound on the support thread's wait between poll passes; enqueues and shutdown wake it
     * sooner.
     */
    public static final int MONITOR_THREAD_POLL_PERIOD = 500; // milliseconds

    /**
     * Message ids passed as logMessageId: before native init they are prefixed to the text for
     * android.util.Log, and afterwards they are handed to nativeLog.
     */
    public static String LOG_TAG_ON_ROUTE_CHANGE = "OSLS001";
    public static String LOG_TAG_ON_DEVICE_EVENT = "OSLS002";
    public static String LOG_TAG_INIT_ALREADY = "OSLS003";
    public static String LOG_TAG_INIT_SUCCESS = "OSLS004";
    public static String LOG_TAG_SHUT_NOTIF_ERROR = "OSLS005";
    public static String LOG_TAG_SHUT_JOIN_ERROR = "OSLS006";
    public static String LOG_TAG_SHUT_NATIVE_ERROR = "OSLS007";
    public static String LOG_TAG_REST_EXT_ROUTE = "OSLS008";
    public static String LOG_TAG_SET_ROUTE = "OSLS009";
    public static String LOG_TAG_SET_ROUTE_NOTIF = "OSLS010";
    public static String LOG_TAG_SUPP_THREAD_START = "OSLS011"; // Thread start
    public static String LOG_TAG_SUPP_THREAD_STOP = "OSLS012"; // Thread stop
    public static String LOG_TAG_SUPP_THREAD_ERROR1 = "OSLS013"; // Support thread poll
    public static String LOG_TAG_SUPP_THREAD_ERROR2 = "OSLS014"; // Support thread wait
    public static String LOG_TAG_SUPP_THREAD_ERROR3 = "OSLS015"; // Support thread sync
    public static String LOG_TAG_SET_ROUTE_UNKWN = "OSLS016";
    public static String LOG_TAG_HEAD_PLG_STATE_UNKNWN = "OSLS017";
    public static String LOG_TAG_INTENT_UNKNWN = "OSLS018";
    public static String LOG_TAG_INTENT_DEBUG_ERROR = "OSLS019";
    public static String LOG_TAG_BTSERV_CONN = "OSLS020";
    public static String LOG_TAG_BTSERV_CONN_HEAD = "OSLS021";
    public static String LOG_TAG_BTSERV_DISC = "OSLS022";
    public static String LOG_TAG_INIT_NATIVE_FAIL = "OSLS023";
    public static String LOG_TAG_BTSERV_PERM = "OSLS024";
    public static String LOG_TAG_ONDEVEVT_NOTIF_ERROR = "OSLS025";
    public static String LOG_TAG_ON_MODE_CHANGE = "OSLS026";
    public static String LOG_TAG_SET_MODE_NOTIF = "OSLS027";
    public static String LOG_TAG_SET_MODE = "OSLS030";
    public static String LOG_TAG_SET_MODE_VERIFY = "OSLS031";
    public static String LOG_TAG_SET_ROUTE_VERIFY = "OSLS032";
    public static String LOG_TAG_REST_EXT_MODE = "OSLS033";
    public static String LOG_TAG_POLL = "OSLS034";
    public static String LOG_TAG_NOT_INITIALIZED = "OSLS035";
    public static String LOG_TAG_START_ERROR = "OSLS036";
    public static String LOG_TAG_STOP_ERROR = "OSLS037";
    public static String LOG_TAG_INSUFFICIENT_PERM = "OSLS038";
    public static String LOG_TAG_ON_VOLUME_CHANGE = "OSLS039";
    public static String LOG_TAG_ONVOL_NOTIF_ERROR = "OSLS040";
    public static String LOG_TAG_DEVICE_ADDED = "OSLS041";
    public static String LOG_TAG_DEVICE_REMOVED = "OSLS042";
    public static final String TAG = "DV";

    /**
     * Return codes of initialize.
     */
    public static int INIT_SUCCESS = 0;
    public static int INIT_FAILED = -1;
    public static int INIT_INSUF_PERM = -2;

    // Routes log messages to native code once it is initialized, to android.util.Log before that
    class NativeLogWrapper
    {
        /**
         * Log levels passed to nativeLog, where a larger value is more verbose. logWrapper maps
         * them to android.util.Log priorities by threshold.
         */
        static final int D2 = 2048;
        static final int D1 = 1024;
        static final int D = 512;
        static final int I = 128;
        static final int N = 64;
        static final int W = 32;
        static final int E = 16;
        static final int C = 8;
        static final int A = 4;

        public void d2(String logMessageId, String logMessage) { logWrapper(D2, logMessageId, logMessage); }
        public void d1(String logMessageId, String logMessage) { logWrapper(D1, logMessageId, logMessage); }
        public void d(String logMessageId, String logMessage) { logWrapper(D, logMessageId, logMessage); }
        public void i(String logMessageId, String logMessage) { logWrapper(I, logMessageId, logMessage); }
        public void n(String logMessageId, String logMessage) { logWrapper(N, logMessageId, logMessage); }
        public void w(String logMessageId, String logMessage) { logWrapper(W, logMessageId, logMessage); }
        public void e(String logMessageId, String logMessage) { logWrapper(E, logMessageId, logMessage); }
        public void c(String logMessageId, String logMessage) { logWrapper(C, logMessageId, logMessage); }
        public void a(String logMessageId, String logMessage) { logWrapper(A, logMessageId, logMessage); }

        private void logWrapper(int logLevel, String logMessageId, String logMessage)
        {
            if (!isNativeInitialized)
            {
                if (logLevel >= D)
                    Log.d(TAG, logMessageId + ":" + logMessage);
                else if (logLevel >= N)
                    Log.i(TAG, logMessageId + ":" + logMessage);
                else if (logLevel >= W)
                    Log.w(TAG, logMessageId + ":" + logMessage);
                else if (logLevel >= E)
                    Log.e(TAG, logMessageId + ":" + logMessage);
                else
                    Log.wtf(TAG, logMessageId + ":" + logMessage);
            }
            else
            {
                nativeLog(logLevel, logMessageId, logMessage);
            }
        }
    }

    /**
     * Receives the Bluetooth headset profile proxy requested in initialize and reports headsets
     * seen through it as SCO device events. Its bluetoothHeadset field is what the Bluetooth
     * helpers query.
     */
    class BTServiceListener implements BluetoothProfile.ServiceListener
    {
        BluetoothHeadset bluetoothHeadset = null;
        /**
         * Closes the proxy through the outer bluetoothAdapter, which shutdown still holds when it
         * calls this.
         */
        void shutdown()
        {
            if (bluetoothHeadset != null)
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy)
        {
            NLog.i(LOG_TAG_BTSERV_CONN, "Bluetooth service connected with profile: " + profile);
            try
            {
				switch (profile)
				{
					case BluetoothProfile.HEADSET:
						// Kept so that isBluetoothHeadsetAvailable and isBluetoothAudioConnected
						// can ask for connected devices later.
						bluetoothHeadset = (BluetoothHeadset) proxy;
						List<BluetoothDevice> devices = bluetoothHeadset.getConnectedDevices();
						for (BluetoothDevice dev : devices)
						{
							onDeviceEvent(
								OpenSlesDeviceTypes.DeviceType.DEVICE_TYPE_BLUETOOTH_SCO,
								OpenSlesDeviceTypes.DeviceOp.DEVICE_OP_ADD,
								dev.getName(),
								OpenSlesDeviceTypes.HasMic.HAS_MIC_UNKNOWN);
						}
						// The loop above reports each headset already connected when the proxy
						// arrives as an SCO add with an unknown mic; an empty list is only logged.
						if (devices.size() == 0)
						{
							NLog.i(LOG_TAG_BTSERV_CONN_HEAD, "Bluetooth service connected with headset profile but no devices found");
						}
					break;
            	}
			}
            catch(SecurityException e)
            {
                // Fail gracefully when the BLUETOOTH permission is missing
                NLog.w(LOG_TAG_BTSERV_PERM,
                       "Security exception attempting to use bluetooth services. Do you have the BLUETOOTH permission");
                NLog.d("", "Exception: " + e);
            }
        }
        @Override
        public void onServiceDisconnected(int profile)
        {
            NLog.i(LOG_TAG_BTSERV_DISC, "Bluetooth service disconnected with profile: " + profile);
            // Loss of the headset proxy is reported as a single SCO removal with no device name.
            // It also clears the proxy, so the Bluetooth helpers then treat no headset as
            // available.
            if (profile == BluetoothProfile.HEADSET)
            {
                bluetoothHeadset = null;
                onDeviceEvent(
                    OpenSlesDeviceTypes.DeviceType.DEVICE_TYPE_BLUETOOTH_SCO,
                    OpenSlesDeviceTypes.DeviceOp.DEVICE_OP_REM,
                    "",
                    OpenSlesDeviceTypes.HasMic.HAS_MIC_UNKNOWN);
            }
        }
    }

    // Observes system settings changes and reports output volume changes
    class AudioStreamVolumeObserver
    {
        /**
         * Wraps a ContentObserver on system settings so the volume tracking can be started and
         * stopped; the context is the one given at initialize.
         */
        private final Context mContext;
        private AudioStreamVolumeContentObserver mAudioStreamVolumeContentObserver;

        private class AudioStreamVolumeContentObserver extends ContentObserver
        {
            private final OpenSlesSupport mOpenSlesSupport;
            private final AudioManager mAudioManager;
            private int mAudioStreamType;
            /**
             * Last ratio reported, used to suppress repeat reports when a settings change leaves
             * this stream's volume unchanged.
             */
            private float mLastVolume;

            public AudioStreamVolumeContentObserver(
                Handler handler, AudioManager audioManager, OpenSlesSupport openSlesSupport
            )
            {
                super(handler);
                mAudioManager = audioManager;
                // Start with STREAM_VOICE_CALL until native reports the stream type
                mAudioStreamType = AudioManager.STREAM_VOICE_CALL;
                mOpenSlesSupport = openSlesSupport;
                // The float cast keeps the division from truncating: 7 of 15 steps gives about
                // 0.467 instead of 0. The initial value is reported straight away from the
                // constructor.
                mLastVolume = ((float)mAudioManager.getStreamVolume(mAudioStreamType))/mAudioManager.getStreamMaxVolume(mAudioStreamType);
                mOpenSlesSupport.onAudioStreamVolumeChanged(mLastVolume);
            }

            public void updateVolume()
            {
                // The stream type is re-read from native code on every update, so a change of
                // stream takes effect at the next settings change or setInitialVolume call.
                mAudioStreamType = mOpenSlesSupport.getOutputVolumeStreamType();

                float currentVolume = ((float)mAudioManager.getStreamVolume(mAudioStreamType))/mAudioManager.getStreamMaxVolume(mAudioStreamType);

                // Only a different ratio is reported; when the ratio is unchanged, no job is
                // queued.
                if (currentVolume!=mLastVolume)
                {
                    mLastVolume = currentVolume;
                    mOpenSlesSupport.onAudioStreamVolumeChanged(currentVolume);
                }
            }

            // This is the callback for when the content changes.
            @Override
            public void onChange(boolean selfChange)
            {
                updateVolume();
            }
        }

        public AudioStreamVolumeObserver(Context context)
        {
            mContext = context;
        }

        /** Start observing changes of the volume for the current stream type. */
        public void start(OpenSlesSupport listener)
        {
            // Stops any previous observer first, so at most one is registered at a time.
            stop();
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            mAudioStreamVolumeContentObserver = new AudioStreamVolumeContentObserver(null, audioManager, listener);

            // Registered on all of Settings.System, including descendants, so any system setting
            // change triggers updateVolume; unrelated changes are filtered out by its comparison.
            mContext.getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, mAudioStreamVolumeContentObserver);
        }
        public void stop()
        {
            if (mAudioStreamVolumeContentObserver == null) return;
            mContext.getContentResolver().unregisterContentObserver(mAudioStreamVolumeContentObserver);
            mAudioStreamVolumeContentObserver = null;
        }
        /**
         * Forces an update outside a settings change. It needs start to have run, because it uses
         * the registered observer.
         */
        public void setInitialVolume()
        {
            mAudioStreamVolumeContentObserver.updateVolume();
        }
    }

    /**
     * Used by setRouteNoNotify for the SCO bit. It starts SCO and asks for SCO routing, then polls
     * isBluetoothScoOn every 100 ms; the loop gives up once the counter passes 10, that is after
     * 11 sleeps or about 1.1 s. Afterwards it marks a connection as pending with a timestamp.
     * Nothing happens without audioManager or a connected, enabled headset.
     */
    private void connectBluetoothAudio()
    {
        if (null != audioManager && isBluetoothHeadsetAvailable())
        {
            audioManager.startBluetoothSco();

            // Wall-clock times here only measure the wait for the log line; the pending timestamp
            // below uses elapsedRealtime, which does not jump when the clock is changed.
            long startTime = System.currentTimeMillis();
            assert expectedScoStarted;
            audioManager.setBluetoothScoOn(true);
            int repeat =0;
            while(!audioManager.isBluetoothScoOn())
            {
                NLog.d("DV","Wait for bluetooth SCO turn on");
                try { Thread.sleep(100); } catch (InterruptedException e) {}
                if (++repeat> 10)
                {
                    NLog.d("DV","Error: Set Bluetooth SCO on repeated more the 100 times and still doesn't change");
                    break;
                }
            }
            long endTime = System.currentTimeMillis();
            NLog.d("DV","Set Bluetooth SCO on takes = " + (endTime - startTime)+" miliseconds");

            // Read by isBluetoothAudioConnectedOrPending, which treats the request as pending for
            // 5 seconds.
            mBluetoothConnectionPending = true;
            mBluetoothConnectionRequestTime = SystemClock.elapsedRealtime();
        }
    }


    /**
     * Reverse of connectBluetoothAudio: it switches SCO routing off, waits up to the same 11 polls
     * of 100 ms for isBluetoothScoOn to drop, then stops SCO and clears the pending marker.
     */
    private void disconnectBluetoothAudio()
    {
        if (null != audioManager && isBluetoothHeadsetAvailable())
        {
            audioManager.setBluetoothScoOn(false);
            long startTime = System.currentTimeMillis();
            int repeat =0;
            while(audioManager.isBluetoothScoOn())
            {
                NLog.d("DV","Wait for bluetooth SCO turn off");
                try { Thread.sleep(100); } catch (InterruptedException e) {}
                if (++repeat> 10)
                {
                    NLog.d("DV","Error: Set Bluetooth SCO off repeated more the 100 times and still doesn't change");
                    break;
                }
            }
            long endTime = System.currentTimeMillis();
            NLog.d("DV","Set Bluetooth SCO off takes = " + (endTime - startTime)+" miliseconds");

            // stopBluetoothSco is called only after SCO routing is off, the opposite order from
            // connecting.
            audioManager.stopBluetoothSco();

            mBluetoothConnectionPending = false;
        }
    }

    /**
     * True when Bluetooth is enabled, a headset proxy exists and at least one connected headset
     * has its SCO audio link up; the first such device ends the search.
     */
    private boolean isBluetoothAudioConnected()
    {
        if (null != btServiceListener &&
            null != btServiceListener.bluetoothHeadset &&
            bluetoothEnabled
           )
        {
            List<BluetoothDevice> deviceList = btServiceListener.bluetoothHeadset.getConnectedDevices();

            if (deviceList.isEmpty()) return false;

            for(int i=0; i<deviceList.size() ; i++)
            {
                BluetoothDevice device = deviceList.get(i);
                boolean isAudioOn = btServiceListener.bluetoothHeadset.isAudioConnected(device);
                if (isAudioOn)
                {
                    return true;
                }
            }
        }
        return false;
    }



    // Connected, or a connection was requested within the last 5 seconds
    private boolean isBluetoothAudioConnectedOrPending()
    {
        // A live audio connection counts first; otherwise a request from connectBluetoothAudio
        // counts for 5 seconds. With a request at elapsed time 10000 ms, a check at 13000 ms gives
        // 3000 < 5000 and returns true; a check at 15000 ms gives exactly 5000, clears the pending
        // flag and returns false.
        if (isBluetoothAudioConnected())
        {
            return true;
        }
        if (mBluetoothConnectionPending)
        {
            // Pending requests expire after 5 seconds
            long timeSinceRequest = SystemClock.elapsedRealtime() -
            		mBluetoothConnectionRequestTime;
            if (timeSinceRequest < 5000)
            {
                return true;
            }
            mBluetoothConnectionPending = false;
        }
        return false;
    }
    /**
     * True when Bluetooth is enabled and the headset proxy lists at least one connected device,
     * whether or not that device's audio link is up.
     */
    private boolean isBluetoothHeadsetAvailable()
    {
        return  btServiceListener != null &&
                btServiceListener.bluetoothHeadset != null &&
                btServiceListener.bluetoothHeadset.getConnectedDevices().size() >0 &&
                bluetoothEnabled;
    }

    /**
     * Scans the device's interfaces and stops at the first one with the audio class and subclass
     * 2; a device with no interfaces returns false.
     */
    private boolean hasUsbAudioCommInterface( UsbDevice device )
    {
        boolean hasUsbAudioCommInterface = false;
        for (int i=0; i<device.getInterfaceCount(); ++i)
        {
            UsbInterface iface = device.getInterface(i);
            // USB audio class (1) with audio streaming subclass (2)
            if (iface.getInterfaceClass()    == UsbConstants.USB_CLASS_AUDIO &&
                iface.getInterfaceSubclass() == 2)
            {
                hasUsbAudioCommInterface = true;
                break;
            }
        }
        return hasUsbAudioCommInterface;
    }

    /**
     * Collects the attached USB devices that expose an audio streaming interface, for
     * OpenSlesUsbDevice to match against. Returns null below API 21 or when usbManager is missing,
     * and an empty list when nothing matches.
     */
    private List<UsbDevice> hasUsbAudio()
    {
        // Not supported below Android 5.0 (API 21)
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) return null;

        List<UsbDevice> curUsbAudio = new ArrayList<UsbDevice>();
        Map<String, UsbDevice> devices;

        try {
            // usbManager is null when USB support was off at initialize; the resulting
            // NullPointerException is turned into a null return.
            devices = usbManager.getDeviceList();
        }
        catch (NullPointerException e)
        {
            return null;
        }
        for(UsbDevice device : devices.values())
        {
            if( hasUsbAudioCommInterface( device ) )
            {
                curUsbAudio.add(device);
            }
        }
        return curUsbAudio;
    }

    // Broadcast receiver to handle core events
    private class AudioIntentReceiver extends BroadcastReceiver
    {
        /**
         * Dispatches on the intent action in a fixed order: wired headset plug, Bluetooth headset
         * connection, Bluetooth audio state, USB audio plug, and finally dock events through
         * onReceiveDebugging. Anything else is logged as unexpected.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // state 0 means unplugged and 1 means plugged; a missing extra reads as -1 and falls
            // through to the warning branch.
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
                switch (intent.getIntExtra("state", -1))
                {
                case 0:
                    wiredHeadsetConnected = false;
                    onDeviceEvent(
                            OpenSlesDeviceTypes.DeviceType.DEVICE_TYPE_HEADSET_PLUG,
                            OpenSlesDeviceTypes.DeviceOp.DEVICE_OP_REM,
                            "",
                            OpenSlesDeviceTypes.HasMic.HAS_MIC_UNKNOWN);
                    break;
                case 1:
                    // Falls back to "(Unknown)" when the broadcast carries no name.
                    String name = "(Unknown)";
                    if (intent.getStringExtra("name") != null)
                        name = intent.getStringExtra("name");
                    wiredHeadsetConnected = true;
                    // microphone 1 reports a mic and 0 reports none; a missing extra reads as -1
                    // and reports unknown.
                    switch (intent.getIntExtra("microphone", -1))
                    {
                    case 1:
                        onDeviceEvent(
                            OpenSlesDeviceTypes.DeviceType.DEVICE_TYPE_HEADSET_PLUG,
                            OpenSlesDeviceTypes.DeviceOp.DEVICE_OP_ADD,
                            name,
                            OpenSlesDeviceTypes.HasMic.HAS_MIC_YES);
                        break;
                    case 0:
                        onDeviceEvent(
                            OpenSlesDeviceTypes.DeviceType.DEVICE_TYPE_HEADSET_PLUG,
                            OpenSlesDeviceTypes.DeviceOp.DEVICE_OP_ADD,
                            name,
                            OpenSlesDeviceTypes.HasMic.HAS_MIC_NO);
                        break;
                    default:
                        onDeviceEvent(
                            OpenSlesDeviceTypes.DeviceType.DEVICE_TYPE_HEADSET_PLUG,
                            OpenSlesDeviceTypes.DeviceOp.DEVICE_OP_ADD,
                            name,
                            OpenSlesDeviceTypes.HasMic.HAS_MIC_UNKNOWN
                        );
                            break;
                        }
                    break;
                default:
                    // Log & report unknown state callback
                    NLog.w(
                        LOG_TAG_HEAD_PLG_STATE_UNKNWN,
                        "Unknown ACTION_HEADSET_PLUG state: " + intent.getIntExtra("state", -1)
                    );
                    break;
            }
			else if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED))
			{
				NLog.d(TAG, "BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED: "
						+ intent.toString() + ", "
						+ intent.getExtras().toString() + ", "
						+ intent.getExtras().keySet().toString());
				// Only the connected and disconnected states act; the transitional states produce
				// just the debug log above.
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
				BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (state == BluetoothHeadset.STATE_CONNECTED)
				{
					NLog.d(TAG, "BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED state:(CONNECTED:" + state + ") : " + dev.getName());
					// A connected headset is reported only if SCO can be used outside a call;
					// otherwise the connection is logged and ignored.
					if (audioManager.isBluetoothScoAvailableOffCall())
					{
						onDeviceEvent(
							OpenSlesDeviceTypes.DeviceType.DEVICE_TYPE_BLUETOOTH_SCO,
							OpenSlesDeviceTypes.DeviceOp.DEVICE_OP_ADD,
							dev.getName(),
							OpenSlesDeviceTypes.HasMic.HAS_MIC_UNKNOWN);

						// Clearing expectedScoStarted lets the next startBluetoothSco issue a
						// fresh AudioManager request for the newly connected headset.
						expectedScoStarted =false;
					}
					else
					{
						NLog.d(TAG, "BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED ignoring as SCO bluetooth is NOT available off call");
					}
				}
				else if (state == BluetoothHeadset.STATE_DISCONNECTED)
				{
					NLog.d(TAG, "BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED state:("+ state + ") : " + dev.getName());
					onDeviceEvent(
						OpenSlesDeviceTypes.DeviceType.DEVICE_TYPE_BLUETOOTH_SCO,
						OpenSlesDeviceTypes.DeviceOp.DEVICE_OP_REM,
						"",
						OpenSlesDeviceTypes.HasMic.HAS_MIC_UNKNOWN);
					// Ends a recorded SCO request; stopBluetoothSco does nothing if no request is
					// recorded.
					stopBluetoothSco();
				}
			}
			// Handle when SCO audio actually starts bluetooth for communication
			else if (intent.getAction().equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED))
			{
                handleActionAudioStateChanged(intent);
			}
			// USB_AUDIO_DEVICE_PLUG is only registered for API level < 23
			else if (intent.getAction().equals("android.media.action.USB_AUDIO_DEVICE_PLUG")) {
				onUsbAudioDevicePlug(intent);
			}
			else if (!onReceiveDebugging(context, intent))
			{
				// Log & report unknown intent
				NLog.w(
					LOG_TAG_INTENT_UNKNWN,
					"Unexpected intent action: " + intent.getAction()
					+ ", details: " + intent.toString()
					+ ", " + intent.getExtras().toString()
					+ ", " + intent.getExtras().keySet().toString()
				);
			}
		}
        /**
         * Stores the SCO audio state in mBluetoothHeadsetAudioState, where the delayed recheck
         * reads it a second later. It acts only while supportStarted is set: on connect it turns
         * SCO routing on and may queue a switch to the SCO route, and on disconnect it turns SCO
         * routing off and posts a recheck after 1000 ms.
         */
        private void handleActionAudioStateChanged(Intent intent)
        {
            // A missing extra is treated as disconnected.
            mBluetoothHeadsetAudioState = intent.getIntExtra(
                BluetoothHeadset.EXTRA_STATE ,
                BluetoothHeadset.STATE_AUDIO_DISCONNECTED
            );
            if (mBluetoothHeadsetAudioState == BluetoothHeadset.STATE_AUDIO_CONNECTED)
            {
                NLog.d("DV","Bluetooth BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED STATE_AUDIO_CONNECTED; supportStarted= "
                        +supportStarted+" expectedScoStarted= "+expectedScoStarted);
                // When support is not started, the state is still recorded above, but routing is
                // left alone.
                if (supportStarted)
                {
                    NLog.d("DV","Request use of Bluetooth SCO headset for communications");
                    audioManager.setBluetoothScoOn(true);
                    if (isBluetoothHeadsetAvailable())
                    {
                        boolean isScoOn = audioManager.isBluetoothScoOn();
                        // getRoute ranks the speaker above SCO, so with the speaker on isBtRoute
                        // is false and no switch is queued. The switch happens only when SCO is
                        // on, getRoute reports it, and currentRoute does not yet have the SCO bit.
                        boolean isBtRoute = (getRoute() & OpenSlesDeviceTypes.Route.ROUTE_BLUETOOTH_SCO.getId())>0;
                        boolean isCurrentBtRoute = (currentRoute & OpenSlesDeviceTypes.Route.ROUTE_BLUETOOTH_SCO.getId()) >0;
                        if (isScoOn  && isBtRoute && !isCurrentBtRoute)
                        {
                            int route =
                                OpenSlesDeviceTypes.Route.ROUTE_BLUETOOTH_SCO.getId();
                            NLog.i(TAG, "Detected Bluetooth SCO connected - switching route to " +
                                   routeToString(route));
                            enqueueRouteChange(route);
                        }
                    }
                }
            }
            else if (mBluetoothHeadsetAudioState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED)
            {
                NLog.d("DV","Bluetooth BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED STATE_AUDIO_DISCONNECTED; spportStarted= "
                        +supportStarted+" expectedScoStarted= "+expectedScoStarted);

                if (supportStarted)
                {
                    NLog.d("DV","Request turn off Bluetooth SCO headset for communications");
                    audioManager.setBluetoothScoOn(false);

                    // Check the SCO state again after a delay on the handler thread.
                    NLog.d("DV","Bluetooth SCO delay checking if SCO DISCONNECTED");
                    // The recheck runs on the handler thread after 1000 ms. If a
                    // STATE_AUDIO_CONNECTED broadcast arrived in the meantime, the stored state no
                    // longer reads disconnected, and no fallback happens.
                    delayedHandler.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            if(supportStarted && isBluetoothHeadsetAvailable())
                            {
                                // Both checks are needed: SCO routing must still be off, and no
                                // newer connected broadcast may have replaced the stored state.
                                if (!audioManager.isBluetoothScoOn() &&
                                    mBluetoothHeadsetAudioState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED)
                                {
                                    NLog.d("DV","Bluetooth SCO delayed check - SCO still disconnected; isScoOn = "
                                        +audioManager.isBluetoothScoOn()+ "; scoState= "+mBluetoothHeadsetAudioState);

                                    // SCO is known to be off here, so getRoute returns the
                                    // speaker, wired headset, USB or earpiece flag, and the chain
                                    // below keeps that single flag. With a wired headset plugged
                                    // in and the speaker off, the fallback is the wired headset
                                    // route.
                                    int route = getRoute();
                                    if( (route & OpenSlesDeviceTypes.Route.ROUTE_BUILTIN_SPEAKER.getId()) > 0)
                                    {
                                        route = OpenSlesDeviceTypes.Route.ROUTE_BUILTIN_SPEAKER.getId();
                                    }
                                    else if( (route & OpenSlesDeviceTypes.Route.ROUTE_WIRED_HEADSET.getId()) > 0)
                                    {
                                        route = OpenSlesDeviceTypes.Route.ROUTE_WIRED_HEADSET.getId();
                                    }
                                    else if( (route & OpenSlesDeviceTypes.Route.ROUTE_USB_DEVICE.getId()) > 0)
                                    {
                                        route = OpenSlesDeviceTypes.Route.ROUTE_USB_DEVICE.getId();
                                    }
                                    else
                                    {
                                        route = OpenSlesDeviceTypes.Route.ROUTE_BUILTIN_EARPIECE.getId();
                                    }
                                    NLog.i(TAG, "Detected Bluetooth SCO disconnected - fallback to " +
                                            routeToString(route));
                                    enqueueRouteChange(route);
                                }
                                else
                                {
                                    NLog.d("DV","Bluetooth SCO delayed check - SCO connected again; isScoOn = "
                                        +audioManager.isBluetoothScoOn()+ "; scoState= "+mBluetoothHeadsetAudioState);
                                }
                            }
                        }
                    }, 1000);
                }
            }
        }
        // Logs dock events; returns true when the intent was handled
        private boolean onReceiveDebugging(Context context, Intent intent)
        {
            // Returns true for dock events after logging their extras. Any exception, such as one
            // from an intent without extras, is logged, and the method returns false.
            try
            {
                if (intent.getAction().equals(Intent.ACTION_DOCK_EVENT))
                {
                    NLog.d("DV", "ACTION_DOCK_EVENT: "
                                   + intent.toString() + ", "
                                   + intent.getExtras().toString() + ", "
                                   + intent.getExtras().keySet().toString());
                    return true;
                }
            }
            catch (Exception e)
            {
                NLog.e(
                    LOG_TAG_INTENT_DEBUG_ERROR,
                    "Exception handling non-critical debug intent: " + e
                );
            }
            return false;
        }
    }

    /**
     * Handles the USB audio plug broadcast on releases before API 23, whether it comes from
     * onReceive or from the sticky intent at initialize. It reads the state, the ALSA card and
     * device numbers and the direction flags; devices without playback are ignored.
     */
    private void onUsbAudioDevicePlug(Intent intent) {
        int state = intent.getIntExtra("state", -1);
        int alsaCard = intent.getIntExtra("card", -1);
        int alsaDevice = intent.getIntExtra("device", -1);
        boolean hasPlayback = intent.getBooleanExtra("hasPlayback", false);
        boolean hasCapture = intent.getBooleanExtra("hasCapture", false);

        // card and device appear in the log unless both are missing, for example
        // "card=1;device=0".
        String params = (alsaCard == -1 && alsaDevice == -1) ? "" : ("card=" + alsaCard + ";device=" + alsaDevice);
        NLog.d(TAG, "AudioManager.USB_AUDIO_DEVICE_PLUG state:(" + state + ") : " + params + " hasPlayback=" + hasPlayback + " hasCapture=" + hasCapture);
        // Not interested in USB devices without playback
        if (!hasPlayback) return;
        switch (state)
        {
            // Unplugging clears the connection state read by getRoute and getUsbAudioDevice and
            // reports a USB removal.
            case 0:
                usbDeviceConnected = false;
                usbAudioDevice = null;
                onDeviceEvent(
                    OpenSlesDeviceTypes.DeviceType.DEVICE_TYPE_USB_DEVICE,
                    OpenSlesDeviceTypes.DeviceOp.DEVICE_OP_REM,
                    "",
                    OpenSlesDeviceTypes.HasMic.HAS_MIC_UNKNOWN);
                break;
            case 1:
                String name = "USB Audio Device";
                // The device object is looked up only when both ALSA numbers are present, and
                // usbDeviceConnected becomes true only if that lookup returns a device. The add
                // event below is sent either way, named "USB Audio Device" unless a product name
                // was found.
                if (alsaCard != -1 && alsaDevice != -1) {
                    usbAudioDevice = OpenSlesUsbDevice.getUsbAudioDevice(alsaCard, alsaDevice);
                    if (usbAudioDevice != null) {
                        if (usbAudioDevice.getProductName() != null) {
                            name = usbAudioDevice.getProductName();
                        }
                        usbDeviceConnected = true;
                    }
                }
                // hasCapture decides whether the event reports a mic.
                if (hasCapture) {
                    onDeviceEvent(
                        OpenSlesDeviceTypes.DeviceType.DEVICE_TYPE_USB_DEVICE,
                        OpenSlesDeviceTypes.DeviceOp.DEVICE_OP_ADD,
                        name,
                        OpenSlesDeviceTypes.HasMic.HAS_MIC_YES);
                }
                else {
                    onDeviceEvent(
                        OpenSlesDeviceTypes.DeviceType.DEVICE_TYPE_USB_DEVICE,
                        OpenSlesDeviceTypes.DeviceOp.DEVICE_OP_ADD,
                        name,
                        OpenSlesDeviceTypes.HasMic.HAS_MIC_NO);
                }
                break;
            default:
                // Log & report unknown state callback
                NLog.w(
                    LOG_TAG_HEAD_PLG_STATE_UNKNWN,
                    "Unknown USB_AUDIO_DEVICE_PLUG state: " + intent.getIntExtra("state", -1)
                );
                break;
        }
    }

    /**
     * Written by the receiver on each SCO audio-state broadcast and read by the delayed recheck on
     * the handler thread.
     */
    private int mBluetoothHeadsetAudioState = BluetoothHeadset.STATE_AUDIO_DISCONNECTED;
    /**
     * Pending SCO request marker and, below, its elapsedRealtime timestamp. Set by
     * connectBluetoothAudio; cleared by disconnectBluetoothAudio, or after 5 seconds by
     * isBluetoothAudioConnectedOrPending.
     */
    private boolean mBluetoothConnectionPending = false;
    private long mBluetoothConnectionRequestTime;
}
