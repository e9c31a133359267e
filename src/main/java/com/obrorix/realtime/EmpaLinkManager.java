/*
 * Turns device-manager callbacks into local broadcasts: each handler packs its arguments into a
 * Bundle, puts it in an Intent under BROADCAST_DATA_KEY with one of the action constants, and
 * sends it through LocalBroadcastManager. BVP and GSR samples are also appended to two graph
 * series that screens read through getBvpBuffer and getEdaBuffer. getInstance creates the shared
 * object on its first call and keeps that first Context for every later broadcast and for the
 * color lookup; Contexts passed afterwards are ignored.
 */
package com.obrorix.realtime;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.obrorix.AruGraphSeries;
import com.obrorix.empalink.config.EmpaSensorStatus;
import com.obrorix.empalink.config.EmpaSensorType;
import com.obrorix.empalink.config.EmpaSessionEvent;
import com.obrorix.empalink.config.EmpaStatus;
import com.obrorix.empalink.delegate.EmpaDataDelegate;
import com.obrorix.empalink.delegate.EmpaSessionManagerDelegate;
import com.obrorix.empalink.delegate.EmpaStatusDelegate;

import java.io.Serializable;

/**
 * Wrapper pseudo-singleton class to handle events from EmpaDeviceManager.
 */
public class EmpaLinkManager implements Serializable, EmpaStatusDelegate, EmpaDataDelegate, EmpaSessionManagerDelegate {

    private static final long serialVersionUID = 1L;
    /**
     * Created lazily by getInstance and null until its first call.
     */
    private static EmpaLinkManager _instance = null;
    /**
     * Used for every LocalBroadcastManager lookup and for resolving the series color in the
     * constructor.
     */
    private Context context;
    /**
     * Holds BVP points as they arrive; getBvpBuffer hands out this same object, so readers see
     * samples as they are appended.
     */
    private AruGraphSeries seriesBvp;
    private AruGraphSeries seriesEda;
    
    /**
     * Every broadcast action shares this prefix, e.g. BVP_BROADCAST is
     * "com.obrorix.realtime.broadcast.bvp". Each payload is a Bundle stored under
     * BROADCAST_DATA_KEY.
     */
    public static final String BROADCAST_ROOT = "com.obrorix.realtime.broadcast";
    public static final String BROADCAST_DATA_KEY = "data";
    public static final String IBI_BROADCAST = BROADCAST_ROOT + ".ibi";
    public static final String EDA_BROADCAST = BROADCAST_ROOT + ".eda";
    public static final String BVP_BROADCAST = BROADCAST_ROOT + ".bvp";
    public static final String ACC_BROADCAST = BROADCAST_ROOT + ".acceleration";
    public static final String BATT_BROADCAST = BROADCAST_ROOT + ".battery";
    public static final String STATUS_BROADCAST = BROADCAST_ROOT + ".status";
    public static final String DISCOVERED_DEVICE_BROADCAST = BROADCAST_ROOT + ".discovered";
    public static final String REQUEST_BT_BROADCAST = BROADCAST_ROOT + ".requestbt";
    public static final String SESSION_STATUS_BROADCAST = BROADCAST_ROOT + ".session.status";
    
    /**
     * Builds the instance only when none exists; e.g. calling first with an Activity and later
     * with a Service keeps the Activity as context.
     */
    public static EmpaLinkManager getInstance(Context context) {
    	if (_instance == null) {
    		_instance = new EmpaLinkManager(context);
    	}
    	return _instance;
    }

    /**
     * Both series are built with the same argument and styled alike, using the obrorix_red color
     * resource and line width 6.
     */
    private EmpaLinkManager(Context context) {
        this.context = context;
        int color = context.getResources().getColor(R.color.obrorix_red);
        seriesBvp = new AruGraphSeries(6000);
        seriesBvp.getStyle().lineColor = color;
        seriesBvp.getStyle().lineWidth = 6;

        seriesEda = new AruGraphSeries(6000);
        seriesEda.getStyle().lineColor = color;
        seriesEda.getStyle().lineWidth = 6;
    }

    public AruGraphSeries getBvpBuffer() {
        return seriesBvp;
    }

    public AruGraphSeries getEdaBuffer() {
        return seriesEda;
    }
    
    /**
     * EmpaStatusDelegate events
     */

    @Override
    public void didUpdateStatus(final EmpaStatus status) {
        // Receivers read the EmpaStatus back with getSerializable("status") from the data Bundle.
        Bundle b = new Bundle();
        b.putSerializable("status", status);
        Intent statusUpdate = new Intent(STATUS_BROADCAST).putExtra(BROADCAST_DATA_KEY, b);
        LocalBroadcastManager.getInstance(context).sendBroadcast(statusUpdate);
    }

    /**
     * Sensor status changes produce no broadcast here, so listeners of this class are not told of
     * ON_WRIST or DEAD.
     */
    @Override
    public void didUpdateSensorStatus(EmpaSensorStatus status, EmpaSensorType type) {   
    }

    @Override
    public void didDiscoverDevice(BluetoothDevice bluetoothDevice, String deviceLabel, int rssi, boolean allowed) {
        // The allowed flag is not put into the bundle.
        Bundle b = new Bundle();
        // Keys are device, deviceLabel and rssi; the BluetoothDevice travels as a Parcelable.
        b.putParcelable("device", bluetoothDevice);
        b.putString("deviceLabel", deviceLabel);
        b.putInt("rssi", rssi);
        Intent discoveredDevice = new Intent(DISCOVERED_DEVICE_BROADCAST).putExtra(BROADCAST_DATA_KEY, b);
        LocalBroadcastManager.getInstance(context).sendBroadcast(discoveredDevice);
    }

    @Override
    public void didRequestEnableBluetooth() {
        // This Intent carries no extras, so receivers must react to the action alone.
        Intent requestBT = new Intent(REQUEST_BT_BROADCAST);
        LocalBroadcastManager.getInstance(context).sendBroadcast(requestBT);
    }


    /**
     * EmpaDataDelegate events
     */

    @Override
    public void didReceiveGSR(final float gsr, final double timestamp) {
        // Broadcast keys are eda and timestamp; the sample is sent first, then stored in seriesEda
        // as a point of timestamp and value.
        Bundle b = new Bundle();
        b.putFloat("eda", gsr);
        b.putDouble("timestamp", timestamp);
        Intent receivedEda = new Intent(EDA_BROADCAST).putExtra(BROADCAST_DATA_KEY, b);
        LocalBroadcastManager.getInstance(context).sendBroadcast(receivedEda);
        this.seriesEda.appendData(new AruGraphSeries.AruGraphPoint(timestamp, gsr));
    }

    @Override
    public void didReceiveBVP(final float bvp, final double timestamp) {
        Bundle b = new Bundle();
        b.putFloat("bvp", bvp);
        b.putDouble("timestamp", timestamp);
        Intent receivedBvp = new Intent(BVP_BROADCAST).putExtra(BROADCAST_DATA_KEY, b);
        LocalBroadcastManager.getInstance(context).sendBroadcast(receivedBvp);
        this.seriesBvp.appendData(new AruGraphSeries.AruGraphPoint(timestamp, bvp));
    }

    @Override
    public void didReceiveIBI(final float ibi, final double timestamp) {
        // IBI values are only broadcast, under ibi and timestamp; no series keeps them.
        Bundle b = new Bundle();
        b.putFloat("ibi", ibi);
        b.putDouble("timestamp", timestamp);
        Intent receivedIbi = new Intent(IBI_BROADCAST).putExtra(BROADCAST_DATA_KEY, b);
        LocalBroadcastManager.getInstance(context).sendBroadcast(receivedIbi);
    }
    /**
     * Temperature samples are dropped here: no broadcast and no buffering.
     */
    @Override
    public void didReceiveTemperature(float temp, double timestamp) {

    }

    @Override
    public void didReceiveAcceleration(final int x, final int y, final int z, final double timestamp) {
        // Each axis goes under its own key x, y or z as the raw int received, plus timestamp.
        Bundle b = new Bundle();
        b.putInt("x", x);
        b.putInt("y", y);
        b.putInt("z", z);
        b.putDouble("timestamp", timestamp);
        Intent receivedAcc = new Intent(ACC_BROADCAST).putExtra(BROADCAST_DATA_KEY, b);
        LocalBroadcastManager.getInstance(context).sendBroadcast(receivedAcc);
    }

    @Override
    public void didReceiveBatteryLevel(final float level, final double timestamp) {
        // Battery level goes under level and timestamp.
        Bundle b = new Bundle();
        b.putFloat("level", level);
        b.putDouble("timestamp", timestamp);
        Intent receivedBatt = new Intent(BATT_BROADCAST).putExtra(BROADCAST_DATA_KEY, b);
        LocalBroadcastManager.getInstance(context).sendBroadcast(receivedBatt);
    }


    /**
     * EmpaSessionManagerDelegate events
     */

    @Override
    public void didUpdateSessionStatus(EmpaSessionEvent empaSessionEvent, float progressValue) {
        // The progress float is sent with every event; per EmpaSessionEvent only
        // UPLOAD_PROGRESS_UPDATE defines it, as 0 to 1, e.g. 0.2 for 20%.
        Bundle b = new Bundle();
        b.putSerializable("event", empaSessionEvent);
        b.putFloat("progress", progressValue);
        Intent sessionStatusIntent = new Intent(SESSION_STATUS_BROADCAST).putExtra(BROADCAST_DATA_KEY, b);
        LocalBroadcastManager.getInstance(context).sendBroadcast(sessionStatusIntent);
    }
}
