/*
 * Checked exception carrying only a message, so callers must declare it.
 */
package com.obrorix.empalink;

public class ConnectionNotAllowedException extends Exception {
	public ConnectionNotAllowedException(String message) {
        super(message);
    }
}
