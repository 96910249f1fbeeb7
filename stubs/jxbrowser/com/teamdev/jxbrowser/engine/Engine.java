/* Stand-in for JxBrowser, which no registry serves: renders nothing, runs page scripts in Rhino. */
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.event.Observable;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Chromium engine that makes browsers. Its licence check refuses every key, so newInstance
 * never returns one; only tests make an engine, through the package-private constructor.
 */
public final class Engine extends Observable {
	private final List<Browser> browsers = new CopyOnWriteArrayList<>();
	private final HttpCache httpCache = new HttpCache();
	private volatile boolean closed;

	/**
	 * For tests only: an engine made behind the licence check.
	 */
	Engine() {
	}

	/**
	 * Checks the licence key of the options. No key can be verified here, so every key, and a
	 * missing one, is refused.
	 */
	public static Engine newInstance(EngineOptions options) {
		if (options.licenseKey() == null || options.licenseKey().isEmpty()) {
			throw new EngineInitializationException("No licence key is given.");
		}
		throw new EngineInitializationException("The licence key cannot be verified.");
	}

	public Browser newBrowser() {
		Browser browser = new Browser(this);
		browsers.add(browser);
		return browser;
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * Closes the engine and every browser it made.
	 */
	public void close() {
		browsers.forEach(Browser::close);
		closed = true;
	}

	public HttpCache httpCache() {
		return httpCache;
	}

	/**
	 * Nothing is cached here, so clearing completes at once.
	 */
	public static final class HttpCache {
		public CompletableFuture<Void> clear() {
			return CompletableFuture.completedFuture(null);
		}
	}
}
