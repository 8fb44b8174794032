/*
 * Connects the AIR native extension runtime to the encoding pipeline. It registers five callable
 * functions; all but the content-type query forward their arguments to one shared
 * EncodeController. The controller reports back through this class's listener methods, which
 * become asynchronous status events named frameRendered, mediaComplete and mediaError. Events go
 * out only while Extension.context is set, and dispose() cancels any running session before
 * clearing it. A Throwable inside an encoder function cancels the session, so the caller gets
 * null, plus a mediaError event unless the controller was already idle.
 */
package com.ixvirex.mediaencoder;

import android.os.Build;
import android.util.Log;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Context extends FREContext implements StreamEncoderListener {

    public static final String TAG = "[VideoEncoder ANE]";

    /**
     * MIME strings reported by getSupportedContentTypes and matched case-insensitively by
     * EncodeController.createEncoder.
     */
    public static class ContentTypes {
        public static final String CONTENT_TYPE_GIF = "image/gif";
        public static final String CONTENT_TYPE_PNG = "image/png";
        public static final String CONTENT_TYPE_MP4 = "video/mp4";
    }

    protected EncodeController controller;

    public Context() {
        Log.d(TAG, "Context.create()");
        // One controller per context, shared by every encoder function; this context is its
        // listener.
        controller = new EncodeController(this);
    }

    @Override
    public void dispose() {
        Log.d(TAG, "Context.dispose()");
        // reset() can still fire mediaError here, because the static reference is cleared only
        // afterwards.
        controller.reset();
        Extension.context = null;
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        Log.d(TAG, "Context.getFunctions()");
        // The keys are the function names the ActionScript side calls.
        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
        functionMap.put("getSupportedContentTypes", new GetSupportedContentTypesFunction());
        functionMap.put("startMediaEncoding", new StartMediaEncodeFunction(controller));
        functionMap.put("addImage", new AddImageFunction(controller));
        functionMap.put("endMediaEncoding", new EndMediaEncodeFunction(controller));
        functionMap.put("cancelMediaEncoding", new CancelMediaEncodeFunction(controller));
        return functionMap;
    }

    @Override
    public void onFrameRendered() {
        dispatchEvent("frameRendered");
    }

    @Override
    public void onEncodeSuccess() {
        dispatchEvent("mediaComplete");
    }

    @Override
    public void onEncodeFail(int errorCode, String errorMessage) {
        // The reason joins code and message, e.g. "500 Encode failed (e=...)".
        dispatchEventWithReason("mediaError", errorCode + " " + errorMessage);
    }

    public void dispatchEvent(String eventName) {
        // Events raised after the extension context was cleared are dropped.
        if (Extension.context != null) {
            Log.d(TAG, "Context.dispatchEvent(" + eventName + ")");
            dispatchStatusEventAsync(eventName, "");
        }
    }

    public void dispatchEventWithReason(String eventName, String reason) {
        if (Extension.context != null) {
            Log.d(TAG, String.format("Context.dispatchEventWithReason(%s, %s)", eventName, reason));
            dispatchStatusEventAsync(eventName, reason);
        }
    }

    /**
     * Any failure while reading, including a null options object, falls back to the shared NONE
     * instance.
     */
    protected FrameOptions parseFrameOptions(FREObject freOptions) {
        FrameOptions options;
        try {
            options = new FrameOptions();
            FREObject duration = freOptions.getProperty("duration");
            // A missing duration keeps the default of 0.
            if (duration != null) {
                options.duration = duration.getAsInt();
            }
        }
        catch (Throwable t) {
            Log.w(TAG, "Unable to parse frame options", t);
            options = FrameOptions.NONE;
        }
        return options;
    }

    class GetSupportedContentTypesFunction implements FREFunction {
        @Override
        public FREObject call(FREContext freContext, FREObject[] freObjects) {
            FREArray array;
            try {
                // Video encoding needs API level 18
                final boolean supportsVideo = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
                // The array is fixed-length: 3 entries when MP4 is supported, otherwise 2.
                array = FREArray.newArray("String", supportsVideo ? 3 : 2, true);
                array.setObjectAt(0, FREObject.newObject(ContentTypes.CONTENT_TYPE_GIF));
                array.setObjectAt(1, FREObject.newObject(ContentTypes.CONTENT_TYPE_PNG));
                if (supportsVideo) {
                    array.setObjectAt(2, FREObject.newObject(ContentTypes.CONTENT_TYPE_MP4));
                }
            }
            catch (Throwable t) {
                Log.w(TAG, "Could not create array of supported content types", t);
                array = null;
            }
            return array;
        }
    }

    /**
     * Base for the functions that drive the controller: execute() yields an int, which becomes the
     * call's result, and any Throwable cancels the session and returns null.
     */
    protected abstract class EncoderFunction implements FREFunction {

        protected EncodeController ctl;
        protected String name;

        public EncoderFunction(EncodeController ctl, String name) {
            this.ctl = ctl;
            this.name = name;
        }

        @Override
        public FREObject call(FREContext freContext, FREObject[] freObjects) {
            FREObject object;
            try {
                int res = execute(freObjects);
                object = FREObject.newObject(res);
            }
            catch (Throwable t) {
                // cancel() does nothing while idle; otherwise it stops the encoder and emits
                // mediaError.
                ctl.cancel(t);
                object = null;
            }
            return object;
        }

        protected abstract int execute(FREObject[] freObjects) throws Exception;

    }

    class StartMediaEncodeFunction extends EncoderFunction {
        public StartMediaEncodeFunction(EncodeController ctl) {
            super(ctl, "startVideoEncode");
        }

        @Override
        protected int execute(FREObject[] freObjects) throws Exception {
            // Expected argument order: content type, output path, width, height, transparency
            // flag, frame rate, background colour.
            String contentType = freObjects[0].getAsString();
            File filePath = new File(freObjects[1].getAsString());
            int w = freObjects[2].getAsInt();
            int h = freObjects[3].getAsInt();
            boolean hasTransparency = freObjects[4].getAsBool();
            int frameRate = freObjects[5].getAsInt();
            int backgroundColor = freObjects[6].getAsInt();
            ctl.start(contentType, filePath, w, h, hasTransparency, frameRate, backgroundColor);
            return 0;
        }

    }

    class AddImageFunction extends EncoderFunction {
        public AddImageFunction(EncodeController ctl) {
            super(ctl, "addImage");
        }

        @Override
        protected int execute(FREObject[] freObjects) throws Exception {
            // The first argument must be a ByteArray or the cast throws, which cancels the
            // session.
            FREByteArray fba = (FREByteArray) freObjects[0];
            FrameOptions options = parseFrameOptions(freObjects[1]);
            // acquire() locks the ByteArray so getBytes() exposes its contents. addFrame() catches
            // its own failures, so release() is still reached after it.
            fba.acquire();
            int capacity = ctl.addFrame("rgb888", fba.getBytes(), options);
            fba.release();
            // The encoder's remaining queue capacity, or 0 if adding failed.
            return capacity;
        }

    }

    class EndMediaEncodeFunction extends EncoderFunction {
        public EndMediaEncodeFunction(EncodeController ctl) {
            super(ctl, "endVideo");
        }

        @Override
        protected int execute(FREObject[] freObjects) throws Exception {
            ctl.complete();
            return 0;
        }

    }

    class CancelMediaEncodeFunction extends EncoderFunction {
        public CancelMediaEncodeFunction(EncodeController ctl) {
            super(ctl, "cancelVideo");
        }

        @Override
        protected int execute(FREObject[] freObjects) throws Exception {
            // Goes through the same path as errors, so a running session ends with mediaError and
            // an idle one is left alone.
            ctl.cancel(new Exception("app-cancelled"));
            return 0;
        }

    }

}
