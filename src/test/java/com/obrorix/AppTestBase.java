/*
 * Base for Robolectric tests of the app. Before each test it makes sure one CloudStub server runs
 * for the JVM, turns the shadow Bluetooth adapter on, and registers a new EmpaLinkBLE so the app's
 * bindService gets it. Helpers then play a wristband by hand: advertise reports it to the running
 * LE scan, acceptConnection gives the GATT connection its services and reports it connected, and
 * notify pushes values through the GATT callback. waitFor lets main-looper work and background
 * threads catch up.
 */
package com.obrorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.TextView;

import com.obrorix.empalink.EmpaLinkBLE;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.obrorix.realtime.MainActivity;
import com.obrorix.realtime.ObrorixHttpClient;
import com.obrorix.realtime.R;

import org.apache.http.Header;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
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
    /** An account whose e-mail and password are not plain ASCII. */
    protected static final String ACCENTED_EMAIL = "zoë@example.com";
    /**
     * Both accounts go into the server's account map in cloud(), so either can log in.
     */
    protected static final String ACCENTED_PASSWORD = "mot-de-passe-é-密码";
    protected static final String E3_NAME = "Obrorix E3 a1b2c3 02110";
    /**
     * Static, so a single server serves every test class in the same JVM.
     */
    private static CloudStub cloud;

    protected Application app;
    protected EmpaLinkBLE ble;

    /**
     * Synchronized and lazy, so the server is started once however many tests call it; a start
     * failure is rethrown unchecked to fail the test.
     */
    protected static synchronized CloudStub cloud() {
        if (cloud == null) {
            try {
                cloud = CloudStub.start(0, Map.of(EMAIL, PASSWORD, ACCENTED_EMAIL, ACCENTED_PASSWORD));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return cloud;
    }

    @Before
    public void bindWristbandService() throws Exception {
        // Called first so the server is up before the app talks to it.
        cloud();
        app = RuntimeEnvironment.getApplication();
        setBluetoothEnabled(true);
        registerService();
    }

    /** A new EmpaLinkBLE, handed to the next bindService. */
    protected void registerService() {
        // A new service each time, so no Bluetooth state is carried from one test to the next.
        ble = Robolectric.buildService(EmpaLinkBLE.class).create().get();
        // Binds the component name to this service's binder, so the app's bindService to
        // EmpaLinkBLE connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EmpaLinkBLE.class), ble.onBind(null));
    }

    /** Logs in to the cloud stand-in through the app's client. */
    protected void logIn() throws InterruptedException {
        ObrorixHttpClient.initialize(app);
        // The handler does nothing; success is detected by polling isEmpaLogged below.
        ObrorixHttpClient.login(EMAIL, PASSWORD, "1.1", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
            }
        });
        waitFor(ObrorixHttpClient::isEmpaLogged);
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
        // Gives up after 10 s with a "timed out" failure. Each round runs the pending main-looper
        // tasks, then sleeps 10 ms so other threads can progress.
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
        // Reported with RSSI -50 to each registered LE scan callback; if no scan is running there
        // is no callback, and nothing is reported.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -50, record);
        }
        return device;
    }

    /** The wristband's answer to connectGatt: the connection, with its three services. */
    protected BluetoothGatt acceptConnection(BluetoothDevice device) throws InterruptedException {
        // Waits for connectGatt to have created a connection.
        waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // The services are added before the connection is reported, so discovery after it finds
        // them.
        shadowGatt.addDiscoverableService(service(ble.commandServiceUuid, ble.commandCharacteristicUuid));
        shadowGatt.addDiscoverableService(service(ble.dataServiceUuid, ble.firstDataCharacteristicUuid,
                ble.secondDataCharacteristicUuid, ble.thirdDataCharacteristicUuid, ble.fourthDataCharacteristicUuid));
        shadowGatt.addDiscoverableService(service(ble.syncServiceUuid, ble.notifyCharacteristicUuid, ble.syncCharacteristicUuid));
        // connectGatt runs on its own thread; the service holds the connection once it returns.
        waitFor(() -> {
            try {
                // Throws NullPointerException until the service holds the connection, so this loop
                // waits for that.
                ble.getCommandCharacteristic();
                return true;
            } catch (NullPointerException e) {
                return false;
            }
        });
        // Reported only after the service holds the connection, so its callback finds it.
        shadowGatt.notifyConnection(device.getAddress());
        return gatt;
    }

    private BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristicUuid : characteristics) {
            // Each characteristic is writable and can notify, and carries the client configuration
            // descriptor, so writes and notification setup have a target.
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(ble.clientConfigDescriptorUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void tapStart(MainActivity main) {
        main.findViewById(R.id.start_session_left_area).performClick();
    }

    /** Taps start, lets the 3 s scan run with these wristbands advertising, and returns the dialog. */
    protected static AlertDialog scan(MainActivity main, Runnable advertising) {
        // Expects the start label to read "discovering…" right after the tap, before any device
        // advertises.
        tapStart(main);
        assertEquals("discovering…", text(main, R.id.start_session_label));
        advertising.run();
        // Advances the main looper's clock by 3 s so the scan's timer fires and the selection
        // dialog is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Scans, picks the one E3 wristband, and returns its connection once streaming runs. */
    protected BluetoothGatt connect(MainActivity main) throws InterruptedException {
        // A one-element array lets the lambda below hand the advertised device back.
        BluetoothDevice[] device = new BluetoothDevice[1];
        AlertDialog dialog = scan(main, () -> device[0] = advertise("00:11:22:33:44:55", E3_NAME, null));
        // Picks the only listed device.
        shadowOf(dialog).clickOnItem(0);
        BluetoothGatt gatt = acceptConnection(device[0]);
        // Waits until the duration label reads as two-digit hours, minutes and seconds.
        waitFor(() -> text(main, R.id.sex_duration_label).matches("\\d\\d:\\d\\d:\\d\\d"));
        return gatt;
    }

    /** A notification from the wristband, in the native core stand-in's packet layout. */
    protected void notify(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = gatt.getService(serviceUuid).getCharacteristic(characteristicUuid);
        characteristic.setValue(value);
        // Calls the connection's callback directly, as if the wristband had sent the value.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    protected static byte[] floats(float... values) {
        // Four little-endian bytes per float, in the order given.
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : values) {
            buffer.putFloat(value);
        }
        return buffer.array();
    }

    protected static byte[] ibi(int milliseconds) {
        // First byte 0x02, then the milliseconds low byte first in two bytes, then 1. Values above
        // 65535 lose their high bits.
        return new byte[]{0x02, (byte) milliseconds, (byte) (milliseconds >> 8), 1};
    }
}
