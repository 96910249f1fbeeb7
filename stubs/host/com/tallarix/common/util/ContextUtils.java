/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.common.util;

import com.tallarix.common.oglml.context.StyledElementContext;

import java.net.MalformedURLException;
import java.net.URL;

public final class ContextUtils {

	private ContextUtils() {
	}

	/**
	 * @return an absolute URL as it is, a relative path resolved against the context's base URL
	 * @throws MalformedURLException when the path is neither
	 */
	public static URL getFromPath(ISimpleContext ctx, String path) throws MalformedURLException {
		URL base = ctx instanceof StyledElementContext ? ((StyledElementContext<?>) ctx).getBaseURL() : null;
		return new URL(base, path);
	}
}
