/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Component;

import org.w3c.dom.Element;

/**
 * Builds the components of one panel element.
 */
public interface IStyledElementFactory {
	Component[] getStyledElement(Element element, IStyledElementContext<Component> context) throws OGLMLException;
}
