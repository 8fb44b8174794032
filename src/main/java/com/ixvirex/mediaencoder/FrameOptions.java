/*
 * Per-frame settings passed from ActionScript to the encoders; duration is 0 unless supplied.
 */
package com.ixvirex.mediaencoder;

public class FrameOptions {

    public static FrameOptions  NONE = new FrameOptions();

    public int duration                 = 0;

    @Override
    public String toString() {
        return "FrameOptions(duration=" + this.duration + ")";
    }

}
