package com.obrorix.empalink.delegate;

import android.bluetooth.BluetoothDevice;

import com.obrorix.empalink.config.EmpaSensorStatus;
import com.obrorix.empalink.config.EmpaSensorType;
import com.obrorix.empalink.config.EmpaStatus;

/**
 * This delegate is used to receive all the device status events related to the E4.
 * The delegate is set with the method EmpaDeviceManager.setDelegate.
 * As soon as the operations connect(String) is called, the delegate
 * will start receiving device status updates, like the others E4 connection related events (like
 * the battery level, connection errors, sensor connection status and the real-time sensor data).
 */
public interface EmpaStatusDelegate {


    /**
     * Invoked on a new device discovered. This event is only available when the
     * device status of EmpaDeviceManager is DISCOVERING.
     *
     * @param bluetoothDevice
     *            The connection object. This needs to be opened with the
     *            method connect(BluetoothDevice) of EmpaDevice.
     */
    void didDiscoverDevice(BluetoothDevice bluetoothDevice, String deviceLabel, int rssi, boolean allowed);

    /**
     * Invoked on a change of the connection status.
     *
     * @param status
     *            The status of the connection.
     */
    void didUpdateStatus(EmpaStatus status);

    /**
     * Invoked when the sensor connection status change.
     *
     * @param status
     *            new status
     */
    void didUpdateSensorStatus(EmpaSensorStatus status, EmpaSensorType type);

    /**
     * Invoked when request to enable bluetooth has occurred
     */
    void didRequestEnableBluetooth();


}
