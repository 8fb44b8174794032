/*
 * Reads arguments handed over through a system property into a single JUnit test that Robolectric
 * runs. Set-up arguments (@put, @meta, @app) are applied first, then the first remaining argument
 * names the class to load. An FREExtension is driven through AirHost, where each later argument is
 * a function call with typed values or an @ step; after each one the main thread is settled and
 * new activities and broadcasts are printed. An Activity or InputMethodService has its view tree
 * printed instead, then each @click step is performed and the tree printed again.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.inputmethodservice.InputMethodService;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs an extension as AIR does, or starts an activity or the keyboard as Android does,
 * under Robolectric, and prints what comes back. See README for the arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * System property that carries the arguments from main into the test that JUnitCore runs. They
     * are joined with NUL characters so that arguments holding spaces, commas or colons come back
     * whole.
     */
    private static final String ARGS = "example.args";

    /**
     * How many of the application's recorded broadcasts printStarted has already printed; each run
     * prints only the entries past this index, so no broadcast is printed twice.
     */
    private int broadcastsSeen;

    /**
     * Runs Start as a JUnit test so that Robolectric's runner sets up the Android environment. It
     * prints each failure's stack trace to standard error and exits with 0 on success and 1
     * otherwise.
     */
    public static void main(String[] args) {
        System.setProperty(ARGS, String.join("\0", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Synchronizes on System.out so that lines printed from status events, which may come on
     * another thread, and lines printed by the test thread come out whole.
     */
    static void print(String line) {
        synchronized (System.out) {
            System.out.println(line);
        }
    }

    @Test
    public void run() throws Exception {
        // Splits the property back into arguments; copying them into an ArrayList lets later steps
        // remove what they use up.
        List<String> args = new ArrayList<String>(Arrays.asList(System.getProperty(ARGS).split("\0")));
        // The device's H.264 encoder: Robolectric's codec, which passes the frames through.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 22, 1 << 22, (in, out) -> out.put(in)));
        // Iterates over a copy because set-up arguments are removed inside the loop; they may
        // stand anywhere, and removing them leaves the component class name first.
        for (String arg : new ArrayList<String>(args)) {
            if (arg.matches("@(put|meta|app):.*")) {
                setUp(arg);
                args.remove(arg);
            }
        }
        // The class's type picks the mode: an extension, an activity, or anything else, which is
        // taken as an input method service (asSubclass throws ClassCastException for any other
        // class).
        Class<?> component = Class.forName(args.remove(0));
        if (FREExtension.class.isAssignableFrom(component)) {
            runExtension(component.getName(), args);
        } else if (Activity.class.isAssignableFrom(component)) {
            // setup() takes the activity through create, start and resume until it is visible;
            // then the content view's tree is shown with the remaining @click steps.
            Activity activity = Robolectric.buildActivity(component.asSubclass(Activity.class)).setup().get();
            show(activity.getWindow().getDecorView().findViewById(android.R.id.content), args, null);
            // An activity that finished during the clicks has its result code and result intent
            // printed, as set with setResult.
            if (activity.isFinishing()) {
                print("finished, result " + shadowOf(activity).getResultCode() + " " + describe(shadowOf(activity).getResultIntent()));
            }
        } else {
            // Only create() is run on the service; the argument after the class name becomes the
            // editor's package name, as if that app had focused a text field.
            InputMethodService keyboard = Robolectric.buildService(component.asSubclass(InputMethodService.class)).create().get();
            EditorInfo editor = new EditorInfo();
            editor.packageName = args.remove(0);
            View view = keyboard.onCreateInputView();
            // What the system does when the editor's app starts input.
            ReflectionHelpers.setField(keyboard, "mInputEditorInfo", editor);
            // The same EditorInfo is passed with restarting false, as when input starts afresh.
            keyboard.onStartInputView(editor, false);
            show(view, args, null);
        }
    }

    /** @put:LOCAL_FILE:data/PATH (the app's data folder) or sdcard/PATH; @meta:NAME=VALUE; @app:PACKAGE:VERSION. */
    private void setUp(String arg) throws Exception {
        // A limit of 3 keeps any colons after the second one in the last part:
        // "@put:/tmp/a.png:sdcard/x/a.png" gives ["@put", "/tmp/a.png", "sdcard/x/a.png"].
        String[] parts = arg.split(":", 3);
        Application app = RuntimeEnvironment.getApplication();
        if (parts[0].equals("@meta")) {
            // Only the first '=' separates name from value, so a value may itself contain '='; it
            // is stored in the application's own package meta-data.
            String[] pair = parts[1].split("=", 2);
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData.putString(pair[0], pair[1]);
            return;
        } else if (parts[0].equals("@app")) {
            // @app installs a package that has only its package name and version name set, so that
            // looking up that package's info finds it.
            PackageInfo info = new PackageInfo();
            info.packageName = parts[1];
            info.versionName = parts[2];
            shadowOf(app.getPackageManager()).installPackage(info);
            return;
        }
        // A target starting with "sdcard/" goes under external storage and any other under the
        // app's data folder; the first path segment is dropped either way, so "data/files/x.json"
        // lands in dataDir/files/x.json. A target with no '/' is kept whole, since indexOf gives
        // -1 and -1 + 1 is 0.
        String target = parts[2];
        File root = target.startsWith("sdcard/") ? Environment.getExternalStorageDirectory() : new File(app.getApplicationInfo().dataDir);
        File file = new File(root, target.substring(target.indexOf('/') + 1));
        // Parent folders are created first, and an existing file at the target is replaced.
        file.getParentFile().mkdirs();
        Files.copy(new File(parts[1]).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private void runExtension(String extensionClass, List<String> args) throws Exception {
        // The anonymous subclass prints each status event as it arrives, on whatever thread sent
        // it.
        AirHost host = new AirHost(extensionClass) {
            @Override
            protected void onEvent(Event event) {
                print("event " + event);
            }
        };
        // Prints the function names the context registered, which are the names the steps can
        // call.
        print("functions " + host.functions.keySet());
        // Uses an index loop because a call step uses up the value arguments after it by advancing
        // i.
        for (int i = 0; i < args.size(); i++) {
            String name = args.get(i);
            if (name.startsWith("@")) {
                // "@state:NAME" moves the AIR activity wrapper into that ActivityState,
                // "@account:NAME" picks and consents to that account, and any other
                // "@X:CODE[:k=v,...]" passes an activity result.
                String[] parts = name.split(":", 3);
                if (parts[0].equals("@state")) {
                    host.wrapper.onActivityStateChanged(AndroidActivityWrapper.ActivityState.valueOf(parts[1]));
                } else if (parts[0].equals("@account")) {
                    // The user picks this Google account and consents (Play services' screens).
                    GoogleApiClient.setDefaultAccount(parts[1]);
                    GoogleAuthUtil.grantConsent(parts[1]);
                } else {
                    // A data intent is built only when extras are given: "@r:-1" passes null data,
                    // while "@r:-1:a=1,b=x" passes an intent with the string extras a="1" and
                    // b="x".
                    Intent data = (parts.length < 3) ? null : new Intent();
                    for (String extra : (data == null) ? new String[0] : parts[2].split(",")) {
                        String[] pair = extra.split("=", 2);
                        data.putExtra(pair[0], pair[1]);
                    }
                    // host.result throws when nothing was started for result; otherwise this
                    // prints the request code the result went to.
                    print("result " + parts[1] + " for request " + host.result(Integer.parseInt(parts[1]), data));
                }
            } else {
                List<FREObject> values = new ArrayList<FREObject>();
                // Collects the following arguments that look like values, so "init s:KEY n:3
                // login" calls init with a string and an int, then login with none.
                while (i + 1 < args.size() && isValue(args.get(i + 1))) {
                    values.add(value(args.get(++i)));
                }
                FREObject result = host.call(name, values.toArray(new FREObject[0]));
                // List.toString gives "[a, b]", and stripping the brackets prints the values as an
                // argument list.
                String list = values.toString();
                print("call " + name + "(" + list.substring(1, list.length() - 1) + ") -> " + result);
            }
            // Let what the step started come back, as an app waits for its events (well within
            // the GIF encoder's one-second wait for the next frame).
            host.settle(300, 10000);
            printStarted();
        }
        // After the last step, waits for 1.5 s of quiet within at most a minute, then disposes the
        // context before the extension.
        host.settle(1500, 60000);
        printStarted();
        host.context.dispose();
        host.extension.dispose();
    }

    private static boolean isValue(String arg) {
        // (?s) lets '.' match line breaks, so a text value may span lines; an argument such as
        // "x:1" with any other letter is taken as a function name.
        return arg.equals("null") || arg.matches("[snboaf]:(?s).*");
    }

    /** s:TEXT n:NUMBER b:BOOLEAN o:KEY=VALUE,... a:TEXT,TEXT,... f:FILE (a ByteArray) null */
    private static FREObject value(String arg) throws Exception {
        // Drops the one-letter type and the colon; for "null" this leaves "ll", which is never
        // used because the switch goes to default.
        String text = arg.substring(2);
        // "null" is mapped to 'x', which no case handles, so it yields a null FREObject.
        switch (arg.equals("null") ? 'x' : arg.charAt(0)) {
            case 's': return FREObject.newObject(text);
            case 'n': return number(text);
            case 'b': return FREObject.newObject(Boolean.parseBoolean(text));
            case 'f': return new FREByteArray(Files.readAllBytes(new File(text).toPath()));
            case 'o': {
                // "o:w=6,name=ann" gives an Object with w as int 6 and name as the string "ann"; a
                // value of digits and dots with an optional leading minus becomes a number, and
                // "o:" gives an empty Object.
                FREObject object = new FREObject("Object", new FREObject[0]);
                for (String property : text.isEmpty() ? new String[0] : text.split(",")) {
                    String[] pair = property.split("=", 2);
                    object.setProperty(pair[0], pair[1].matches("-?[0-9.]+") ? number(pair[1]) : FREObject.newObject(pair[1]));
                }
                return object;
            }
            case 'a': {
                // An empty text gives an empty array, because "".split(",") would give one empty
                // item; "a:x,y" gives two string elements.
                String[] items = text.isEmpty() ? new String[0] : text.split(",");
                FREArray array = FREArray.newArray(items.length);
                for (int i = 0; i < items.length; i++) {
                    array.setObjectAt(i, FREObject.newObject(items[i]));
                }
                return array;
            }
            default: return null;
        }
    }

    private static FREObject number(String text) {
        // Whole numbers strictly within int range become int objects and others doubles: "3" gives
        // int 3, while "3.5" and "3e10" give doubles.
        double number = Double.parseDouble(text);
        return (number == Math.rint(number) && Math.abs(number) < Integer.MAX_VALUE)
                ? FREObject.newObject((int) number) : FREObject.newObject(number);
    }

    /** Prints the views, then does each @click:ID[:POSITION] and prints them again. */
    private void show(View root, List<String> args, String step) throws Exception {
        // Settles with an empty event list, so only work on the main looper counts: 500 ms of
        // quiet within at most 10 s.
        AirHost.settle(500, 10000, Collections.emptyList());
        print((step == null) ? "started" : "after " + step);
        printStarted();
        print("views");
        printView(root, "  ");
        if (!args.isEmpty()) {
            // Takes one step; parts[1] is looked up as an id name in the app's package, and
            // parts[0] is not checked.
            String step2 = args.remove(0);
            String[] parts = step2.split(":");
            View view = root.findViewById(root.getResources().getIdentifier(parts[1], "id", root.getContext().getPackageName()));
            // On an AdapterView, a fresh item view for POSITION is made from the adapter and
            // clicked, with the position passed as both position and id; any other view gets a
            // plain click.
            if (view instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view;
                int position = Integer.parseInt(parts[2]);
                list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            } else {
                view.performClick();
            }
            // Recurses with the step's text as the heading, so the tree is printed again after
            // each step until no arguments remain.
            show(root, args, step2);
        }
    }

    private void printStarted() {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedActivity removes each intent it returns, so the loop drains the queue and
        // each activity start is printed once.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            print("started " + describe(intent));
        }
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
            print("broadcast " + describe(broadcasts.get(broadcastsSeen)));
        }
    }

    private static String describe(Intent intent) {
        if (intent == null) {
            return "null";
        }
        // Extras are printed as a list of key=value pairs, and the data URI only when there is
        // one.
        String extras = (intent.getExtras() == null) ? "" : " extras" + intent.getExtras().keySet().stream()
                .map(key -> key + "=" + intent.getExtras().get(key)).toList();
        return intent.toString() + ((intent.getData() == null) ? "" : " data=" + intent.getDataString()) + extras;
    }

    private static void printView(View view, String indent) {
        // One line per view: simple class name, then '#' and the id's entry name when it has an
        // id, then its visibility, quoted text for a TextView, and the count and items' toString
        // for an AdapterView that has an adapter.
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        // Any visibility other than VISIBLE or GONE prints as invisible.
        line.append(view.getVisibility() == View.VISIBLE ? " visible" : view.getVisibility() == View.GONE ? " gone" : " invisible");
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            line.append(" items ").append(list.getCount()).append(':');
            for (int i = 0; i < list.getCount(); i++) {
                line.append(' ').append(list.getItemAtPosition(i));
            }
        }
        print(line.toString());
        // An AdapterView's children are not walked, because its items are printed from the adapter
        // instead; other groups recurse two spaces deeper.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printView(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
