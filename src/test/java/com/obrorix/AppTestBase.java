package com.obrorix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.obrorix.empalink.EmpaLinkBLE;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import stubs.cloud.CloudStub;

/**
 * The host's part for the app's tests: the cloud stand-in, the bound wristband service, and a
 * wristband played through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String EMAIL = "ann@example.com";
    protected static final String PASSWORD = "secret";
    private static CloudStub cloud;

    protected Application app;
    protected EmpaLinkBLE ble;

    protected static synchronized CloudStub cloud() throws Exception {
        if (cloud == null) {
            cloud = CloudStub.start(0, Map.of(EMAIL, PASSWORD));
        }
        return cloud;
    }

    @Before
    public void bindWristbandService() throws Exception {
        cloud();
        app = RuntimeEnvironment.getApplication();
        setBluetoothEnabled(true);
        registerService();
    }

    /** A new EmpaLinkBLE, handed to the next bindService. */
    protected void registerService() {
        ble = Robolectric.buildService(EmpaLinkBLE.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EmpaLinkBLE.class), ble.onBind(null));
    }

    protected BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    protected void setBluetoothEnabled(boolean enabled) {
        shadowOf(adapter()).setEnabled(enabled);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A wristband advertising under this name and record, reported to the running scan. */
    protected BluetoothDevice advertise(String address, String name, byte[] record) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -50, record);
        }
        return device;
    }

    /** The wristband's answer to connectGatt: the connection, with its three services. */
    protected BluetoothGatt acceptConnection(BluetoothDevice device) throws InterruptedException {
        waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service(ble.commandServiceUuid, ble.commandCharacteristicUuid));
        shadowGatt.addDiscoverableService(service(ble.dataServiceUuid, ble.firstDataCharacteristicUuid,
                ble.secondDataCharacteristicUuid, ble.thirdDataCharacteristicUuid, ble.fourthDataCharacteristicUuid));
        shadowGatt.addDiscoverableService(service(ble.syncServiceUuid, ble.notifyCharacteristicUuid, ble.syncCharacteristicUuid));
        // connectGatt runs on its own thread; the service holds the connection once it returns.
        waitFor(() -> {
            try {
                ble.getCommandCharacteristic();
                return true;
            } catch (NullPointerException e) {
                return false;
            }
        });
        shadowGatt.notifyConnection(device.getAddress());
        return gatt;
    }

    private BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristicUuid : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(ble.clientConfigDescriptorUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** A notification from the wristband, in the native core stand-in's packet layout. */
    protected void notify(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = gatt.getService(serviceUuid).getCharacteristic(characteristicUuid);
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    protected static byte[] floats(float... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : values) {
            buffer.putFloat(value);
        }
        return buffer.array();
    }

    protected static byte[] ibi(int milliseconds) {
        return new byte[]{0x02, (byte) milliseconds, (byte) (milliseconds >> 8), 1};
    }
}
