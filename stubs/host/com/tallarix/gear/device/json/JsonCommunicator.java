/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.gear.device.json;

import java.util.Map;

public final class JsonCommunicator {

	private JsonCommunicator() {
	}

	/**
	 * @return the key's value as text, or null when it is missing
	 */
	public static String stringFromMap(Map<String, Object> map, String key) {
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * @return the key's value when it is an object, else null
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> mapFromMap(Map<String, Object> map, String key) {
		Object value = map.get(key);
		return value instanceof Map ? (Map<String, Object>) value : null;
	}
}
