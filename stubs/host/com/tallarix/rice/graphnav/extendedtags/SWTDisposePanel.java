/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.rice.graphnav.extendedtags;

import javax.swing.JPanel;

/**
 * A Swing panel of the host that holds SWT content and is disposed with its panel.
 */
public class SWTDisposePanel extends JPanel {
	private static final long serialVersionUID = 1L;
}
