/*
 * Loads the androidsupport extension through AirHost and checks that it registers no functions and
 * that both its context and the extension itself can be disposed.
 */
package meez.androidsupport;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.AirHost;

@RunWith(RobolectricTestRunner.class)
public class ExtensionTest {

    @Test
    public void loadsWithNoFunctions() throws Exception {
        AirHost air = new AirHost(Extension.class.getName());
        assertTrue(air.functions.isEmpty());
        air.context.dispose();
        air.extension.dispose();
    }
}
