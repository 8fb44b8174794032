/*
 * Stand-in for the Adobe AIR runtime (com.adobe.fre, not served): the class AIR creates to load a
 * native extension. AIR calls initialize(), createContext(type), then the context's functions,
 * and dispose() when the application ends.
 */
package com.adobe.fre;

public interface FREExtension {

    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
