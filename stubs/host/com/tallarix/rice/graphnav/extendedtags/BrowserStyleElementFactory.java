/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.rice.graphnav.extendedtags;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.util.ContextUtils;

import java.awt.Component;
import java.io.IOException;

import javax.swing.JEditorPane;

import org.w3c.dom.Element;

/**
 * The host's own fallback browser: the element's url in a Swing editor pane.
 */
public class BrowserStyleElementFactory implements IStyledElementFactory {

	@Override
	public Component[] getStyledElement(Element element, IStyledElementContext<Component> context) throws OGLMLException {
		JEditorPane pane = new JEditorPane();
		pane.setEditable(false);
		try {
			pane.setPage(ContextUtils.getFromPath(context, element.getAttribute("url")));
		} catch (IOException e) {
			throw new OGLMLException(e.getMessage());
		}
		return new Component[] { pane };
	}
}
