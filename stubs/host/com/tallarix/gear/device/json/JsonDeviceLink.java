/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.gear.device.json;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.gear.device.context.ContextParamOwner;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;

import java.util.List;
import java.util.Map;

public class JsonDeviceLink {
	private static final JsonDeviceLink DEFAULT = new JsonDeviceLink();

	public static JsonDeviceLink getDefault() {
		return DEFAULT;
	}

	/**
	 * Makes a parameter from {"oid", "type", "value"}: an array when the type says so or the
	 * value is a list. The last three arguments are the host's device details, none here.
	 * @throws OGLMLException when the map has no oid
	 */
	public Param<?> deserializeParam(ContextParamOwner<?> owner, Map<String, Object> map, Object device,
			Object parent, Object template) throws OGLMLException, ParameterEncodingException {
		String oid = JsonCommunicator.stringFromMap(map, "oid");
		if (oid == null) {
			throw new OGLMLException("A parameter has no oid: " + map);
		}
		String type = String.valueOf(map.getOrDefault("type", "string"));
		Object value = map.get("value");
		return new Param<>(oid, type, type.contains("array") || value instanceof List, value);
	}
}
