/*
 * Unchecked exception carrying a message; startScan throws it for invalid profiles.
 */
package com.obrorix.empalink;

public class ConfigurationProfileException extends RuntimeException {
    public ConfigurationProfileException(String message) {
        super(message);
    }
}
