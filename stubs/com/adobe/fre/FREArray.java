/*
 * Stand-in for the Adobe AIR runtime (com.adobe.fre, not served): an ActionScript Array, or a
 * Vector of the given element class.
 */
package com.adobe.fre;

import java.util.Arrays;

public class FREArray extends FREObject {

    private final FREObject[] elements;

    private FREArray(String className, int length) {
        super(className, new FREObject[0]);
        this.elements = new FREObject[length];
    }

    public static FREArray newArray(int length) {
        return new FREArray("Array", length);
    }

    public static FREArray newArray(String elementClassName, int length, boolean fixed) {
        return new FREArray("Vector.<" + elementClassName + ">", length);
    }

    public long getLength() {
        return elements.length;
    }

    public FREObject getObjectAt(long index) {
        return elements[(int) index];
    }

    public void setObjectAt(long index, FREObject value) {
        elements[(int) index] = value;
    }

    @Override
    public String toString() {
        return Arrays.toString(elements);
    }
}
