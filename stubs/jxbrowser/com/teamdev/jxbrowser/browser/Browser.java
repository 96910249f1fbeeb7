/* Stand-in for JxBrowser, which no registry serves: renders nothing, runs page scripts in Rhino. */
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.callback.ShowContextMenuCallback;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.event.Observable;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.ui.Point;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A browser of an engine: its navigation loads pages into the main frame.
 */
public final class Browser extends Observable {
	private final Navigation navigation = new Navigation(this);
	private final DevTools devTools = new DevTools();
	private final Map<Class<?>, Object> callbacks = new ConcurrentHashMap<>();
	private volatile boolean closed;

	/**
	 * Browsers are made by an engine only.
	 */
	public Browser(Engine engine) {
		if (engine == null || engine.isClosed()) {
			throw new IllegalStateException("A browser needs an open engine.");
		}
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * Only sets the flag, so a closed browser here still navigates and calls back, unlike
	 * JxBrowser, which throws once a closed browser is used.
	 */
	public void close() {
		closed = true;
	}

	public Navigation navigation() {
		return navigation;
	}

	public Optional<Frame> mainFrame() {
		return Optional.ofNullable(navigation.mainFrame());
	}

	public DevTools devTools() {
		return devTools;
	}

	public <C> void set(Class<C> callbackType, C callback) {
		callbacks.put(callbackType, callback);
	}

	/**
	 * Called by the views on a right-click: asks the context menu callback, if one is set, to
	 * show a menu at the given point of the view.
	 * @return the action the browser waits on, or null when no callback is set
	 */
	public ShowContextMenuCallback.Action showContextMenu(Point location) {
		ShowContextMenuCallback callback = (ShowContextMenuCallback) callbacks.get(ShowContextMenuCallback.class);
		if (callback == null) {
			return null;
		}
		ShowContextMenuCallback.Action action = new ShowContextMenuCallback.Action();
		callback.on(new ShowContextMenuCallback.Params(location), action);
		return action;
	}

	/**
	 * The developer tools; no window is opened here.
	 */
	public static final class DevTools {
		private volatile boolean shown;

		public void show() {
			shown = true;
		}

		public boolean isShown() {
			return shown;
		}
	}
}
