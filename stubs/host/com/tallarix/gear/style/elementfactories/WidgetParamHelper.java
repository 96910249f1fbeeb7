/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.gear.style.elementfactories;

import com.tallarix.common.oglml.context.IStyledElementContext;

import org.w3c.dom.Element;

/**
 * Binds the host's widget parameters of an element; no element here declares any.
 */
public class WidgetParamHelper {

	public WidgetParamHelper(Element element) {
	}

	public void initializeWidget(IStyledElementContext<?> context, Object widget) {
	}
}
