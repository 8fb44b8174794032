/*
 * Hands each createContext call a new FacebookContext tagged "Facebook ANE"; initialize and
 * dispose do nothing.
 */
package meez.facebook;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extension implements FREExtension
{
    @Override
    public void initialize() {}

    @Override
    public FREContext createContext(final String s)
    {
        return new FacebookContext("Facebook ANE");
    }

    @Override
    public void dispose() {}
}
