/* Stand-in for JxBrowser, which no registry serves: renders nothing, runs page scripts in Rhino. */
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.ui.Point;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * The Swing view of a browser. It draws nothing; a right-click asks the browser for its context
 * menu at the click point.
 */
public final class BrowserView extends JPanel {
	private static final long serialVersionUID = 1L;

	private BrowserView(Browser browser) {
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showContextMenu(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showContextMenu(e);
			}

			private void showContextMenu(MouseEvent e) {
				if (e.isPopupTrigger()) {
					browser.showContextMenu(new Point(e.getX(), e.getY()));
				}
			}
		});
	}

	public static BrowserView newInstance(Browser browser) {
		return new BrowserView(browser);
	}
}
