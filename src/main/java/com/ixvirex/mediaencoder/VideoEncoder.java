/*
 * Subtype of StreamEncoder that declares no methods of its own.
 */
package com.ixvirex.mediaencoder;

public interface VideoEncoder extends StreamEncoder {

}
