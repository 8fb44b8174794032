package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does the Adobe AIR runtime's part for one extension, under Robolectric: the application's
 * activity, the extension's lifecycle, function calls by name, status events, and activity results
 * passed on to the extension's listeners.
 */
public class AirHost implements FREContext.StatusEventListener {

    public static class Event {
        public final String code;
        public final String level;

        Event(String code, String level) {
            this.code = code;
            this.level = level;
        }

        @Override
        public String toString() {
            return code + " \"" + level + "\"";
        }
    }

    public final Activity activity;
    public final AndroidActivityWrapper wrapper;
    public final FREExtension extension;
    public final FREContext context;
    public final Map<String, FREFunction> functions;
    public final List<Event> events = new ArrayList<Event>();

    public AirHost(String extensionClass) throws Exception {
        this(extensionClass, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The application's activity was started with this intent. */
    public AirHost(String extensionClass, Intent launchIntent) throws Exception {
        activity = Robolectric.buildActivity(Activity.class, launchIntent).setup().get();
        wrapper = AndroidActivityWrapper.CreateAndroidActivityWrapper(activity);
        extension = (FREExtension) Class.forName(extensionClass).getDeclaredConstructor().newInstance();
        extension.initialize();
        context = extension.createContext("");
        context.setStatusEventListener(this);
        functions = context.getFunctions();
    }

    @Override
    public void onStatusEvent(FREContext source, String code, String level) {
        Event event = new Event(code, level);
        synchronized (events) {
            events.add(event);
            events.notifyAll();
        }
        onEvent(event);
    }

    /** Told of each status event as it comes, on the thread that dispatched it. */
    protected void onEvent(Event event) { }

    public FREObject call(String name, FREObject... args) {
        FREFunction function = functions.get(name);
        if (function == null) {
            throw new IllegalArgumentException("No function '" + name + "' in " + functions.keySet());
        }
        FREObject result = function.call(context, args);
        idle();
        return result;
    }

    /** Passes a result for the activity last started for result on to the listeners, as AIR does. */
    public int result(int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            throw new IllegalStateException("No activity was started for result");
        }
        wrapper.onActivityResult(started.requestCode, resultCode, data);
        idle();
        return started.requestCode;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until it has had nothing to do for quietMillis (at most maxMillis). */
    public void settle(long quietMillis, long maxMillis) throws InterruptedException {
        settle(quietMillis, maxMillis, events);
    }

    /** The same, where each new entry in events also counts as something done. */
    public static void settle(long quietMillis, long maxMillis, List<?> events) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMillis, quietSince = System.currentTimeMillis();
        int seen = events.size();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < quietMillis) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || events.size() != seen;
            idle();
            seen = events.size();
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the extension has sent at least count events (the main thread keeps running). */
    public List<Event> awaitEvents(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (events.size() < count && System.currentTimeMillis() < end) {
            idle();
            synchronized (events) {
                events.wait(20);
            }
        }
        synchronized (events) {
            return new ArrayList<Event>(events);
        }
    }
}
