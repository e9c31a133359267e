package com.obrorix.empalink.config;

/** This enumerated type defines the type of a sensor. */
public enum EmpaSensorType {
    /** The photoplethysmography sensor. */
    BVP,

    /** The Galvanic Skin Response sensor. */
    GSR,

    /** The accelerometer sensor. */
    ACC,

    /** The temperature sensor. */
    TEMP
}
