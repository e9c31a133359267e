/*
 * Tests EmpaDeviceManager and its helpers as callers use them. A delegate records discovered
 * labels and status updates into two lists, and the tests assert on those lists. The tests cover
 * refusal in API-key mode without a valid profile, parsing and validity of stored profiles, device
 * info taken from advertised names and scan records, labels from stored preferences, and
 * connecting then cleaning up.
 */
package com.obrorix.empalink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.obrorix.AppTestBase;
import com.obrorix.empalink.config.EmpaSensorStatus;
import com.obrorix.empalink.config.EmpaSensorType;
import com.obrorix.empalink.config.EmpaStatus;
import com.obrorix.empalink.delegate.EmpaStatusDelegate;
import com.obrorix.realtime.EmpaLinkManager;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The SDK as its callers use it: API-key mode, discovery, housekeeping. */
public class EmpaDeviceManagerTest extends AppTestBase {
    private static final String PROFILE = "{\"header\":{\"apiKey\":\"key\",\"status\":\"valid\",\"created\":\"2026-01-01 10:00\","
            + "\"expires\":\"2036-01-01 10:00\"},\"configuration\":{\"devices\":[\"A1B2C3\"],\"behavior\":{\"sessionLength\":3600}}}";

    private final List<String> labels = new ArrayList<>();
    private final List<EmpaStatus> statuses = new ArrayList<>();

    /**
     * Idling the main looper lets the manager's startup work run before the test goes on.
     */
    private EmpaDeviceManager startManager() {
        EmpaLinkManager data = EmpaLinkManager.getInstance(app);
        EmpaDeviceManager manager = new EmpaDeviceManager(app, data, new EmpaStatusDelegate() {
            @Override
            public void didDiscoverDevice(BluetoothDevice device, String label, int rssi, boolean allowed) {
                labels.add(label);
            }

            @Override
            public void didUpdateStatus(EmpaStatus status) {
                statuses.add(status);
            }

            @Override
            public void didUpdateSensorStatus(EmpaSensorStatus status, EmpaSensorType type) {
            }

            @Override
            public void didRequestEnableBluetooth() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    private EmpaDeviceManager startScanning() {
        EmpaDeviceManager manager = startManager();
        manager.authenticateWithConnectUser();
        manager.startScanning();
        return manager;
    }

    /**
     * A 26-byte record: the asserts below expect bytes 10 to 12 to give the id "010203", the
     * little-endian pair 0x34, 0x12 the build 0x1234, and 100 the battery.
     */
    private static byte[] e4Record() {
        byte[] record = new byte[26];
        record[10] = 0x01;
        record[11] = 0x02;
        record[12] = 0x03;
        byte[] info = {4, 1, 2, 3, 4, 0x34, 0x12, 100, 0};
        System.arraycopy(info, 0, record, 17, info.length);
        return record;
    }

    @Test
    public void apiKeyModeRefusesWithoutAValidProfile() throws Exception {
        EmpaDeviceManager manager = startManager();
        BluetoothDevice device = adapter().getRemoteDevice("00:11:22:33:44:88");
        // Without a key, connecting throws and the last status reported is DISCONNECTED.
        RuntimeException noKey = assertThrows(RuntimeException.class, () -> manager.connectDevice(device));
        assertEquals("API key not set", noKey.getMessage());
        assertEquals(EmpaStatus.DISCONNECTED, statuses.get(statuses.size() - 1));

        manager.authenticateWithAPIKey("key");
        ConfigurationProfileException refused = null;
        // The refusal is thrown from work the main looper runs, so it surfaces out of idle(); the
        // loop allows up to 1000 rounds of 10 ms.
        for (int i = 0; refused == null && i < 1000; i++) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            } catch (ConfigurationProfileException e) {
                refused = e;
            }
        }
        assertEquals("Login failed and you don't have a valid local configuration profile", refused.getMessage());
        // No profile file is written after a failed login.
        assertFalse(new File(app.getFilesDir(), "profile").exists());
        // Scanning is refused as well once no valid profile is held.
        assertThrows(ConfigurationProfileException.class, manager::startScanning);
    }

    @Test
    public void profileJsonGivesItsHeaderAndLowerCasedDevices() {
        EmpaConfigStore store = new EmpaConfigStore(app);
        EmpaConfigStore.ConfigurationProfile profile = store.parseProfile(PROFILE);
        assertEquals("key", profile.apiKey);
        assertEquals("valid", profile.status);
        assertEquals(1767261600000L, profile.created.getTime());
        // Device ids come back lower-cased.
        assertEquals(Set.of("a1b2c3"), profile.devices);
        assertEquals(3600, profile.sessionLength);

        EmpaConfigStore.ConfigurationProfile empty = new EmpaConfigStore.ConfigurationProfile();
        // Truncated JSON, or an expiry that can't be parsed, both yield an empty profile equal to
        // a new ConfigurationProfile.
        assertEquals(empty, store.parseProfile("{\"header\":"));
        assertEquals(empty, store.parseProfile(PROFILE.replace("2036-01-01 10:00", "soon")));
    }

    @Test
    public void unsignedOrMissingProfilesAreNotValid() {
        EmpaConfigStore store = new EmpaConfigStore(app);
        store.setApiKey("key");
        assertFalse(store.isProfileValid());

        // A saved profile paired with this 256-byte signature still does not count as valid, so it
        // gives no allowed ids and a session length of 0.
        store.saveProfile(PROFILE.getBytes(StandardCharsets.UTF_8));
        store.saveSignature(new byte[256]);
        assertFalse(store.isProfileValid());
        assertNull(store.getAllowedDeviceIds());
        assertEquals(0, store.getSessionLength());
    }

    @Test
    public void advertisedNamesAndRecordsGiveTheDeviceInfo() {
        startScanning();
        // The id, hardware and firmware fields are read from the advertised name's words.
        DeviceInfo e3 = ble.getDeviceInfo(advertise("00:11:22:33:44:01", "Obrorix E3 A1B2C3 02110", null).getAddress());
        assertEquals(3, e3.type);
        assertEquals("a1b2c3", e3.deviceId);
        assertEquals(2, e3.hardwareMinor);
        assertEquals(110, e3.firmwareMajor);

        DeviceInfo e4 = ble.getDeviceInfo(advertise("00:11:22:33:44:02", "Obrorix E4 D4E5F6 01234", null).getAddress());
        assertEquals(4, e4.type);
        assertEquals("d4e5f6", e4.deviceId);
        assertEquals(234, e4.firmwareMajor);

        DeviceInfo record = ble.getDeviceInfo(advertise("00:11:22:33:44:03", "Obrorix E4", e4Record()).getAddress());
        assertEquals("010203", record.deviceId);
        assertEquals(4, record.hardwareMajor);
        assertEquals(4, record.firmwareRevision);
        assertEquals(0x1234, record.firmwareBuild);
        assertEquals(100, record.battery);

        // A 25-byte record, one byte short of e4Record's length, gives no device info.
        assertNull(ble.getDeviceInfo(advertise("00:11:22:33:44:04", "Obrorix E4", new byte[25]).getAddress()));
        // Another maker's device with a long four-word name is passed over.
        assertNull(ble.getDeviceInfo(advertise("00:11:22:33:44:05", "Living Room Sound Speaker", null).getAddress()));
        // Only the three wristbands above reached didDiscoverDevice.
        assertEquals(3, labels.size());
    }

    @Test
    public void storedLabelsNameTheDevices() {
        // Labels are keyed by lower-case device id, matching how the ids are parsed.
        app.getSharedPreferences("device_labels", Context.MODE_PRIVATE).edit()
                .putString("a1b2c3", "E3-007Bedroom").putString("010203", "1234").putString("d4e5f6", "d4e5f6").commit();
        startScanning();
        advertise("00:11:22:33:44:01", E3_NAME, null);
        advertise("00:11:22:33:44:02", "Obrorix E4", e4Record());
        advertise("00:11:22:33:44:03", "Obrorix E4 D4E5F6 01234", null);
        // One label per wristband, in advertising order, each starting with the model name.
        assertEquals(List.of("Obrorix E3 - Bedroom", "Obrorix E4 - A004D2", "Obrorix E4 - d4e5f6"), labels);
    }

    @Test
    public void activeDeviceIsTheConnectedOneAndCleanUpUnbinds() throws Exception {
        EmpaDeviceManager manager = startScanning();
        BluetoothDevice device = advertise("00:11:22:33:44:55", E3_NAME, null);
        // Scanning is stopped before connecting, as a caller would.
        manager.stopScanning();
        manager.connectDevice(device);
        acceptConnection(device);
        assertEquals(EmpaStatus.CONNECTED, statuses.get(statuses.size() - 1));
        // The connected device becomes the active one once the connection is reported.
        assertEquals(device, manager.getActiveDevice());

        manager.cleanUp();
        // cleanUp unbinds the service connection made at startup.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
