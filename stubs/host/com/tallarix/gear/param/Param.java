/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.gear.param;

import com.tallarix.gear.device.context.ContextParamOwner;

import java.util.List;

/**
 * A device parameter: its oid, its type and its values, one for a plain parameter.
 */
public class Param<T> {
	private final String oid;
	private final String type;
	private final boolean array;
	private Object[] values;

	public enum UpdateType {
		Init
	}

	public Param(String oid, String type, boolean array, Object value) throws ParameterEncodingException {
		this.oid = oid;
		this.type = type;
		this.array = array;
		values = encode(value);
	}

	public String getOid() {
		return oid;
	}

	public boolean isArrayParameter() {
		return array;
	}

	/**
	 * @return all values
	 */
	@SuppressWarnings("unchecked")
	public T getValue() {
		return (T) values;
	}

	public Object getValue(int index) {
		return values[index];
	}

	public void setValue(ContextParamOwner<?> owner, Object value, UpdateType updateType) throws ParameterEncodingException {
		values = encode(value);
	}

	/**
	 * @throws ParameterEncodingException when a value of a numeric type is not a number
	 */
	private Object[] encode(Object value) throws ParameterEncodingException {
		Object[] encoded = value instanceof List ? ((List<?>) value).toArray()
				: value instanceof Object[] ? ((Object[]) value).clone() : new Object[] { value };
		if (type.startsWith("int") || type.startsWith("float")) {
			for (int i = 0; i < encoded.length; i++) {
				try {
					encoded[i] = encoded[i] instanceof Number ? encoded[i] : Double.valueOf(String.valueOf(encoded[i]));
				} catch (NumberFormatException e) {
					throw new ParameterEncodingException(oid + " takes numbers, not " + encoded[i]);
				}
			}
		}
		return encoded;
	}
}
