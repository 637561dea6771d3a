/*
 * Builds a description of a USB audio device: manufacturer and product names, vendor and product
 * ids, and the channel counts and sample rates for playback and capture. Three static factories
 * fill the private fields of a new instance directly. One reads the ALSA proc files for a card and
 * device number, one takes a UsbDevice with fixed formats, and one takes AudioDeviceInfo sink and
 * source objects and matches them against a list of UsbDevice. The getters return the stored
 * arrays themselves, and mHasSource records whether capture data was found.
 */
package com.zalsalin.voice.dvcl;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

class OpenSlesUsbDevice {
    /**
     * Paths are built by concatenation: card 1, device 0 gives /proc/asound/card1/stream0 and
     * /proc/asound/card1/usbid.
     */
    private static final String PATH_CARD = "/proc/asound/card";
    private static final String PATH_DEV = "/stream";
    private static final String PATH_VEN_PROD = "/usbid";

    private int[] mPlaybackChannels;
    private int[] mPlaybackRates;
    private int[] mCaptureChannels;
    private int[] mCaptureRates;
    private int mVendorId;
    private int mProductId;
    private short mBCDDevice;
    private String mManufacturer;
    private String mProduct;
    /**
     * Stays false unless a factory finds capture data.
     */
    private boolean mHasSource = false;

    public int[] getPlaybackChannels() {
        return mPlaybackChannels;
    }

    public int[] getPlaybackRates() {
        return mPlaybackRates;
    }

    public int[] getCaptureChannels() {
        return mCaptureChannels;
    }

    public int[] getCaptureRates() {
        return mCaptureRates;
    }

    public int getVendorId() {
        return mVendorId;
    }

    public int getProductId() {
        return mProductId;
    }

    public short getDeviceRevision() {
        return mBCDDevice;
    }

    /**
     * None of the factories sets mBCDDevice, so it stays 0 unless this setter is called.
     */
    public void setDeviceRevision(short bcdDevice) {
        this.mBCDDevice = bcdDevice;
    }

    public String getManufacturerName() {
        return mManufacturer;
    }

    public String getProductName() {
        return mProduct;
    }

    public boolean hasSource() {
        return mHasSource;
    }

    /**
     * Returns null when the stream file is missing or when reading either file throws IOException.
     * A missing usbid file still yields a device, with vendor and product ids left at 0.
     */
    public static OpenSlesUsbDevice getUsbAudioDevice(int card, int device) {
        File streamFile = new File(PATH_CARD + card + PATH_DEV + device);
        if (!streamFile.exists())
            return null;

        int[] playbackChannels = null, playbackRates = null;
        int[] captureChannels = null, captureRates = null;
        String productName = null, manufacturerName = null;

        OpenSlesUsbDevice dev = new OpenSlesUsbDevice();

        try {
            BufferedReader br = new BufferedReader(new FileReader(streamFile));

            // The header is split as manufacturer, first space, product, " at": "Foo Bar Baz at x"
            // gives manufacturer "Foo" and product "Bar Baz". If either marker is absent, both
            // names stay null.
            String firstLine = br.readLine();
            if (firstLine != null) {
                int manuDividerIdx = firstLine.indexOf(" ");
                if (manuDividerIdx != -1) {
                    int productDividerIdx = firstLine.indexOf(" at");
                    if (productDividerIdx != -1) {
                        manufacturerName = firstLine.substring(0, manuDividerIdx);
                        productName = firstLine.substring(manuDividerIdx + 1, productDividerIdx);
                    }
                }
            }

            String line;
            // Each "Playback:" or "Capture:" header starts an inner loop that consumes lines up to
            // its "Rates:" line. If a section has no Rates line, the inner loop runs to end of
            // file and any later section header is never seen.
            while ((line = br.readLine()) != null) {
                if (line.indexOf("Playback:") != -1) {
                    while ((line = br.readLine()) != null) {
                        int channel_start = -1, rates_start = -1;
                        if (line.indexOf("Channels:") != -1) {
                            channel_start = line.indexOf("Channels:");
                            // The index moves to the space after "Channels:", so "Channels: 2"
                            // parses "2". Anything trailing makes the parse fail, and the array
                            // keeps its earlier value, null on first sight.
                            channel_start = line.indexOf(" ", channel_start);
                            try {
                                playbackChannels = new int[] { Integer.parseInt(line.substring(channel_start + 1)) };
                            } catch (NumberFormatException nfe) {
                                // do nothing
                            }
                        } else if (line.indexOf("Rates:") != -1) {
                            rates_start = line.indexOf("Rates:");
                            rates_start = line.indexOf(" ", rates_start);
                            // Keeps everything from the space onward, for example " 44100, 48000".
                            // getRates drops the non-numeric tokens.
                            String ratesString = line.substring(rates_start);
                            playbackRates = getRates(ratesString);
                            // The Rates line closes the section, so control returns to the outer
                            // scan for the next header.
                            break;
                        }
                    }
                } else if (line.indexOf("Capture:") != -1) {
                    while ((line = br.readLine()) != null) {
                        int channel_start = -1, rates_start = -1;
                        if (line.indexOf("Channels:") != -1) {
                            channel_start = line.indexOf("Channels:");
                            channel_start = line.indexOf(" ", channel_start);
                            try {
                                captureChannels = new int[] { Integer.parseInt(line.substring(channel_start + 1)) };
                            } catch (NumberFormatException nfe) {
                                // do nothing
                            }
                        } else if (line.indexOf("Rates:") != -1) {
                            rates_start = line.indexOf("Rates:");
                            rates_start = line.indexOf(" ", rates_start);
                            String ratesString = line.substring(rates_start);
                            captureRates = getRates(ratesString);
                            break;
                        }
                    }
                }
            }

            dev.mManufacturer = manufacturerName;
            dev.mProduct = productName;
            dev.mCaptureChannels = captureChannels;
            dev.mCaptureRates = captureRates;
            dev.mPlaybackChannels = playbackChannels;
            dev.mPlaybackRates = playbackRates;

            // Both capture arrays are needed; a Capture section whose channel count failed to
            // parse leaves mHasSource false.
            if (captureChannels != null && captureRates != null)
                dev.mHasSource = true;

            br.close();

        } catch (IOException e) {
            return null;
        }

        // if we get here, there is a streamFile

        File usbIdFile = new File(PATH_CARD + card + PATH_VEN_PROD);
        if (!usbIdFile.exists())
            return dev;

        try {
            BufferedReader br = new BufferedReader(new FileReader(usbIdFile));

            // usbid holds hexadecimal ids as vendor:product. "0d8c:0014" gives vendor 3468 and
            // product 20, and a part that fails to parse stays 0.
            String firstLine = br.readLine();

            int vendorId = 0x0;
            int productId = 0x0;

            if (firstLine != null) {
                int dividerIdx = firstLine.indexOf(":");

                if (dividerIdx != -1) {
                    String vendorStr = firstLine.substring(0, dividerIdx);
                    String productStr = firstLine.substring(dividerIdx + 1);

                    try {
                        vendorId = Integer.parseInt(vendorStr, 16);
                    } catch (NumberFormatException nfe) {
                        // do nothing
                    }

                    try {
                        productId = Integer.parseInt(productStr, 16);
                    } catch (NumberFormatException nfe) {
                        // do nothing
                    }

                    dev.mVendorId = vendorId;
                    dev.mProductId = productId;
                }
            }

            br.close();

        } catch (IOException e) {
            // An IOException here discards the already filled device and returns null, not the
            // partial result.
            return null;
        }

        return dev;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static OpenSlesUsbDevice getUsbAudioDevice(UsbDevice device) {
        OpenSlesUsbDevice dev = new OpenSlesUsbDevice();

        dev.mManufacturer = device.getManufacturerName();
        dev.mProduct = device.getProductName();
        dev.mCaptureChannels = new int[] { 2 };
        dev.mCaptureRates = new int[] { 32000 };
        dev.mHasSource = true;

        dev.mPlaybackChannels = new int[] { 2 };
        dev.mPlaybackRates = new int[] { 32000 };
        dev.mVendorId = device.getVendorId();
        dev.mProductId = device.getProductId();

        return dev;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static OpenSlesUsbDevice getUsbAudioDevice(AudioDeviceInfo sinkDevice, AudioDeviceInfo sourceDevice, List<UsbDevice> usbDevices) {
        OpenSlesUsbDevice dev = new OpenSlesUsbDevice();
        int[] sourceChannels = null, sourceRates = null;
        int[] sinkChannels = null, sinkRates = null;
        UsbDevice foundUsbDevice = null;

        dev.mProduct = sinkDevice.getProductName().toString();

        for(UsbDevice usbDev: usbDevices){
            if (dev.mProduct != null && usbDev.getProductName() != null) {
                if (dev.mProduct.toLowerCase().contains(usbDev.getProductName().toLowerCase())) {
                    // There is no break, so a later match replaces an earlier one.
                    foundUsbDevice = usbDev;
                }
            }
        }

        if (foundUsbDevice != null) {
            dev.mManufacturer = foundUsbDevice.getManufacturerName();
            dev.mVendorId = foundUsbDevice.getVendorId();
            dev.mProductId = foundUsbDevice.getProductId();
        }

        // With no match, the manufacturer is an empty string rather than null, and both ids are 0.
        if (foundUsbDevice == null) {
            dev.mManufacturer = "";
            dev.mVendorId = 0x0;
            dev.mProductId = 0x0;
        }

        if (sourceDevice != null) {
            sourceChannels = sourceDevice.getChannelCounts();
            sourceRates = sourceDevice.getSampleRates();
            // An empty channel or rate array is replaced by a default of 1 channel or 44100 Hz.
            dev.mCaptureChannels = sourceChannels.length == 0 ? new int[] { 1 } : sourceChannels;
            dev.mCaptureRates = sourceRates.length == 0 ? new int[] { 44100 } : sourceRates;
            dev.mHasSource = true;
        } else {
            // Without a source, the capture arrays are empty rather than null and mHasSource stays
            // false.
            dev.mCaptureChannels = new int[] {};
            dev.mCaptureRates = new int[] {};
        }

        sinkChannels = sinkDevice.getChannelCounts();
        sinkRates = sinkDevice.getSampleRates();

        // Playback always gets values; empty arrays fall back to 2 channels and 44100 Hz.
        dev.mPlaybackChannels = sinkChannels.length == 0 ? new int[] { 2 } : sinkChannels;
        dev.mPlaybackRates = sinkRates.length == 0 ? new int[] { 44100 } : sinkRates;

        return dev;
    }

    /**
     * Splits on space, comma, period and hyphen, keeping every integer token in order, duplicates
     * included. " 8000 - 48000, 96000" gives [8000, 48000, 96000], and words such as "Hz" are
     * skipped.
     */
    private static int[] getRates(String rates) {
        StringTokenizer strTok = new StringTokenizer(rates, " ,.-");
        List<Integer> rateList = new ArrayList<Integer>();

        while (strTok.hasMoreElements()) {
            try {
                Integer ele = Integer.parseInt((String) strTok.nextElement());
                rateList.add(ele);
            } catch (NumberFormatException nfe) {
                // do nothing
            }
        }

        // Copies into an int array; with no numeric tokens the result has length 0, not null.
        int[] rateArray = new int[rateList.size()];
        for (int ctr = 0; ctr < rateList.size(); ctr++) {
            rateArray[ctr] = rateList.get(ctr);
        }

        return rateArray;
    }

    @Override
    public String toString() {
        // Prints mProduct under the label mName and mHasSource as mHasMicrophone; ids and revision
        // are left out.
        return "USBDevice{" + "mManufacturer=" + mManufacturer + ", mName='" + mProduct + '\'' + ", mHasMicrophone="
                + mHasSource + ", mCaptureChannels=" + Arrays.toString(mCaptureChannels) + ", mCaptureRates=" + Arrays.toString(mCaptureRates)
                + ", mPlaybackChannels=" + Arrays.toString(mPlaybackChannels) + ", mPlaybackRates=" + Arrays.toString(mPlaybackRates) + '}';
    }
}
