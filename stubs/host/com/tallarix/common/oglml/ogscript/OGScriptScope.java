/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;

import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptableObject;

/**
 * The top-level scope of a panel's scripts, with the standard objects.
 */
public class OGScriptScope extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	public OGScriptScope(IStyledElementContext<?> context) {
		ContextFactory.getGlobal().call(cx -> cx.initStandardObjects(this));
	}

	@Override
	public String getClassName() {
		return "OGScriptScope";
	}
}
