package com.obrorix.empalink.config;

/** This enumerated type defines the status of the device. */
public enum EmpaStatus {
    /** The E4 is in a ready state. The device is ready to start a new session. */
    READY,

    /** The E4 is disconnected and not streaming any data. */
    DISCONNECTED,

    /** The E4 is in the process of connecting. */
    CONNECTING,

    /** The E4 is connected and streaming data. */
    CONNECTED,

    /** The E4 is in the process of disconnecting.. */
    DISCONNECTING,

    /** The E4 is in the process of discovering nearby devices. */
    DISCOVERING,
}
