/*
 * Checks that MainActivity, once logged in, uploads the session logs in files/Logs to the cloud
 * server returned by cloud(). The server keys chunks and sessions by the ten-digit timestamp in
 * each log's name and can run an onChunk hook as each chunk is stored. Tests use that hook to
 * revoke sessions or to alter a chunk while it is in flight. Session events broadcast on
 * EmpaLinkManager's SESSION_STATUS_BROADCAST are collected in events for the waits.
 */
package com.obrorix.realtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.obrorix.AppTestBase;
import com.obrorix.empalink.config.EmpaSessionEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

public class UploadTest extends AppTestBase {

    /**
     * Filled by the receiver registered in startLoggedIn and read by waitFor conditions.
     */
    private final List<EmpaSessionEvent> events = new ArrayList<>();

    @After
    public void resetCloud() throws Exception {
        // Two tests install a hook; clearing it keeps that hook from running in later tests.
        cloud().onChunk = null;
    }

    private File logs() {
        File logs = new File(app.getFilesDir(), "Logs");
        // mkdir simply returns false if the folder already exists, so repeated calls are harmless.
        logs.mkdir();
        return logs;
    }

    private File writeLog(String name, int size) throws Exception {
        File log = new File(logs(), name);
        try (FileOutputStream out = new FileOutputStream(log)) {
            // Writes size zero bytes; size 0 gives an empty log.
            out.write(new byte[size]);
        }
        return log;
    }

    /** Logs in, then starts the main screen, which uploads the logs in Logs/. */
    private MainActivity startLoggedIn() throws Exception {
        logIn();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast carries a Bundle under "data" holding the event as a Serializable
                // under "event".
                events.add((EmpaSessionEvent) intent.getBundleExtra("data").getSerializable("event"));
            }
        }, new IntentFilter(EmpaLinkManager.SESSION_STATUS_BROADCAST));
        // The receiver is registered before the activity starts so events from its first upload
        // are not missed.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void endedSessionIsUploadedInChunksAndCreatedRemotely() throws Exception {
        MainActivity main = startLoggedIn();
        BluetoothGatt gatt = connect(main);
        // One notification gives the new session log content to upload.
        notify(gatt, ble.dataServiceUuid, ble.secondDataCharacteristicUuid, floats(1f, 2f, 3f, 4f, 5f));
        // This expects exactly one file in Logs, the log of the session just connected.
        File log = logs().listFiles()[0];
        byte[] recorded = Files.readAllBytes(log.toPath());
        // Characters 7 to 16 are the ten digits after "session". For example,
        // "session1700000002.log" gives "1700000002", the key the server files the session under.
        String when = log.getName().substring(7, 17);
        // The first tap asks to disconnect and the second confirms, which ends the session.
        tapStart(main);
        tapStart(main);

        waitFor(() -> cloud().sessions.containsKey(when) && text(main, R.id.session_upload_progress_text).equals("100%"));
        // The created session is a zip whose first entry, E3Memory.dump, must hold exactly the
        // bytes recorded before the upload.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(cloud().sessions.get(when)));
        assertEquals("E3Memory.dump", zip.getNextEntry().getName());
        assertArrayEquals(recorded, zip.readAllBytes());
        JSONObject info = cloud().sessionInfos.get(when);
        assertEquals("a1b2c3", info.getString("device_id"));
        assertEquals("3.2", info.getString("device_hardware_version"));
        assertEquals("110.0.0.0", info.getString("device_firmware_version"));
        // A log that was uploaded is deleted afterwards.
        waitFor(() -> logs().list().length == 0);
    }

    @Test
    public void emptyLogsAreDroppedAndSessionsTheServerHasAreDeleted() throws Exception {
        // Three cases: an empty log, which must be deleted without ever reaching the server; a log
        // the server already has, whose stored bytes must stay untouched; and a new log, which
        // must be uploaded.
        File empty = writeLog("session1700000001.log", 0);
        byte[] known = {1, 2, 3};
        cloud().sessions.put("1700000002", known);
        writeLog("session1700000002.log", 40);
        writeLog("session1700000003.log", 40);
        startLoggedIn();

        waitFor(() -> cloud().sessions.containsKey("1700000003") && logs().list().length == 0);
        assertFalse(empty.exists());
        assertFalse(cloud().chunks.containsKey("1700000001"));
        assertFalse(cloud().sessions.containsKey("1700000001"));
        assertArrayEquals(known, cloud().sessions.get("1700000002"));
    }

    @Test
    public void unauthorizedReplyIsReportedAndKeepsTheLog() throws Exception {
        File log = writeLog("session1700000004.log", 40);
        // Revoking every session once the first chunk is stored makes later authenticated calls
        // fail. The test expects UNAUTHORIZED_USER_ERROR and expects the log to be kept.
        cloud().onChunk = name -> cloud().revokeSessions();
        startLoggedIn();

        waitFor(() -> events.contains(EmpaSessionEvent.UNAUTHORIZED_USER_ERROR));
        assertTrue(log.exists());
        assertFalse(cloud().sessions.containsKey("1700000004"));
    }

    @Test
    public void chunkAnsweredWithAnotherMd5IsKeptAndStopsTheChain() throws Exception {
        File log = writeLog("session1700000005.log", 40);
        List<String> sent = new ArrayList<>();
        // After the server stores a chunk, the hook appends a byte to the local chunk file, so the
        // MD5 the server returns no longer matches the file.
        cloud().onChunk = name -> {
            sent.add(name);
            // The chunk changes on the phone while it is on its way.
            try (FileOutputStream out = new FileOutputStream(new File(logs(), name), true)) {
                out.write(0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        startLoggedIn();

        waitFor(() -> !sent.isEmpty());
        // About half a second of idling gives a chain that wrongly carried on time to send a
        // second chunk.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, sent.size());
        // The mismatched chunk file and its log are both kept, and no session is created.
        assertTrue(new File(logs(), sent.get(0)).exists());
        assertTrue(log.exists());
        assertFalse(cloud().sessions.containsKey("1700000005"));
    }
}
