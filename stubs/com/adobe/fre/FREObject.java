/*
 * Stand-in for the Adobe AIR runtime (com.adobe.fre, not served): an ActionScript value. It holds
 * a String, int, Number or Boolean, or an object of a named ActionScript class with the arguments
 * its constructor was given and the properties set on it.
 */
package com.adobe.fre;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps values in plain Java fields: unlike AIR, it checks no calling thread and no class name,
 * and declares none of AIR's checked FRE exceptions.
 */
public class FREObject {

    private final Object value;
    private final String className;
    private final FREObject[] constructorArguments;
    private final Map<String, FREObject> properties = new LinkedHashMap<String, FREObject>();

    private FREObject(Object value) {
        this.value = value;
        this.className = null;
        this.constructorArguments = null;
    }

    public FREObject(String className, FREObject[] constructorArguments) {
        this.value = null;
        this.className = className;
        this.constructorArguments = constructorArguments;
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) {
        return new FREObject(value);
    }

    public static FREObject newObject(double value) {
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value) {
        return new FREObject(value);
    }

    public static FREObject newObject(String className, FREObject[] constructorArguments) {
        return new FREObject(className, constructorArguments);
    }

    private <T> T as(Class<T> type) {
        if (!type.isInstance(value)) {
            // AIR throws FRETypeMismatchException here, not IllegalStateException.
            throw new IllegalStateException("Type mismatch: " + this + " is not a " + type.getSimpleName());
        }
        return type.cast(value);
    }

    public String getAsString() {
        return as(String.class);
    }

    public int getAsInt() {
        return as(Number.class).intValue();
    }

    public boolean getAsBool() {
        return as(Boolean.class);
    }

    /** An unset property reads as undefined, which arrives as null. */
    public FREObject getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, FREObject property) {
        if (className == null) {
            throw new IllegalStateException("Cannot set property '" + name + "' on " + this);
        }
        properties.put(name, property);
    }

    @Override
    public String toString() {
        if (className == null) {
            return (value instanceof String) ? "\"" + value + "\"" : String.valueOf(value);
        }
        String args = Arrays.toString(constructorArguments);
        args = (constructorArguments == null || constructorArguments.length == 0) ? "" : "(" + args.substring(1, args.length() - 1) + ")";
        return className + args + (properties.isEmpty() ? "" : " " + properties);
    }
}
