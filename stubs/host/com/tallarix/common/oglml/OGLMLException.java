/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.common.oglml;

public class OGLMLException extends Exception {
	private static final long serialVersionUID = 1L;

	public OGLMLException(String message) {
		super(message);
	}
}
