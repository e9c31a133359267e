package com.obrorix.empalink.config;

/**
 * This enumerated type defines the types of session an event can be in.
 *
 */
public enum EmpaSessionEvent {
    /** A new session has just started. */
    SESSION_STARTED,

    /** A new session has just ended. */
    SESSION_FINISHED,

    /**
     * A session is in progress.
     *
     * This event is accompanied by a <code>float</code> value with the percentage of
     * completion of the upload. The value is between 0 and 1 and expresses the
     * percentage of complete upload. (e.g. a value of 0.20 represents a 20%
     * completion state).
     */
    UPLOAD_PROGRESS_UPDATE,

    /**
     * An upload error occurred.
     *
     */
    UPLOAD_ERROR,

    /**
     * An upload error occurred due to invalid credentials.
     *
     */
    UNAUTHORIZED_USER_ERROR
}
