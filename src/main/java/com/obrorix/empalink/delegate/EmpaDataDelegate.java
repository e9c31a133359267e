package com.obrorix.empalink.delegate;

/**
 * This class specifies the methods which can be used to receive raw data
 * from the device in streaming mode.
 *
 */
public interface EmpaDataDelegate {
    /**
     * Invoked on a new blood volume pulse (BVP) sample. This event is only available in streaming
     * mode.
     *
     * @param bvp The BVP value recorded by the device in nanowatt.
     * @param timestamp The UNIX timestamp corresponding to the recorded value.
     */
    void didReceiveBVP(float bvp, double timestamp);

    /**
     * Invoked on a new electrodermal activity (EDA) sample. This event is only available in
     * streaming mode or during session mode.
     *
     * @param gsr the EDA value recorded by the device in microsiemens.
     * @param timestamp The timestamp corresponding to the recorded value.
     */
    void didReceiveGSR(float gsr, double timestamp);

    /**
     * Invoked on a new inter beat interval (ibi) sample. This event is only available in
     * streaming mode or during session mode.
     *
     * @param ibi the ibi value recorded by the device in seconds.
     * @param timestamp The timestamp corresponding to the recorded value.
     */
    void didReceiveIBI(float ibi, double timestamp);

    /**
     * Invoked on a new external temperature samples. This event is only available in
     * streaming mode or during session mode.
     *
     * @param temp the temperature value recorded by the device in degree Celsius.
     * @param timestamp The timestamp corresponding to the recorded temperature value.
     */
    void didReceiveTemperature(float temp, double timestamp);

    /**
     * Invoked on new acceleration samples for each axis (in +/- 2g range). This event is only
     * available in streaming mode or during session mode.
     *
     * @param x Acceleration value recorded by X axis.
     * @param y Acceleration value recorded by Y axis.
     * @param z Acceleration value recorded by Z axis.
     * @param timestamp The timestamp corresponding to the recorded acceleration value.
     */
    void didReceiveAcceleration(int x, int y, int z, double timestamp);

    /**
     * Invoked on a new battery level value. This event is only available in
     * streaming mode or during session mode.
     *
     * @param level battery level of the device.
     * @param timestamp The timestamp corresponding to the recorded battery level value.
     */
    void didReceiveBatteryLevel(float level, double timestamp);
}
