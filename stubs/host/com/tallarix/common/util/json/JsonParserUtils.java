/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.common.util.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * JSON for the host's scripts, through Gson.
 */
public class JsonParserUtils {
	private static final JsonParserUtils DEFAULT = new JsonParserUtils();
	private final Gson gson = new GsonBuilder().serializeNulls().create();

	public static JsonParserUtils getDefault() {
		return DEFAULT;
	}

	public String serializeJSON(Object value) {
		return gson.toJson(value);
	}

	public Map<String, Object> jsonToMap(String json) {
		return gson.fromJson(json, new TypeToken<Map<String, Object>>() { }.getType());
	}

	/**
	 * Turns Rhino objects, arrays, wrapped Java and strings into plain Java maps, lists, numbers
	 * and strings.
	 */
	public Object unwrap(Object value) {
		if (value instanceof Wrapper) {
			return unwrap(((Wrapper) value).unwrap());
		}
		if (value instanceof NativeArray) {
			return unwrapAll((NativeArray) value);
		}
		if (value instanceof Scriptable) {
			Scriptable object = (Scriptable) value;
			Map<String, Object> map = new LinkedHashMap<>();
			for (Object id : object.getIds()) {
				Object property = id instanceof Integer ? ScriptableObject.getProperty(object, (Integer) id)
						: ScriptableObject.getProperty(object, id.toString());
				map.put(id.toString(), unwrap(property));
			}
			return map;
		}
		if (value instanceof Object[]) {
			return unwrapAll(Arrays.asList((Object[]) value));
		}
		if (value instanceof Collection) {
			return unwrapAll((Collection<?>) value);
		}
		if (value instanceof CharSequence) {
			return value.toString();
		}
		return value instanceof Undefined ? null : value;
	}

	private List<Object> unwrapAll(Collection<?> values) {
		List<Object> list = new ArrayList<>();
		for (Object value : values) {
			list.add(unwrap(value));
		}
		return list;
	}
}
