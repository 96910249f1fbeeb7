/* Stand-in for JxBrowser, which no registry serves: renders nothing, runs page scripts in Rhino. */
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.ui.Point;

/**
 * Asked to show a context menu; the browser waits until the action is closed.
 */
@FunctionalInterface
public interface ShowContextMenuCallback {
	void on(Params params, Action tell);

	record Params(Point location) {
	}

	final class Action {
		private volatile boolean closed;

		public void close() {
			closed = true;
		}

		public boolean isClosed() {
			return closed;
		}
	}
}
