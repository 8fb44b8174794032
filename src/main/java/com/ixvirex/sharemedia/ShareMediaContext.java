/*
 * Native side of three functions exposed to ActionScript: isAppInstalled, share and save.
 * getFunctions maps each name to an inner FREFunction whose call runs execute, wraps the boolean
 * in an FREObject, and on any exception calls the subclass's handleError and returns null. share
 * launches an ACTION_SEND activity for result under a fixed request code, and the activity result
 * listener registered in the constructor turns that result into a shareComplete status event. save
 * copies the file into a named folder under public Movies or Pictures storage, asks the media
 * scanner to index it, and reports saveComplete or saveError. Events go out only while
 * Extension.context is non-null, which dispose clears along with the listener.
 */
package com.ixvirex.sharemedia;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.FROYO)
public class ShareMediaContext extends FREContext implements ActivityResultCallback
{
    /**
     * onActivityResult compares against this code to tell this extension's share results apart
     * from other activity results that reach the wrapper.
     */
    private static final int SHARE_REQUEST = 9292;

    private AndroidActivityWrapper activityWrapper;

    public ShareMediaContext() {
        Extension.debug("ShareMediaContext()");

        // Registering here means every created context receives activity results until dispose
        // removes it.
        activityWrapper = AndroidActivityWrapper.GetAndroidActivityWrapper();
        activityWrapper.addActivityResultListener(this);
    }

    public void dispose() {
        Extension.debug("ShareMediaContext.dispose()");
        // With the static reference cleared, dispatchEventWithReason drops and logs any event
        // attempted afterwards.
        Extension.context = null;

        activityWrapper.removeActivityResultListener(this);
        activityWrapper = null;
    }

    /**
     * Each close is wrapped separately, so a failure on the first still lets the second run; a
     * stream that was never opened is null, and the resulting NullPointerException is caught and
     * logged as a warning.
     */
    private void closeStreamsQuietly(FileInputStream inStream, FileOutputStream outStream) {
        Extension.debug("Quietly closing input/output streams");

        try { inStream.close(); } catch (Throwable t) { Extension.warn("Could not close instream", t); }
        try { outStream.close(); } catch (Throwable t) { Extension.warn("Could not close outstream", t); }
    }

    private boolean copyFileToGallery(File sourceFile, String galleryName, boolean isMovie) {
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
		boolean ok = false;

        try {
            File storagePath = Environment.getExternalStoragePublicDirectory((isMovie)
                ? Environment.DIRECTORY_MOVIES
                : Environment.DIRECTORY_PICTURES);

            File destinationFolder = new File(storagePath, galleryName);
            // mkdir creates only the last level, so the public Movies or Pictures directory must
            // already exist for this to succeed.
            if ((!destinationFolder.exists()) && (!destinationFolder.mkdir())) {
                throw new FileNotFoundException("Cannot create directory ("+ destinationFolder.getPath() +")");
            }

            // The copy keeps the source file name, and FileOutputStream truncates any existing
            // file of that name in the album.
            File destinationFile = new File(destinationFolder, sourceFile.getName());
            inStream = new FileInputStream(sourceFile);
            outStream = new FileOutputStream(destinationFile);

            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();

            //this copy algorithm is fast and consumes minimal memory
            inChannel.transferTo(0, inChannel.size(), outChannel);

			//let the media scanner know about the new file
			scanFile(destinationFile);

            Extension.debug(String.format("File (%s) transferred", sourceFile.getName()));
            // ok becomes true only after the copy and the scan broadcast both succeed; any
            // Throwable is logged and turned into false, so save emits saveError instead of
            // propagating the failure.
            ok = true;
        }
        catch (Throwable t) {
            Extension.warn("Could not move file to gallery", t);
            ok = false;
        }
        finally {
            closeStreamsQuietly(inStream, outStream);
        }

        return ok;
    }

	private void dispatchEvent(String code) {
        Extension.debug("ShareMediaContext.dispatchEvent("+ code +")");
		// Plain events carry an empty reason.
		dispatchEventWithReason(code, "");
	}

	private void dispatchEventWithReason(String code, String reason) {
		if (Extension.context == null) {
			Extension.warn(String.format("Attempting to send event (%s) reason (%s) to Flash after ANE dispose()", code, reason));
			return;
		}

        Extension.debug(String.format("ShareMediaContext.dispatchEventWithReason(%s, %s)", code, reason));
        // The code becomes the status event's code and the reason arrives as its level, delivered
        // asynchronously to ActionScript.
        dispatchStatusEventAsync(code, reason);
	}

	public Map<String, FREFunction> getFunctions() {
		Extension.debug("ShareMediaContext.getFunctions()");
        // A fresh map is built on each call, so every caller gets new function instances bound to
        // this context.
        Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
        functions.put("isAppInstalled", new IsAppInstalledFunction());
        functions.put("share", new ShareFunction());
        functions.put("save", new SaveFunction());
        return functions;
	}

    public boolean isAppInstalled(String packageName) {
		Extension.debug(String.format("isAppInstalled(%s)", packageName));

        try {
            // getPackageInfo throws when the package is absent, and any other failure here is
            // likewise reported as not installed.
            getActivity().getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (Throwable t) {
            Extension.warn(String.format("Package (%s) not installed", packageName));
            return false;
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data can be null when the launched activity returns no intent; the "null" text is only
		// used for logging.
		String action = (data != null) ? data.getAction() : "null";
        Extension.debug(String.format("onActivityResult. RequestCode(%d), ResultCode(%d), Intent Action(%s)", requestCode, resultCode, action));

		// resultCode is not checked, so shareComplete is sent whether the user finished or
		// cancelled the share.
		if (requestCode == ShareMediaContext.SHARE_REQUEST) {
			sendEvent("shareComplete");
		}
		else {
			Extension.debug("Ignoring onActivityResult for request code (" + requestCode + ")");
		}
	}

    public void save(String mediaPath, String galleryName, boolean isMovie) throws Exception {
        File mediaFile = new File(mediaPath);
        // The thrown exception reaches SaveFunction.call, which turns its message into a saveError
        // event.
        if (!mediaFile.exists() || (!mediaFile.canRead())) {
            String message = String.format("File not found or unreadable (%s)", mediaPath);
            throw new FileNotFoundException(message);
        }

        if (copyFileToGallery(mediaFile, galleryName, isMovie)) {
			sendEvent("saveComplete");
        }
        else {
			// The resulting reason string is "500:Could not save media (path)".
			sendError("saveError", 500, String.format("Could not save media (%s)", mediaPath));
        }
    }

	public void sendError(String code, int errorId, String errorMessage) {
		// For example, sendError("shareError", 500, "Invalid media path") sends the reason
		// "500:Invalid media path".
		dispatchEventWithReason(code, errorId +":"+ errorMessage);
	}

	public void sendEvent(String code) {
		dispatchEvent(code);
	}

    private void scanFile(File pathToFile) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(pathToFile);
		mediaScanIntent.setData(contentUri);
		getActivity().sendBroadcast(mediaScanIntent);
	}

    public void share(String packageName, String filePath, boolean isMovie) throws Exception {
        File mediaFile = new File(filePath);
        if (!mediaFile.exists() || (!mediaFile.canRead())) {
            String message = String.format("File not found or unreadable (%s)", filePath);
            throw new FileNotFoundException(message);
        }

		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		// setPackage limits the intent to that one app; if no matching activity exists,
		// startActivityForResult throws, and ShareFunction reports that as shareError.
		shareIntent.setPackage(packageName);
		shareIntent.setType((isMovie) ? "video/*" : "image/*");
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mediaFile));

		// The outcome is delivered later through onActivityResult under SHARE_REQUEST.
		getActivity().startActivityForResult(shareIntent, ShareMediaContext.SHARE_REQUEST);
    }

    /* =========================================================================================
     * INNER CLASSES
     * ========================================================================================= */

    abstract class ShareMediaFunction implements FREFunction {
        /**
         * The name is used only in log messages.
         */
        protected String name;

        public ShareMediaFunction(String name) {
            this.name = name;
        }

        @Override
        public FREObject call(FREContext ctx, FREObject[] args) {
            FREObject result;

            Extension.debug("[" + name + "] called");

            try {
                // A true result means execute ran without throwing, not that the share or save
                // finished; completion is signalled by events.
                result = FREObject.newObject(execute(args));
            } catch (Throwable t) {
                Extension.error("[" + name + "] Could not retrieve passed FREObject params", t);

                // A Throwable without a message yields the reason "500:null", because string
                // concatenation renders the null message as "null".
                handleError(t);
                result = null;
            }

            return result;
        }

        protected abstract boolean execute(FREObject[] args) throws Exception;

        protected abstract void handleError(Throwable t);
    }

    class IsAppInstalledFunction extends ShareMediaFunction {
        public IsAppInstalledFunction() {
            super("IsAppInstalledFunction");
        }

        @Override
        protected boolean execute(FREObject[] args) throws Exception {
            // A missing argument throws ArrayIndexOutOfBoundsException, which call catches and
            // turns into a null result.
            String packageName = args[0].getAsString();
            return isAppInstalled(packageName);
        }

        /**
         * Errors are not reported as events here, so the ActionScript caller only sees a null
         * return.
         */
        @Override
        protected void handleError(Throwable t) {}
    }

    class ShareFunction extends ShareMediaFunction {
        public ShareFunction() {
            super("ShareFunction");
        }

        @Override
        protected boolean execute(FREObject[] args) throws Exception {
            String packageName = args[0].getAsString();
            if ((packageName == null) || (packageName.length() == 0)) {
                throw new IllegalArgumentException("Invalid package name");
            }

            String mediaPath = args[1].getAsString();
            if ((mediaPath == null) || (mediaPath.length() == 0)) {
                throw new IllegalArgumentException("Invalid media path");
            }

            // getAsBool selects the video or image MIME type that share sets.
            boolean isMovie = args[2].getAsBool();

            share(packageName, mediaPath, isMovie);
            return true;
        }

        @Override
        protected void handleError(Throwable t) {
            sendError("shareError", 500, t.getMessage());
        }
    }

    class SaveFunction extends ShareMediaFunction {
        public SaveFunction() {
            super("SaveFunction");
        }

        @Override
        protected boolean execute(FREObject[] args) throws Exception {
            String mediaPath = args[0].getAsString();
            if ((mediaPath == null) || (mediaPath.length() == 0)) {
                throw new IllegalArgumentException("Invalid media path");
            }

            String galleryName = args[1].getAsString();
            if ((galleryName == null) || (galleryName.length() == 0)) {
                // An empty or null album name falls back to this fixed folder name.
                galleryName = "meezstickers"; 
				Extension.warn("Setting default gallery album name: " + galleryName);
            }
            
            boolean isMovie = args[2].getAsBool();

            // A missing file throws and becomes saveError via handleError, while a failed copy
            // sends saveError inside save yet still returns true here.
            save(mediaPath, galleryName, isMovie);
            return true;
        }

        @Override
        protected void handleError(Throwable t) {
            sendError("saveError", 500, t.getMessage());
        }
    }
}
