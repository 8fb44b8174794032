/*
 * Stand-in for the Adobe AIR runtime (com.adobe.fre, not served): an ActionScript ByteArray. Its
 * bytes can be read only between acquire() and release().
 */
package com.adobe.fre;

import java.nio.ByteBuffer;

public class FREByteArray extends FREObject {

    private final byte[] bytes;
    private boolean acquired;

    /** Host side: a ByteArray holding these bytes. */
    public FREByteArray(byte[] bytes) {
        super("flash.utils.ByteArray", new FREObject[0]);
        this.bytes = bytes;
    }

    public void acquire() {
        acquired = true;
    }

    public ByteBuffer getBytes() {
        if (!acquired) {
            throw new IllegalStateException("ByteArray not acquired");
        }
        return ByteBuffer.wrap(bytes);
    }

    public void release() {
        acquired = false;
    }

    @Override
    public String toString() {
        return "ByteArray(" + bytes.length + " bytes)";
    }
}
