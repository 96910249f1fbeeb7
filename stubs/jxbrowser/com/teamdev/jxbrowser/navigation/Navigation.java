/* Stand-in for JxBrowser, which no registry serves: renders nothing, runs page scripts in Rhino. */
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.event.Observable;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads documents into the browser's main frame and keeps the history. Each load runs to its
 * end before the call returns.
 */
public final class Navigation extends Observable {
	private final Browser browser;
	/** Each entry is the URL and, for loaded HTML, the document itself. */
	private final List<String[]> history = new ArrayList<>();
	private int current = -1;
	private volatile Frame mainFrame;

	public Navigation(Browser browser) {
		this.browser = browser;
	}

	public void loadUrl(String url) {
		open(url, null);
	}

	public void loadUrlAndWait(String url) {
		if (!open(url, null)) {
			throw new NavigationException("The document at " + url + " could not be read.");
		}
	}

	public void loadHtml(String html) {
		open("about:blank", html);
	}

	public synchronized void goBack() {
		if (current > 0) {
			show(--current);
		}
	}

	public synchronized void goForward() {
		if (current < history.size() - 1) {
			show(++current);
		}
	}

	public synchronized void reload() {
		if (current >= 0) {
			show(current);
		}
	}

	/**
	 * The frame of the last document loaded, or null before any.
	 */
	public Frame mainFrame() {
		return mainFrame;
	}

	private synchronized boolean open(String url, String html) {
		history.subList(current + 1, history.size()).clear();
		history.add(new String[] { url, html });
		return show(++current);
	}

	private boolean show(int entry) {
		String url = history.get(entry)[0];
		fire(new NavigationStarted(url));
		try {
			mainFrame = new Frame(browser, url, history.get(entry)[1]);
		} catch (IOException e) {
			fire(new FrameLoadFailed(url, e.toString()));
			fire(new NavigationFinished(url, true));
			return false;
		}
		fire(new FrameLoadFinished(mainFrame, url));
		fire(new NavigationFinished(url, false));
		return true;
	}
}
