/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.gear.param;

public class ParameterEncodingException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParameterEncodingException(String message) {
		super(message);
	}
}
