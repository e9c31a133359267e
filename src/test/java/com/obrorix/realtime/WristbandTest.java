/*
 * Checks MainActivity's wristband screen: info panel toggling, the request to enable Bluetooth,
 * scan dialogs, connecting, live readings from GATT notifications and disconnecting. Each test
 * starts from a fresh MainActivity built in startMainActivity. Inherited AppTestBase helpers such
 * as connect, scan, advertise, notify and tapStart drive the Bluetooth side. Readings reach the
 * labels through the main looper, so tests idle it before reading text.
 */
package com.obrorix.realtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.obrorix.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
public class WristbandTest extends AppTestBase {
    /**
     * Kept so a test can pause, stop and restart the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void startMainActivity() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private String text(int id) {
        return text(main, id);
    }

    /** The scale a bar's last setPercentage animates to. */
    private static float barScale(int id, MainActivity activity) {
        // getAnimation returns null if the bar was never animated, and this line then throws. The
        // result is only meaningful when the last animation scales.
        Animation animation = activity.findViewById(id).getAnimation();
        Transformation transformation = new Transformation();
        // The first call fixes the animation's start time at 0, and sampling at 10000 ms lands
        // past its end, so the matrix holds the final scale.
        animation.getTransformation(0, transformation);
        animation.getTransformation(10000, transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void infoButtonShowsItsTextAndHidesOnSecondTap() {
        View temp = main.findViewById(R.id.main_info_temp_button);
        temp.performClick();
        assertEquals("Temperature", text(R.id.main_info_box_title));
        assertEquals(main.getString(R.string.info_box_temp_text), text(R.id.main_info_box_text));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_info_panel).getVisibility());

        main.findViewById(R.id.main_info_bvp_button).performClick();
        assertEquals("BVP", text(R.id.main_info_box_title));
        // Picking another info button deselects the previous one.
        assertFalse(temp.isSelected());

        // A second tap on the selected button fades the panel out, so its alpha ends at 0.
        main.findViewById(R.id.main_info_bvp_button).performClick();
        Animation fade = main.findViewById(R.id.main_info_panel).getAnimation();
        Transformation transformation = new Transformation();
        fade.getTransformation(0, transformation);
        fade.getTransformation(10000, transformation);
        assertEquals(0f, transformation.getAlpha(), 0f);
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        setBluetoothEnabled(false);
        // The service is registered again and the activity rebuilt so that it starts with
        // Bluetooth already off.
        registerService();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The SDK's request when its service starts with Bluetooth off.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        // Tapping start while Bluetooth is off asks for it again.
        tapStart(main);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void scanListsDiscoveredWristbandsByLabel() {
        // A 26-byte advertisement record whose bytes 10 to 12 are 0a, 0b and 0c; the E4 entry's
        // label shows them as the hex "0a0b0c".
        byte[] record = new byte[26];
        record[10] = 0x0a;
        record[11] = 0x0b;
        record[12] = 0x0c;
        AlertDialog dialog = scan(main, () -> {
            advertise("00:11:22:33:44:55", E3_NAME, null);
            advertise("00:11:22:33:44:66", "Obrorix E4", record);
        });
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        assertEquals("Obrorix E3 - a1b2c3", dialog.getListView().getAdapter().getItem(0));
        assertEquals("Obrorix E4 - 0a0b0c", dialog.getListView().getAdapter().getItem(1));
        // Scanning alone does not connect, so the button label stays at "start session".
        assertEquals("start session", text(R.id.start_session_label));

        dialog = scan(main, () -> { });
        // With nothing advertised, the list holds a single placeholder item.
        assertEquals("No devices found!", dialog.getListView().getAdapter().getItem(0));
    }

    @Test
    public void scanEndingInTheBackgroundListsTheWristbandsOnReturn() {
        tapStart(main);
        advertise("00:11:22:33:44:55", E3_NAME, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing, saving state and stopping put the screen in the background, and 3 s of looper
        // time let the scan end while it is there.
        controller.pause().saveInstanceState(new Bundle()).stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // The result dialog must appear once the activity is restarted and resumed.
        controller.restart().resume();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Obrorix E3 - a1b2c3", dialog.getListView().getAdapter().getItem(0));
    }

    @Test
    public void pickingAWristbandConnectsAndStreams() throws Exception {
        BluetoothGatt gatt = connect(main);
        assertEquals("connected", text(R.id.start_session_label));
        // The start command: 0x01 and the time in Unix seconds.
        byte[] command = shadowOf(gatt).getLatestWrittenBytes();
        assertEquals(0x01, command[0]);
        // Bytes 1 to 4 hold the time little-endian. The cast on the top byte keeps a byte of 0x80
        // or more from making the int shift negative. For example, bytes 10 00 00 00 give 16.
        long seconds = (command[1] & 0xFF) | (command[2] & 0xFF) << 8 | (command[3] & 0xFF) << 16 | (long) (command[4] & 0xFF) << 24;
        // A 5-second tolerance allows for time passing between the write and this check.
        assertEquals(System.currentTimeMillis() / 1000.0, seconds, 5);
    }

    @Test
    public void notificationsShowAsLiveReadings() throws Exception {
        BluetoothGatt gatt = connect(main);
        notify(gatt, ble.syncServiceUuid, ble.notifyCharacteristicUuid, ibi(800));
        notify(gatt, ble.dataServiceUuid, ble.thirdDataCharacteristicUuid, floats(5.0f));
        notify(gatt, ble.dataServiceUuid, ble.firstDataCharacteristicUuid, new byte[]{(byte) 100, 0, 0});
        notify(gatt, ble.syncServiceUuid, ble.notifyCharacteristicUuid, new byte[]{0x01, 87});
        shadowOf(Looper.getMainLooper()).idle();

        // 0.8 s is 75 bpm, blended with the starting average of 70.
        assertEquals("71 bpm", text(R.id.hr_label));
        assertEquals(0.3125f, barScale(R.id.hr_bar, main), 1e-4);
        assertEquals("5.00 \u00b5S", text(R.id.eda_label));
        assertEquals(0.25f, barScale(R.id.eda_bar, main), 1e-4);
        assertEquals("1.0g", text(R.id.acc_label));
        assertEquals(100 / 3048f / 1.5f, barScale(R.id.accx_bar, main), 1e-4);
        assertEquals("87 %", text(R.id.battery_label));
    }

    @Test
    public void readingsAreIgnoredWhileNotConnected() {
        // Calls the reading callback directly while no wristband is connected; the label must stay
        // "off".
        EmpaLinkManager.getInstance(app).didReceiveGSR(5.0f, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("off", text(R.id.eda_label));
    }

    @Test
    public void twoTapsDisconnectAndCloseTheSessionLog() throws Exception {
        BluetoothGatt gatt = connect(main);
        tapStart(main);
        // The first tap only arms the disconnect; the second one confirms it.
        assertEquals("disconnect?", text(R.id.start_session_label));
        tapStart(main);
        shadowOf(Looper.getMainLooper()).idle();

        // Disconnecting writes the single command byte 0x0a.
        assertArrayEquals(new byte[]{0x0a}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("start session", text(R.id.start_session_label));
        assertEquals("off", text(R.id.hr_label));
        File[] logs = new File(main.getFilesDir(), "Logs").listFiles();
        assertEquals(1, logs.length);
        // The closed log is named "session" plus ten digits and ".log".
        assertTrue(logs[0].getName().matches("session\\d{10}\\.log"));
        long length = logs[0].length();
        // A notification arriving after the disconnect must not grow the closed log.
        notify(gatt, ble.dataServiceUuid, ble.thirdDataCharacteristicUuid, floats(5.0f));
        assertEquals(length, logs[0].length());

        // Connecting again releases the previous connection.
        AlertDialog dialog = scan(main, () -> advertise("00:11:22:33:44:55", E3_NAME, null));
        // Picking a wristband again must close the previous GATT connection.
        shadowOf(dialog).clickOnItem(0);
        assertTrue(shadowOf(gatt).isClosed());
    }
}
