/*
 * Bound Android service that scans for BLE devices, connects to one and hands every notification
 * it receives to the native layer through EmpaLinkCWrapper. Callers bind, call initialize with a
 * context and device manager, then startScan; each advertisement is parsed into a DeviceInfo kept
 * by Bluetooth address and reported to the manager's status delegate. After connect, the GATT
 * callback discovers services and enables notifications one characteristic at a time, each
 * confirmed descriptor write starting the next, and the last one makes the manager start
 * streaming. Any disconnection ends the manager's session and resets counters and sample rate.
 */
package com.obrorix.empalink;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

public class EmpaLinkBLE extends Service {

    private boolean notified;
    private boolean wasConnected;
    private boolean ready;
    private boolean dataReady;
    private int frameCount;
    private double lastValue;
    private int packetCount;
    private double timeOffset;
    /**
     * Restored to defaultSampleRate by every resetState, which also pushes it to the native layer.
     */
    private double sampleRate;
    /**
     * Allocated with bufferSize entries in initialize; resetState zero-fills it, so the allocation
     * must come first.
     */
    private double[] sampleBuffer;
    private int sequenceNumber;
    /**
     * Each GATT UUID below is a 16-bit short id inside the Bluetooth base UUID, assigned in the
     * constructor; commandServiceUuid and deviceServiceUuid share one value.
     */
    public final UUID commandCharacteristicUuid;
    public final UUID syncCharacteristicUuid;
    public final UUID notifyCharacteristicUuid;
    public final UUID firstDataCharacteristicUuid;
    public final UUID secondDataCharacteristicUuid;
    public final UUID thirdDataCharacteristicUuid;
    public final UUID fourthDataCharacteristicUuid;
    public final UUID commandServiceUuid;
    public final UUID dataServiceUuid;
    public final UUID syncServiceUuid;
    /**
     * The standard client characteristic configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the device send notifications.
     */
    public final UUID clientConfigDescriptorUuid;
    private final int bufferSize;
    private final double defaultSampleRate;

    private BluetoothDevice device;
    private final String logTag;
    /**
     * Current GATT client: assigned on the connect thread when connectGatt returns and nulled by
     * closeGatt. getCommandCharacteristic and enableNotification use it directly, so they need a
     * live connection.
     */
    private BluetoothGatt gatt;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private EmpaDeviceManager deviceManager;
    public final UUID deviceServiceUuid;
    private boolean scanning;
    /**
     * Scan results by Bluetooth address, cleared at each startScan; a later advertisement from the
     * same address replaces the earlier entry.
     */
    private HashMap<String, DeviceInfo> deviceInfos = new HashMap<String, DeviceInfo>();
    /**
     * Created last in initialize; the scan callback reads it, so scanning must not start before
     * initialize returns.
     */
    private DeviceLabelStore labelStore;
    private Context context;
    /**
     * Set by disconnect and passed to endSession when the link drops; resetState clears it
     * afterwards.
     */
    private boolean disconnectRequested;
    private boolean sessionOpen;
    /**
     * Reloaded from the configuration profile on each startScan, only in empalink mode; the scan
     * callback reads it only in that mode, so it may stay null otherwise.
     */
    private HashSet<String> allowedDeviceIds;
    private int errorCount;

    /**
     * Every bind returns the same LocalBinder, through which an in-process client reaches this
     * service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Releases the GATT client on unbind; a new connect is then needed before any command can be
     * sent.
     */
    public boolean onUnbind(Intent intent) {
        closeGatt();
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
        EmpaLinkBLE getService() {
            return EmpaLinkBLE.this;
        }
    }

    /**
     * Does nothing when no client is open, and nulls the field so a repeated call has no effect.
     */
    private void closeGatt() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Setup is left to initialize, which needs the caller's context and device manager.
     */
    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Must run after binding and before startScan or connect: it sets the context used by
     * connectGatt, the manager every callback reports to, and the label store the scan callback
     * reads.
     */
    public void initialize(Context context, EmpaDeviceManager deviceManager) {
        this.context = context;
        this.deviceManager = deviceManager;

        scanning = false;

        sessionOpen = false;

        dataReady = false;
        ready = false;
        wasConnected = false;
        notified = false;

        sampleBuffer = new double[bufferSize];

        // jni c init
        EmpaLinkCWrapper.init(deviceManager.dataDelegate, deviceManager);

        // Comes after the native init, since resetState itself calls into the native layer.
        resetState();

        // When Bluetooth is missing or off this asks the delegate to enable it; startScan and
        // stopScan then do nothing until the adapter is enabled.
        initBluetooth();
        
        labelStore = new DeviceLabelStore(context);
    }


    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Returns null for an address not seen since the last startScan, which clears the map.
     */
    DeviceInfo getDeviceInfo(String deviceAddress) {
        return deviceInfos.get(deviceAddress);
    }

    /**
     * Returns counters, buffer, sample rate and the disconnect flag to their start values,
     * resetting the native counters first. Called from initialize, from startStreaming before the
     * start command, and on each disconnect or status-133 event.
     */
    private void resetState() {
        EmpaLinkCWrapper.resetCounters();

        Arrays.fill(sampleBuffer, 0.0);

        sampleRate = defaultSampleRate;

        EmpaLinkCWrapper.setSampleRate(sampleRate);

        timeOffset = 0.0;
        packetCount = 0;
        lastValue = 0.0;
        errorCount = 0;
        frameCount = 0;
        sequenceNumber = 0;

        disconnectRequested = false;
    }

    /**
     * Parses each advertisement into a DeviceInfo by one of three paths: names containing "Obrorix
     * E3" become type 3, other names over 19 characters containing "Obrorix" become type 4, and
     * both take id and version from the space-separated name; any other named device is type 4
     * read from fixed offsets of the raw scan record.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
            String fullDeviceName = bluetoothDevice.getName();
            // Devices that advertise no name are ignored.
            if (fullDeviceName != null) {
                String[] split = fullDeviceName.split(" ");

                DeviceInfo deviceInfo = new DeviceInfo();
                if (fullDeviceName.contains("Obrorix E3")) {
                    deviceInfo.type = 3;
                    deviceInfo.hardwareMajor = 3;
                    String version = split[split.length - 1];
                    if (version.equals("")) {
                        version = "00000";
                    }
                    // The name must split into exactly four words: the third is the id, the last
                    // word's first two digits give hardwareMinor and the next three firmwareMajor.
                    // For "Obrorix E3 ab12cd 01023" the id is ab12cd, hardwareMinor 1,
                    // firmwareMajor 23; other shapes are logged and not reported.
                    if (split.length == 4 && version.length() >= 5) {
                        deviceInfo.deviceId = split[2];
                        deviceInfo.hardwareMinor = Integer.parseInt(version.substring(0, 2));
                        deviceInfo.firmwareMajor = Integer.parseInt(version.substring(2, 5));
                    } else {
                        Log.e(logTag, "Device version not supported!");
                        return;
                    }
                }
                else if(fullDeviceName.length()>19 && fullDeviceName.contains("Obrorix")){
                	// Same name layout as the E3 path, but marked type and hardware major 4.
                	deviceInfo.type = 4;
                    deviceInfo.hardwareMajor = 4;
                    String version = split[split.length - 1];
                    if (version.equals("")) {
                        version = "00000";
                    }
                    if (split.length == 4 && version.length() >= 5) {
                        deviceInfo.deviceId = split[2];
                        deviceInfo.hardwareMinor = Integer.parseInt(version.substring(0, 2));
                        deviceInfo.firmwareMajor = Integer.parseInt(version.substring(2, 5));
                    } else {
                        Log.e(logTag, "Device version not supported!");
                        return;
                    }                	
                }
                else {
                    // At least 26 bytes are required because the copies below read bytes 8–12 and
                    // 17–25 of the record.
                    if (bytes == null || bytes.length < 26) {
                        Log.e(logTag, "Device version not supported!");
                        return;
                    }
                    // Only the last three of these five bytes are used, to form the id.
                    byte[] manufactureData = new byte[5];
                    System.arraycopy(bytes, 8, manufactureData, 0, 5);

                    byte[] deviceInfoData = new byte[9];
                    System.arraycopy(bytes, 17, deviceInfoData, 0, 9);

                    deviceInfo.type = 4;

                    // Masking with 0xFF reads each byte as unsigned, so 0xF0 gives 240 rather than
                    // -16.
                    deviceInfo.hardwareMajor = deviceInfoData[0] & 0xFF;
                    deviceInfo.hardwareMinor = deviceInfoData[1] & 0xFF;
                    deviceInfo.firmwareMajor = deviceInfoData[2] & 0xFF;
                    deviceInfo.firmwareMinor = deviceInfoData[3] & 0xFF;
                    deviceInfo.firmwareRevision = deviceInfoData[4] & 0xFF;
                    // Two bytes form a little-endian 16-bit value: bytes 0x34 then 0x12 give
                    // 0x1234, which is 4660; battery below is read the same way.
                    deviceInfo.firmwareBuild = (deviceInfoData[5] & 0xFF) + ((deviceInfoData[6] & 0xFF) << 8);
                    deviceInfo.battery = (deviceInfoData[7] & 0xFF) + ((deviceInfoData[8] & 0xFF) << 8);

                    byte[] hwIdRaw = new byte[3];
                    System.arraycopy(manufactureData, 2, hwIdRaw, 0, 3);
                    // Three id bytes become six hex characters.
                    deviceInfo.deviceId = HashUtils.bytesToHex(hwIdRaw);
                }
                // Lower-casing covers all three parse paths, so label lookup and the allowed-set
                // check see one form of the id.
                deviceInfo.deviceId = deviceInfo.deviceId.toLowerCase();

                String storedLabel = labelStore.getLabel(deviceInfo.deviceId);
                String label = "";

                if (deviceInfo.type == 3) {
                    label = "Obrorix E3";
                }
                else if (deviceInfo.type == 4) {
                    label = "Obrorix E4";
                }
                // With no stored label, or one equal to the id, the label is the model name plus
                // the id, e.g. "Obrorix E4 - ab12cd".
                if (storedLabel != null && !storedLabel.equals(deviceInfo.deviceId)) {
                    if (deviceInfo.type == 3) {
                        // For type 3 the stored label is cut after its first six characters:
                        // stored "123456Lab" gives "Obrorix E3 - Lab".
                        if (storedLabel.length() > 6) {
                            label += " - " + storedLabel.substring(6);
                        } else {
                            label = label + " - " + deviceInfo.deviceId;
                        }
                    }
                    else if (deviceInfo.type == 4) {
                        if (storedLabel.length() > 0) {
                            // For type 4 the stored label is read as a decimal number and shown as
                            // "A" plus five upper-case hex digits: stored "255" gives "Obrorix E4
                            // - A000FF".
                            label = label + " - A" + String.format("%05X", Integer.parseInt(storedLabel));
                        } else {
                            label = label + " - " + deviceInfo.deviceId;
                        }
                    }
                } else {
                    label = label + " - " + deviceInfo.deviceId;
                }
                // A device is reported only with a non-empty id and "Obrorix" in its name. In
                // empalink mode, devices not in the allowed set are still reported, with allowed
                // false.
                if (deviceInfo.deviceId.length() > 0 && fullDeviceName.indexOf("Obrorix") != -1) {
                    boolean allowed = false;
                    if (deviceManager.isEmpalinkMode()) {
                        if (allowedDeviceIds.contains(deviceInfo.deviceId)) {
                            allowed = true;
                        }
                    } else {
                        allowed = true;
                    }
                    // Stored before the delegate is told, so getDeviceInfo already finds this
                    // device when the delegate reacts.
                    deviceInfos.put(bluetoothDevice.getAddress(), deviceInfo);
                    deviceManager.statusDelegate.didDiscoverDevice(bluetoothDevice, label, rssi, allowed);
                }
            }
        }
    };

    private BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // Status 133 ends the session with false and resets state whatever newState
                    // is; if newState is also disconnected, the branch below runs as well.
                    if (status == 133) {
                        deviceManager.endSession(false);
                        resetState();
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Services must be discovered before any characteristic can be looked up;
                        // their discovery starts the notification chain.
                        EmpaLinkBLE.this.gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Reads disconnectRequested before resetState clears it, so the manager
                        // learns whether disconnect asked for this drop.
                        deviceManager.endSession(disconnectRequested);

                        resetState();
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    enableNotification(dataServiceUuid, firstDataCharacteristicUuid);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    byte[] value = characteristic.getValue();
                    // The value is shifted one byte right to make room for a type byte: a 20-byte
                    // value becomes a 21-byte packet with the value at indices 1–20.
                    byte[] packet = new byte[value.length + 1];
                    System.arraycopy(value, 0, packet, 1, value.length);

                    UUID uuid = characteristic.getUuid();
                    // The second handlePacket argument names the source: 0 to 3 for the first to
                    // fourth data characteristics, 4 for notify and 5 for sync; the third is
                    // tested before the second, but the indices still follow the names.
                    if (firstDataCharacteristicUuid.equals(uuid)) {
                        packet[0] = 0x14;
                        EmpaLinkCWrapper.handlePacket(packet, 0);
                    }
                    else if (thirdDataCharacteristicUuid.equals(uuid)) {
                        packet[0] = 0x1c;
                        EmpaLinkCWrapper.handlePacket(packet, 2);
                    }
                    else if (secondDataCharacteristicUuid.equals(uuid)) {
                        packet[0] = 0x18;
                        EmpaLinkCWrapper.handlePacket(packet, 1);
                    }
                    else if (fourthDataCharacteristicUuid.equals(uuid)) {
                        packet[0] = 0x20;
                        EmpaLinkCWrapper.handlePacket(packet, 3);
                    }
                    else if (notifyCharacteristicUuid.equals(uuid)) {
                        packet[0] = 0x2d;
                        EmpaLinkCWrapper.handlePacket(packet, 4);
                    }
                    else if (syncCharacteristicUuid.equals(uuid)) {
                        // For sync the marker goes over the first value byte at index 1, and index
                        // 0 stays zero.
                        packet[1] = (byte) 0xf0;
                        EmpaLinkCWrapper.handlePacket(packet, 5);
                    }
                }

                // Only one GATT operation can be pending at a time on Android, so notifications
                // are enabled in a chain: each confirmed write starts the next, data 1 to 4, then
                // notify and sync in the sync service, and the sync confirmation starts streaming.
                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                    UUID uuid = characteristic.getUuid();

                    // Only writes to the client configuration descriptor advance the chain.
                    if (clientConfigDescriptorUuid.equals(descriptor.getUuid())) {
                        if (firstDataCharacteristicUuid.equals(uuid)) {
                            enableNotification(dataServiceUuid, secondDataCharacteristicUuid);
                        } else if (secondDataCharacteristicUuid.equals(uuid)) {
                            enableNotification(dataServiceUuid, thirdDataCharacteristicUuid);
                        } else if (thirdDataCharacteristicUuid.equals(uuid)) {
                            enableNotification(dataServiceUuid, fourthDataCharacteristicUuid);
                        } else if (fourthDataCharacteristicUuid.equals(uuid)) {
                            enableNotification(syncServiceUuid, notifyCharacteristicUuid);
                        } else if (notifyCharacteristicUuid.equals(uuid)) {
                            enableNotification(syncServiceUuid, syncCharacteristicUuid);
                        } else if (syncCharacteristicUuid.equals(uuid)) {
                            // data ready! start streaming...
                            deviceManager.startStreaming();
                        }
                    }
                }
            };

    /**
     * Looks up the adapter only while bluetoothManager is null; once set, later calls return true
     * even if the adapter is missing or turned off. Returns false and asks the delegate to enable
     * Bluetooth when the adapter is missing or disabled.
     */
    private boolean initBluetooth() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(logTag, "Unable to initialize BluetoothManager");
                return false;
            }

            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Log.e(logTag, "Bluetooth NOT available!");
                if (deviceManager.statusDelegate != null) {
                    deviceManager.statusDelegate.didRequestEnableBluetooth();
                }
                return false;
            }
        }
        return true;
    }


    /**
     * Clears earlier results even when the adapter is missing or off, in which case nothing else
     * happens. In empalink mode the allowed ids are reloaded each time, and a null set throws
     * ConfigurationProfileException before scanning starts.
     */
    public void startScan() {
        deviceInfos.clear();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
        } else {
            if (deviceManager.isEmpalinkMode()) {
                allowedDeviceIds = deviceManager.configProfile.getAllowedDeviceIds();
                if (allowedDeviceIds == null) {
                    throw new ConfigurationProfileException("Configuration profile not valid");
                }
            }
            scanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
        }
    }

    public void stopScan() {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
        } else {
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Records the device, drops any earlier GATT client, then connects without auto-connect, so a
     * single direct attempt is made.
     */
    public void connect(final BluetoothDevice bluetoothDevice) {
        device = bluetoothDevice;
        // The previous connection is released so that each connect holds a single GATT client.
        closeGatt();
        // connectGatt runs on its own thread and gatt is assigned only when it returns, so
        // commands that use gatt must wait for the connection callbacks.
        Thread t = new Thread() {
			@Override
			public void run() {
				gatt = bluetoothDevice.connectGatt(context, false, gattCallback);
			}
		};
		t.start();
    }

    /**
     * Does nothing until connect has chosen a device. The flag is set first so the disconnected
     * callback reports a requested end; the 0x0a command write only logs on failure, and the link
     * is dropped either way.
     */
    public void disconnect() {
        if (device != null) {
            disconnectRequested = true;

            BluetoothGattCharacteristic characteristic = getCommandCharacteristic();
            if (characteristic != null) {
                characteristic.setValue(new byte[]{0x0a});
                boolean result = gatt.writeCharacteristic(characteristic);
                if (!result) {
                    Log.w(logTag, "Can't write disconnect request");
                }
            } else {
                Log.w(logTag, "Can't find command characteristic");
            }

            gatt.disconnect();
        }
    }

    /**
     * Resets state before sending, so counters and sample rate start fresh. The command is 0x01
     * followed by the low four bytes of the current time in seconds, little-endian: a time of
     * 0x12345678 is sent as 01 78 56 34 12. Returns false when the characteristic is missing or
     * the write is not started.
     */
    boolean startStreaming() {
        boolean result = false;

        BluetoothGattCharacteristic commandCharacteristic = getCommandCharacteristic();
        if (commandCharacteristic != null) {
            resetState();

            // send start command: 0x01, LSB_timestamp ... MSB_timestamp
            byte[] data = new byte[1 + 4];
            data[0] = 0x01;

            long timestamp = System.currentTimeMillis() / 1000;
            // In an 8-byte little-endian buffer the low bytes come first, so copying indices 0–3
            // keeps the low 32 bits.
            ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            buffer.putLong(timestamp);
            byte[] array = buffer.array();

            data[1] = array[0];
            data[2] = array[1];
            data[3] = array[2];
            data[4] = array[3];

            commandCharacteristic.setValue(data);
            result = gatt.writeCharacteristic(commandCharacteristic);
            if (!result) {
                Log.w(logTag, "Error on startStreaming");
            }
        } else {
            Log.w(logTag, "Can't find command characteristic");
        }
        return result;
    }

    /**
     * Needs services already discovered; logs and returns null when the command service or its
     * characteristic is absent.
     */
    public BluetoothGattCharacteristic getCommandCharacteristic() {
        BluetoothGattCharacteristic commandCharacteristic = null;
        
        BluetoothGattService commandService = gatt.getService(commandServiceUuid);
        if (commandService == null) {
            Log.e(logTag, "Command service is null");
        } else {
            commandCharacteristic = commandService.getCharacteristic(commandCharacteristicUuid);
            if (commandCharacteristic == null) {
                Log.e(logTag, "Command characteristic is null");
            }
        }
        return commandCharacteristic;
    }


    /**
     * Two steps are needed: setCharacteristicNotification enables local delivery only, and the
     * descriptor write asks the device to send. The return value says whether the write was
     * queued; its outcome arrives later in onDescriptorWrite.
     */
    public Boolean enableNotification(UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGattService service = gatt.getService(serviceUUID);

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor desc = characteristic.getDescriptor(clientConfigDescriptorUuid);
        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(desc);
    }

    /**
     * Android creates the service through this no-argument constructor; every final UUID, size and
     * rate is fixed here.
     */
    public EmpaLinkBLE() {
        commandCharacteristicUuid = UUID.fromString("00003e71-0000-1000-8000-00805f9b34fb");
        syncCharacteristicUuid = UUID.fromString("00003eb2-0000-1000-8000-00805f9b34fb");
        notifyCharacteristicUuid = UUID.fromString("00003eb3-0000-1000-8000-00805f9b34fb");
        firstDataCharacteristicUuid = UUID.fromString("00003ea1-0000-1000-8000-00805f9b34fb");
        secondDataCharacteristicUuid = UUID.fromString("00003ea8-0000-1000-8000-00805f9b34fb");
        thirdDataCharacteristicUuid = UUID.fromString("00003ea3-0000-1000-8000-00805f9b34fb");
        fourthDataCharacteristicUuid = UUID.fromString("00003ea6-0000-1000-8000-00805f9b34fb");
        commandServiceUuid = UUID.fromString("00003e70-0000-1000-8000-00805f9b34fb");
        dataServiceUuid = UUID.fromString("00003ea0-0000-1000-8000-00805f9b34fb");
        syncServiceUuid = UUID.fromString("00003eb0-0000-1000-8000-00805f9b34fb");
        clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        deviceServiceUuid = UUID.fromString("00003e70-0000-1000-8000-00805f9b34fb");
        bufferSize = 32;
        defaultSampleRate = 63.997037;
        logTag = "ObrorixLinkBLE";
    }

    /**
     * One binder per service instance, returned by every onBind.
     */
    private final IBinder binder = new LocalBinder();
}
