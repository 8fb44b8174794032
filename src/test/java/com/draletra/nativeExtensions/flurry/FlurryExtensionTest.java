/*
 * Runs the Flurry extension through AirHost and checks its logs. Calling init with a key logs the
 * activity and the key under the FlurryAgent tag, and calling it with no arguments also returns
 * null.
 */
package com.draletra.nativeExtensions.flurry;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import example.AirHost;

@RunWith(RobolectricTestRunner.class)
public class FlurryExtensionTest {

    @Test
    public void initStartsFlurryWithTheActivityAndKey() throws Exception {
        AirHost air = new AirHost(FlurryExtension.class.getName());
        assertNull(air.call("init", FREObject.newObject("KEY1")));
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> log.msg.equals("init(android.app.Activity, KEY1)")));

        // The missing argument does not reach the caller as an exception; it shows up only as an
        // ArrayIndexOutOfBoundsException logged under the Flurry tag.
        assertNull(air.call("init"));
        assertTrue(ShadowLog.getLogsForTag("Flurry").stream().anyMatch(log -> log.throwable instanceof ArrayIndexOutOfBoundsException));
    }
}
