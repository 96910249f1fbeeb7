/* Stand-in for the graph-nav host program, which cannot be had here. */
package com.tallarix.common.graphnav.ui;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.IMustBeClosed;

import java.awt.Component;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Listens to a popup menu of a panel in edit mode and closes itself once the menu hides.
 */
public class EditModePopupMenuListener implements PopupMenuListener, IMustBeClosed {
	private final JPopupMenu menu;

	public EditModePopupMenuListener(IStyledElementContext<Component> ctx, JPopupMenu menu) {
		this.menu = menu;
		menu.addPopupMenuListener(this);
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		SwingUtilities.invokeLater(this::close);
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {
	}

	/**
	 * Hides the menu.
	 */
	@Override
	public void close() {
		menu.setVisible(false);
	}
}
