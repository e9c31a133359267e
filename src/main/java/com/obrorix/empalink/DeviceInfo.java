/*
 * Holds what the BLE scan callback parses for one discovered device: id, type, hardware and
 * firmware version numbers and a battery reading. Its fields are package-private, so only
 * same-package code fills them, and toString prints every field with a short tag.
 */
package com.obrorix.empalink;

public class DeviceInfo {
    int battery;
    int hardwareMajor;
    int hardwareMinor;
    int firmwareMajor;
    int firmwareMinor;
    int firmwareBuild;
    int firmwareRevision;
    int type;
    String deviceId;

    public DeviceInfo() {
        deviceId = "";
    }

    @Override
    public String toString() {
        String str = "(ID) " + deviceId;
        str = str + " - (TYPE) " + type;
        str = str + " - (HW+) " + hardwareMajor;
        str = str + " - (HW-) " + hardwareMinor;
        str = str + " - (FW+) " + firmwareMajor;
        str = str + " - (FW-) " + firmwareMinor;
        str = str + " - (FWr) " + firmwareRevision;
        str = str + " - (FWb) " + firmwareBuild;
        str = str + " - (Batt) " + battery;

        return str;
    }
}
