package com.obrorix.empalink.config;

/** This enumerated type defines the possible state of a sensor. */
public enum EmpaSensorStatus {
    /** The sensor is not properly placed on the wrists. For the E4 only. */
    NOT_ON_WRIST,

    /** The sensor is properly placed on the wrists (or the sensor is the Embrace) */
    ON_WRIST,

    /** The sensor is dead. For now in Embrace only. */
    DEAD
}
