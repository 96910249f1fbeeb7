package com.tallarix.jxb;

import com.tallarix.common.graphnav.ui.EditModePopupMenuListener;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.teamdev.jxbrowser.browser.callback.ShowContextMenuCallback;

import java.awt.Component;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * JxBrowser implementation of accessor listener for JPopupMenu in graph nav edit mode.
 * 
 */
class JxBrowserPopupMenuListener extends EditModePopupMenuListener {

	/**
	 * Native Action that needs to be closed when the popup menu is hidden or closed.
	 */
	private final ShowContextMenuCallback.Action menuCallbackAction;

	/**
	 * Default constructor to create instance of {@link JxBrowserPopupMenuListener}.
	 * @param ctx IStyledElementContext Context for the given element factory with
	 * 			  listener.
	 * @param menu JPopupMenu Popup menu to add JxBrowser context menu items to.
	 * @param callbackAction ShowContextMenuCallback.Action Used to close the native 
	 * 			JxBrowser context menu when the GN popup menu is closed.
	 */
	protected JxBrowserPopupMenuListener(IStyledElementContext<Component> ctx,
			JPopupMenu menu, ShowContextMenuCallback.Action callbackAction) {

		super(ctx, menu);
		menuCallbackAction = callbackAction;
	}

	/**
	 * Closes the JxBrowser context menu and calls super.
	 */
	@Override
	public void close() {
		// The native menu action is closed later on the event dispatch thread after the superclass
		// has closed the popup.
		super.close();
		SwingUtilities.invokeLater(() -> {
			// The action may be null or already closed by JxBrowser, and closing it twice is
			// avoided.
			if (menuCallbackAction != null && !menuCallbackAction.isClosed()) {
				menuCallbackAction.close();
			}
		});
	}
}
