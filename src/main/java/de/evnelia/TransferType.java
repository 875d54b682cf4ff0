/*
 * Lists transfer directions; each constant's code argument is accepted but not stored.
 */
package de.evnelia;

public enum TransferType {
    DOWNLOAD(0), UPLOAD(1), UNKNOWN(2);

    static {
        NullableArray.of(values());
    }

    TransferType(int code) {}
}
