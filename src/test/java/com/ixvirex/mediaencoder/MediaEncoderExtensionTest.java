/*
 * Drives the media encoder extension through AirHost, and its encoder classes directly.
 * startMediaEncoding opens a session for a content type, file, size, transparency, frame rate and
 * background color; addImage sends ARGB frames with options; endMediaEncoding finishes the session
 * and cancelMediaEncoding aborts it. Results come back as frameRendered, mediaComplete and
 * mediaError status events, and tests that expect them later wait with awaitEvents. The output
 * files are then parsed by hand to check GIF blocks, PNG pixels and raw MP4 bytes.
 */
package com.ixvirex.mediaencoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREObject;
import com.ixvirex.mediaencoder.jcodec.JCodecVideoEncoder;
import com.ixvirex.mediaencoder.mediacodec.MediaCodecVideoEncoder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Inflater;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import example.AirHost;

@RunWith(RobolectricTestRunner.class)
public class MediaEncoderExtensionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AirHost air;

    @Before
    public void setUp() throws Exception {
        // Registers an H.264 encoder with Robolectric whose codec copies each input buffer to its
        // output, with buffer sizes of 1 << 16, so the MP4 file holds the frames as they were
        // submitted.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
        air = new AirHost(Extension.class.getName());
    }

    /**
     * A w×h frame filled with one ARGB color, 4 bytes per pixel in big-endian order (alpha first),
     * flipped so that it reads from the start; 2×2 gives 16 bytes.
     */
    private static ByteBuffer pixels(int w, int h, int argb) {
        ByteBuffer pixels = ByteBuffer.allocate(w * h * 4);
        while (pixels.hasRemaining()) {
            pixels.putInt(argb);
        }
        return (ByteBuffer) pixels.flip();
    }

    private static FREByteArray frame(int w, int h, int argb) {
        return new FREByteArray(pixels(w, h, argb).array());
    }

    /**
     * Per-frame options object whose duration property is in milliseconds.
     */
    private static FREObject duration(int millis) {
        FREObject options = new FREObject("Object", new FREObject[0]);
        options.setProperty("duration", FREObject.newObject(millis));
        return options;
    }

    /**
     * Arguments in the order the function reads them: type, path, width, height, transparency, a
     * frame rate of 10, then the background color.
     */
    private FREObject start(String type, File file, int w, int h, boolean transparent, int bgColor) {
        return air.call("startMediaEncoding", FREObject.newObject(type), FREObject.newObject(file.getPath()),
                FREObject.newObject(w), FREObject.newObject(h), FREObject.newObject(transparent),
                FREObject.newObject(10), FREObject.newObject(bgColor));
    }

    private List<String> codes(List<AirHost.Event> events) {
        List<String> codes = new ArrayList<String>();
        for (AirHost.Event event : events) {
            codes.add(event.code);
        }
        return codes;
    }

    @Test
    public void listsSupportedContentTypes() {
        // The result's toString renders the array of supported types as a quoted, comma-separated
        // list.
        assertEquals("[\"image/gif\", \"image/png\", \"video/mp4\"]", air.call("getSupportedContentTypes").toString());
    }

    /** Reads a GIF's blocks: {width, height, then per frame its delay (1/100 s) and transparency flag}. */
    private static List<Integer> gifInfo(byte[] gif) {
        // Bytes 6–9 hold the logical screen width and height, low byte first, so a 6×4 GIF starts
        // the list with {6, 4}.
        assertEquals("GIF89a", new String(gif, 0, 6));
        List<Integer> info = new ArrayList<Integer>(Arrays.asList((gif[6] & 0xFF) | (gif[7] & 0xFF) << 8, (gif[8] & 0xFF) | (gif[9] & 0xFF) << 8));
        // Skips the 6-byte header and 7-byte screen descriptor, plus the global color table when
        // bit 0x80 of the packed byte is set; that table is 3 × 2^(N+1) bytes for the low three
        // bits N.
        int i = 13 + (((gif[10] & 0x80) != 0) ? 3 << ((gif[10] & 7) + 1) : 0);
        // Walks the blocks up to the 0x3B trailer. 0x21 opens an extension, and label 0xF9 marks a
        // graphic control block whose delay is in bytes 4–5 and whose transparency flag is bit 0
        // of byte 3; skipping 2 bytes lands on the block's size-prefixed sub-blocks.
        while (gif[i] != 0x3B) {
            if (gif[i] == 0x21) {
                if ((gif[i + 1] & 0xFF) == 0xF9) {
                    info.add((gif[i + 4] & 0xFF) | (gif[i + 5] & 0xFF) << 8);
                    info.add(gif[i + 3] & 1);
                }
                i += 2;
            } else {
                // Otherwise this is an image descriptor: 10 bytes, then a local color table when
                // flagged, then one LZW code-size byte, then the data sub-blocks.
                int packed = gif[i + 9];
                i += 10 + (((packed & 0x80) != 0) ? 3 << ((packed & 7) + 1) : 0) + 1;
            }
            // Skips sub-blocks by their length bytes up to the zero-length terminator.
            while (gif[i] != 0) {
                i += (gif[i] & 0xFF) + 1;
            }
            i++;
        }
        return info;
    }

    @Test
    public void encodesAnimatedGif() throws Exception {
        File gif = new File(tmp.getRoot(), "out/sticker.gif");
        assertEquals(0, start("image/gif", gif, 6, 4, false, 0).getAsInt());
        air.call("addImage", frame(6, 4, 0xFFFF0000), duration(200));
        air.call("addImage", frame(6, 4, 0xFF0000FF), duration(0));
        air.call("endMediaEncoding");

        // awaitEvents keeps idling the main thread until three events have arrived or 5 s have
        // passed.
        assertEquals(Arrays.asList("frameRendered", "frameRendered", "mediaComplete"), codes(air.awaitEvents(3, 5000)));
        // 6x4, the first frame 200 ms, the second at the default 1000 / 10 fps, no transparency
        assertEquals(Arrays.asList(6, 4, 20, 0, 10, 0), gifInfo(Files.readAllBytes(gif.toPath())));
        Bitmap first = BitmapFactory.decodeFile(gif.getPath());
        // ORing 0x0F0F0F forces the low bits of each channel, so small color shifts from encoding
        // still match the red frame.
        assertEquals(0xFFFF0F0F, first.getPixel(3, 2) | 0x0F0F0F);
    }

    @Test
    public void marksGifTransparencyWhenAsked() throws Exception {
        File gif = new File(tmp.getRoot(), "clear.gif");
        start("image/gif", gif, 2, 2, true, 0);
        air.call("addImage", frame(2, 2, 0xFFFF00FF), duration(100));
        air.call("endMediaEncoding");
        air.awaitEvents(2, 5000);
        // One 100 ms frame, stored as 10 hundredths, with the transparency flag set.
        assertEquals(Arrays.asList(2, 2, 10, 1), gifInfo(Files.readAllBytes(gif.toPath())));
    }

    @Test
    public void encodesPngWithBackgroundUnderClearPixels() throws Exception {
        File png = new File(tmp.getRoot(), "still.png");
        start("image/png", png, 3, 2, true, 0xFF336699);
        air.call("addImage", frame(3, 2, 0x00000000), duration(100));
        air.call("endMediaEncoding");

        // No wait is needed here: the PNG events are already in air.events when the calls return.
        assertEquals(Arrays.asList("frameRendered", "mediaComplete"), codes(air.events));
        byte[] data = Files.readAllBytes(png.toPath());
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(data, 4));
        // Bytes 16–19 are the IHDR width, big-endian, which is 3 here.
        assertEquals(3, ByteBuffer.wrap(data, 16, 4).getInt());
        // The first pixel (RGBA, after the row's filter byte): the background's RGB with alpha 0
        int idat = new String(data, "ISO-8859-1").indexOf("IDAT");
        Inflater inflater = new Inflater();
        // The 4 bytes before "IDAT" give the chunk's length, and the zlib data starts right after
        // the type; two rows of 1 filter byte plus 3 pixels × 4 bytes give 26 bytes.
        inflater.setInput(data, idat + 4, ByteBuffer.wrap(data, idat - 4, 4).getInt());
        byte[] rows = new byte[2 * (1 + 3 * 4)];
        inflater.inflate(rows);
        assertEquals(0x33669900, ByteBuffer.wrap(rows, 1, 4).getInt());
    }

    @Test
    public void encodesMp4FramesAtTheSessionSize() throws Exception {
        File mp4 = new File(tmp.getRoot(), "clip.mp4");
        start("video/mp4", mp4, 6, 4, false, 0);
        air.call("addImage", frame(6, 4, 0xFFFFFFFF), duration(40));
        air.call("addImage", frame(6, 4, 0xFFFFFFFF), duration(40));
        air.call("endMediaEncoding");

        // Any number of frameRendered events is allowed, as long as mediaComplete comes last.
        List<String> codes = codes(air.awaitEvents(4, 5000));
        assertEquals("mediaComplete", codes.get(codes.size() - 1));
        assertTrue(codes.subList(0, codes.size() - 1).stream().allMatch("frameRendered"::equals));
        // The codec stand-in passes the NV12 frames through: 24 Y bytes then 12 interleaved U/V bytes each
        byte[] expected = new byte[72];
        for (int f = 0; f < 2; f++) {
            Arrays.fill(expected, f * 36, f * 36 + 24, (byte) 235);
            Arrays.fill(expected, f * 36 + 24, f * 36 + 36, (byte) 128);
        }
        assertArrayEquals(expected, Files.readAllBytes(mp4.toPath()));
    }

    @Test
    public void mp4FramesWithoutADurationAdvanceByTheFrameRate() throws Exception {
        // Records the track time just before each frame is encoded, to see how it advances.
        List<Long> times = new CopyOnWriteArrayList<Long>();
        MediaCodecVideoEncoder encoder = new MediaCodecVideoEncoder(StreamEncoder.NULL_LISTENER) {
            @Override
            public int submitFrame(ByteBuffer frame, FrameOptions options) throws Exception {
                times.add(trackTime);
                return super.submitFrame(frame, options);
            }
        };
        encoder.start(new File(tmp.getRoot(), "clip.mp4"), 2, 2, false, 10, 0);
        for (int i = 0; i < 3; i++) {
            encoder.submitFrame(pixels(2, 2, 0xFFFFFFFF), FrameOptions.NONE);
        }
        encoder.stopQuietly();
        // FrameOptions.NONE carries no duration, so at 10 fps each frame moves the time on by
        // 100000, giving 0, 100000 and 200000.
        assertEquals(Arrays.asList(0L, 100000L, 200000L), times);
    }

    /** The GIF encoder was stopped: its file ends with the GIF trailer. */
    private void assertGifEnded(String name) throws Exception {
        // A GIF file ends with the ';' (0x3B) trailer byte.
        byte[] gif = Files.readAllBytes(new File(tmp.getRoot(), name).toPath());
        assertEquals(';', gif[gif.length - 1]);
    }

    @Test
    public void cancelEndsTheSessionAndIsIgnoredWhileIdle() throws Exception {
        // Cancelling with no session open sends nothing.
        air.call("cancelMediaEncoding");
        assertTrue(air.events.isEmpty());

        start("image/gif", new File(tmp.getRoot(), "a.gif"), 2, 2, false, 0);
        // The short sleep lets the session get going, and the cancel then sends a mediaError whose
        // level starts with 500 and mentions app-cancelled.
        Thread.sleep(200);
        air.call("cancelMediaEncoding");
        assertEquals("mediaError", air.events.get(0).code);
        assertTrue(air.events.get(0).level, air.events.get(0).level.matches("500 .*app-cancelled.*"));

        // The next session outlives the cancelled one's wait for frames.
        start("image/gif", new File(tmp.getRoot(), "b.gif"), 2, 2, false, 0);
        // Each 500 ms gap stays under the GIF encoder's one-second wait for the next frame, yet
        // the three gaps together run past it; the events still hold only the cancel's single
        // mediaError.
        for (int i = 0; i < 3; i++) {
            air.call("addImage", frame(2, 2, 0xFF00FF00), duration(10));
            Thread.sleep(500);
        }
        air.call("endMediaEncoding");
        assertEquals(Arrays.asList("mediaError", "frameRendered", "frameRendered", "frameRendered", "mediaComplete"), codes(air.awaitEvents(5, 5000)));
        // a.gif ends with the trailer, so the cancelled session still closed its file.
        assertGifEnded("a.gif");
    }

    @Test
    public void callsOutOfOrderAndBadContentTypesAreRefused() throws Exception {
        // With no session open, addImage and endMediaEncoding return 0 and send no events.
        assertEquals(0, air.call("addImage", frame(2, 2, 0), duration(10)).getAsInt());
        assertEquals(0, air.call("endMediaEncoding").getAsInt());
        assertTrue(air.events.isEmpty());

        start("image/jpeg", new File(tmp.getRoot(), "a.jpg"), 2, 2, false, 0);
        // An unsupported content type gives a mediaError at once.
        assertEquals(Arrays.asList("mediaError"), codes(air.events));

        start("image/png", new File(tmp.getRoot(), "a.png"), 2, 2, false, 0);
        // The first PNG start succeeds quietly; starting again while that session is open adds a
        // second mediaError.
        start("image/png", new File(tmp.getRoot(), "b.png"), 2, 2, false, 0);
        assertEquals(Arrays.asList("mediaError", "mediaError"), codes(air.events));
    }

    @Test
    public void gifSessionWithoutFramesTimesOut() throws Exception {
        // With no frames, the session gives up after its wait, sends a mediaError saying no frames
        // are available, and still closes the file.
        start("image/gif", new File(tmp.getRoot(), "slow.gif"), 2, 2, false, 0);
        List<AirHost.Event> events = air.awaitEvents(1, 5000);
        assertEquals("mediaError", events.get(0).code);
        assertTrue(events.get(0).level.contains("No frames available"));
        assertGifEnded("slow.gif");
    }

    @Test
    public void disposedContextSendsNoEvents() {
        // After dispose, even the immediate error for an unsupported type sends no event.
        air.context.dispose();
        start("image/jpeg", new File(tmp.getRoot(), "a.jpg"), 2, 2, false, 0);
        assertTrue(air.events.isEmpty());
    }

    @Test
    public void jcodecEncoderWritesMp4() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<String>();
        File mp4 = new File(tmp.getRoot(), "jcodec/clip.mp4");
        // The listener may be called from another thread, hence the copy-on-write list; the test
        // polls every 20 ms, up to 250 times (5 s), until three calls arrive.
        JCodecVideoEncoder encoder = new JCodecVideoEncoder(new StreamEncoderListener() {
            @Override public void onFrameRendered() { calls.add("frame"); }
            @Override public void onEncodeSuccess() { calls.add("success"); }
            @Override public void onEncodeFail(int code, String errorMessage) { calls.add("fail " + errorMessage); }
        });
        encoder.start(mp4, 16, 16, false, 10, 0);
        encoder.submitFrame(pixels(16, 16, 0xFFFF0000), FrameOptions.NONE);
        encoder.submitFrame(pixels(16, 16, 0xFF00FF00), FrameOptions.NONE);
        encoder.complete();
        for (int i = 0; i < 250 && calls.size() < 3; i++) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("frame", "frame", "success"), calls);
        // Reading the bytes as ISO-8859-1 keeps one character per byte, so the MP4 box types can
        // be found as text.
        String boxes = new String(Files.readAllBytes(mp4.toPath()), "ISO-8859-1");
        assertTrue(boxes.contains("ftyp") && boxes.contains("moov"));
    }
}
