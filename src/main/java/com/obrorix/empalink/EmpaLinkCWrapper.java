/*
 * Declares the static native entry points that decode packets, track counters and sample rate, and
 * handle session files. EmpaLinkBLE calls init once from initialize, resetCounters and
 * setSampleRate on each state reset, and handlePacket for every notification.
 */
package com.obrorix.empalink;

import com.obrorix.empalink.delegate.EmpaDataDelegate;

public class EmpaLinkCWrapper {
    public static native void init(EmpaDataDelegate empaDataDelegate, EmpaDeviceManager empaDeviceManager);

    /**
     * The first byte of data is a type prefix added by EmpaLinkBLE, and characteristic is its
     * source index from 0 to 5.
     */
    public static native void handlePacket(byte[] data, int characteristic);

    public static native void resetCounters();

    public static native void setDeviceInfo(String deviceId, int type, int hardwareMajor, int hardwareMinor, int firmwareMajor, int firmwareMinor, int firmwareRevision, int firmwareBuild, int battery);

    public static native void setSampleRate(double sampleRate);

    public static native void beforeStreamingStarts(String filesDirectory);

    public static native void afterStreamingStarts(double timestamp, String sessionPath, String logsDirectory, String sessionName);

    public static native void closeFiles();

    public static native void obrorixDeviceManagerCoreDealloc();

    public static native void chunkZipFile(String zipPath, int chunkSize, String logsDirectory, String logName);

}
