/*
 * Converts Gson JSON trees into AIR values by recursion: objects become AIR Object instances with
 * one property per non-null member, arrays become FREArray values of the same length, and
 * primitives become AIR strings, numbers or booleans. JSON nulls are never written, so in AIR they
 * show up as missing properties or unset array slots. freArrayToStringList goes the other way for
 * arrays of strings.
 */
package meez.sticker;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FREUtil
{
	/**
	 * Reads each element with getAsString in index order; an empty array yields an empty list.
	 */
	public static List<String> freArrayToStringList(final FREArray array) throws Exception
	{
		final List<String> result = new ArrayList<String>();
		for (long i = 0; i < array.getLength(); i++)
			result.add(array.getObjectAt(i).getAsString());

		return result;
	}

	public static FREObject jsonToFREObject(final JsonObject object) throws Exception
	{
		return jsonToFREObject(object, FREObject.newObject("Object", new FREObject[0]));
	}

	/**
	 * Fills the caller's object and returns that same object, which lets encodeAppRequest populate
	 * a request it created; nested objects are built fresh through the one-argument overload.
	 */
	public static FREObject jsonToFREObject(final JsonObject object, final FREObject result) throws Exception
	{
		for (final Map.Entry<String, JsonElement> entry : object.entrySet())
			// don't bother importing nulls into AIR
			if (!entry.getValue().isJsonNull())
				result.setProperty(entry.getKey(), toFRE(entry.getValue()));

		return result;
	}

	private static FREArray toFRE(final JsonArray array) throws Exception
	{
		// Each element keeps its index, and a null's slot stays unset. For example, [1, null, 2]
		// gives length 3, with indices 0 and 2 set and index 1 unset.
		int targetIndex = 0;
		final FREArray result = FREArray.newArray(array.size());

		for (final JsonElement element : array) {
			// can't set nulls in AIR
			if (!element.isJsonNull())
				result.setObjectAt(targetIndex, toFRE(element));
			targetIndex++;
		}

		return result;
	}

	/**
	 * Dispatches on the JSON element kind, recursing for objects and arrays; callers must filter
	 * nulls first.
	 */
	private static FREObject toFRE(final JsonElement element) throws Exception
	{
		assert !element.isJsonNull();

		final FREObject result;

		if (element.isJsonObject())
			result = jsonToFREObject(element.getAsJsonObject());
		else if (element.isJsonArray())
			result = toFRE(element.getAsJsonArray());
		else if (element.isJsonPrimitive())
			result = toFRE(element.getAsJsonPrimitive());
		else
			result = FREObject.newObject("invalid value");

		return result;
	}

	/**
	 * Every JSON number passes through a double, so 7 arrives in AIR as 7.0 and integers beyond
	 * 2^53 lose precision.
	 */
	protected static FREObject toFRE(final JsonPrimitive primitive) throws Exception
	{
		final FREObject result;

		if (primitive.isString())
			result = FREObject.newObject(primitive.getAsString());
		else if (primitive.isNumber())
			result = FREObject.newObject(primitive.getAsDouble());
		else if (primitive.isBoolean())
			result = FREObject.newObject(primitive.getAsBoolean());
		else
			// just treat it as string
			result = FREObject.newObject(primitive.toString());

		return result;
	}
}
