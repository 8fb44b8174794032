/*
 * Acts as the AIR extension entry point: it logs each lifecycle call and keeps the newly created
 * Context in a static field.
 */
package meez.connect;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extension implements FREExtension
{
	public static final String TAG = "[MeezConnect ANE]";
	/**
	 * Replaced on every createContext call.
	 */
	public static Context context;

	public FREContext createContext(String param) {
		Log.d(TAG, "Extension.createContext()");
		context = new Context();
		return context;
	}

	public void dispose() {
		Log.d(TAG, "Extension.dispose()");
	}
	
	public void initialize() {
		Log.d(TAG, "Extension.initialize()");
	}
}
