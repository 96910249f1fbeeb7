/* Stand-in for JxBrowser, which no registry serves: renders nothing, runs page scripts in Rhino. */
package com.teamdev.jxbrowser.frame;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.js.JsObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * A loaded document. Its inline and src scripts run in a fresh Rhino scope whose global object
 * is also window; there is no DOM, so a script that needs one fails as a page script error.
 */
public final class Frame {
	private static final Pattern SCRIPT = Pattern.compile("<script([^>]*)>(.*?)</script>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern SRC = Pattern.compile("\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']",
			Pattern.CASE_INSENSITIVE);
	private final Browser browser;
	private final String url;
	private final String html;
	private final ScriptableObject scope;

	/**
	 * Loads the document: the given HTML, or when it is null the one read from the URL.
	 * @throws IOException when the document cannot be read
	 */
	public Frame(Browser browser, String url, String html) throws IOException {
		this.browser = browser;
		this.url = url;
		this.html = html != null ? html : read(new URL(url));
		scope = ContextFactory.getGlobal().call(cx -> {
			ScriptableObject global = cx.initStandardObjects();
			global.put("window", global, global);
			Scriptable console = cx.newObject(global);
			for (String level : new String[] { "log", "info", "warn", "error" }) {
				console.put(level, console, new LambdaFunction(global, level, 1, (c, s, thisObj, args) -> {
					log(args);
					return Undefined.instance;
				}));
			}
			global.put("console", global, console);
			return global;
		});
		Matcher script = SCRIPT.matcher(this.html);
		while (script.find()) {
			// A script tag whose type is not JavaScript, such as application/json, is still run
			// here, unlike in Chromium, which skips it; a data-src attribute also counts as src.
			Matcher src = SRC.matcher(script.group(1));
			if (!src.find()) {
				executeJavaScript(script.group(2));
				continue;
			}
			try {
				URL source = new URL(new URL(url), src.group(1));
				String code = read(source);
				inContext(cx -> cx.evaluateString(scope, code, source.toString(), 1, null));
			} catch (IOException e) {
				report("Failed to load script " + src.group(1) + ": " + e, 0, url);
			}
		}
	}

	public String html() {
		return html;
	}

	/**
	 * Only main frames are loaded here.
	 */
	public boolean isMain() {
		return true;
	}

	/**
	 * Evaluates the code in the page's scope.
	 * @return the value as Java: String, Double, Boolean, JsObject, or null; null on a script error
	 */
	public Object executeJavaScript(String code) {
		return inContext(cx -> toJava(cx.evaluateString(scope, code, url, 1, null)));
	}

	/**
	 * Runs the action with a Rhino context on this thread; a script error becomes a console
	 * message and the result null.
	 */
	public synchronized <T> T inContext(ContextAction<T> action) {
		return ContextFactory.getGlobal().call(cx -> {
			cx.setLanguageVersion(Context.VERSION_ES6);
			try {
				return action.run(cx);
			} catch (RhinoException e) {
				report(e.details(), e.lineNumber(), e.sourceName());
				return null;
			}
		});
	}

	/**
	 * A page value as Java: string to String, number to Double, boolean to Boolean, null and
	 * undefined to null, objects, arrays and functions to JsObject.
	 */
	public Object toJava(Object value) {
		if (value == null || value instanceof Undefined || value == Scriptable.NOT_FOUND) {
			return null;
		}
		if (value instanceof Wrapper) {
			return ((Wrapper) value).unwrap();
		}
		if (value instanceof CharSequence) {
			return value.toString();
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof Scriptable) {
			return new JsObject(this, (Scriptable) value);
		}
		return value;
	}

	private void log(Object[] args) {
		List<String> parts = new ArrayList<>();
		for (Object arg : args) {
			parts.add(Context.toString(arg));
		}
		String message = String.join(" ", parts);
		// Made, not thrown: it carries the position of the script that logs.
		RhinoException position = Context.reportRuntimeError(message);
		report(message, position.lineNumber(), position.sourceName());
	}

	private void report(String message, int lineNumber, String source) {
		browser.fire(new ConsoleMessageReceived(new ConsoleMessageReceived.ConsoleMessage(message, lineNumber, source)));
	}

	private static String read(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
