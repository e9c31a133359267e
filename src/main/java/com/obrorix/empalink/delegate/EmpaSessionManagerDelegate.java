package com.obrorix.empalink.delegate;

import com.obrorix.empalink.config.EmpaSessionEvent;

/** This class specifies the possible event related to session management process. */
public interface EmpaSessionManagerDelegate {
    /**
     * Invoked on any session event.
     *
     * @param empaSessionEvent
     *            the reported session event.
     */
    void didUpdateSessionStatus(EmpaSessionEvent empaSessionEvent, float progressValue);
}
