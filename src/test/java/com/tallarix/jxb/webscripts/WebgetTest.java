/*
 * Runs the webget widget and the ScriptHelper and SharedMember it is built on. Every test gets a
 * fresh engine and a new browser. API holds script functions that the page reaches through
 * oglml.call. PAGE defines the webget object whose getConfigOptions, setConfigValues and dbLoad
 * the widget calls while loading. The tests check how arguments cross between the page, Java and
 * the API script. They also check where the HTML comes from, and that no oglml object is added
 * when the page has no webget.
 */
package com.tallarix.jxb.webscripts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.oglml.context.StyledElementContext;
import com.tallarix.jxb.TestHost;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.Component;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Job 12, the webget widget, and the rules of ScriptHelper and SharedMember it rests on.
 */
class WebgetTest {
	/**
	 * Each function covers one case. echo shows the argument count after '#', field reads a string
	 * property, and notAFunction is a value that cannot be called.
	 */
	private static final String API = "<api><![CDATA["
			+ "var apiLoaded = false;\n"
			+ "function onLoad() { apiLoaded = true; }\n"
			+ "function wasLoaded() { return apiLoaded; }\n"
			+ "function twice(x) { return x * 2; }\n"
			+ "function echo() { return Array.prototype.join.call(arguments, '|') + '#' + arguments.length; }\n"
			+ "function field(o) { return o.s; }\n"
			+ "var notAFunction = 1;\n"
			+ "]]></api>";
	/**
	 * With cdata='true', the CDATA text is loaded as the page's HTML. The level parameter defaults
	 * to 3.
	 */
	private static final String PAGE = "<html cdata='true'><![CDATA[<html><body><script>\n"
			+ "var webget = { loaded: false, config: null,\n"
			+ "  getConfigOptions: function() { return { oglml: '<config/>',"
			+ "    params: { level: { oid: 'level', type: 'int', value: 3 } } }; },\n"
			+ "  setConfigValues: function(values) { webget.config = values; },\n"
			+ "  dbLoad: function() { webget.loaded = true; } };\n"
			+ "function pageFn(a) { return a.n + 1; }\n"
			+ "</script></body></html>]]></html>";
	private final StyledElementContext<Component> context = TestHost.context(true);
	private Browser browser;

	@BeforeEach
	void newBrowser() throws Exception {
		TestHost.display();
		browser = TestHost.handEngineToManager().newBrowser();
	}

	private Object page(String script) {
		return browser.mainFrame().orElseThrow().executeJavaScript(script);
	}

	@Test
	void webgetJoinsThePageAndTheApiScript() throws Exception {
		// The stored value 7 replaces the parameter's default of 3, so setConfigValues passes
		// level 7 to the page.
		context.getStoredValues().put("level", 7);
		Scriptable testScope = ContextFactory.getGlobal().call(cx -> cx.initStandardObjects());
		// The Rhino function assigns onLoadRan without var, so the flag lands in testScope, where
		// the wait below looks for it.
		Function onLoad = ContextFactory.getGlobal().call(
				cx -> cx.compileFunction(testScope, "function(helper) { onLoadRan = true; }", "test", 1, null));
		// A one-element array lets the lambda running on the Swing thread hand the widget back to
		// this thread.
		ScriptWidgetSwing[] widget = new ScriptWidgetSwing[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				widget[0] = new ScriptWidgetSwing(TestHost.element("<webget>" + API + PAGE + "</webget>"), context,
						browser, BrowserView.newInstance(browser));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			widget[0].addOnLoad(onLoad);
		});
		TestHost.runEventsUntil(() -> widget[0].isLoaded() && testScope.has("onLoadRan", testScope));

		// Script numbers come back as Double, so 21 doubled is 42.0.
		assertEquals(42.0, page("oglml.call('twice', 21)"));
		// An array argument is spread into separate arguments, giving "1|2" and a count of 2.
		assertEquals("1|2#2", page("oglml.call('echo', [1, 2])"));
		assertEquals("a\"b", page("oglml.call('field', {s: 'a\"b'})"));
		// A Java map becomes the page object a, so a.n + 1 gives 4 + 1 = 5.0.
		assertEquals(5.0, widget[0].call("pageFn", Map.of("n", 4)));
		assertEquals("level", widget[0].getConfigParams()[0].getOid());
		assertEquals("config", widget[0].getConfigOglml().getTagName());
		assertEquals(7.0, page("webget.config.level"));
		assertEquals(true, page("webget.loaded"));
		assertEquals(true, page("oglml.call('wasLoaded', null)"));

		widget[0].close();
		assertTrue(browser.isClosed());
		// Once the widget is closed, its browser is closed and calls return null.
		assertNull(widget[0].call("pageFn", Map.of("n", 4)));
	}

	@Test
	void elementContentComesFromCdataRawTextParsedChildrenOrNothing() throws Exception {
		// The four sources are CDATA taken as raw text, escaped text parsed as markup, child
		// elements, and empty content, which gives "<html/>".
		assertEquals("<html><p>a</p></html>", loadedContent("<html cdata='true'><![CDATA[<p>a</p>]]></html>"));
		assertEquals("<html><p>b</p></html>", loadedContent("<html>&lt;p&gt;b&lt;/p&gt;</html>"));
		assertEquals("<html><body>c</body></html>", loadedContent("<html><body>c</body></html>"));
		assertEquals("<html/>", loadedContent(""));
	}

	private String loadedContent(String html) throws Exception {
		new ScriptHelper(TestHost.element("<webget>" + html + "</webget>"), context, browser).createScene();
		return browser.mainFrame().orElseThrow().html();
	}

	@Test
	void pageWithoutWebgetGetsNoOglmlAndOfflineDeviceLoadsNothing() throws Exception {
		Browser offline = TestHost.handEngineToManager().newBrowser();
		// On an offline device createScene loads nothing, so the browser has no main frame.
		new ScriptHelper(TestHost.element("<webget>" + API + "</webget>"), TestHost.context(false), offline).createScene();
		assertTrue(offline.mainFrame().isEmpty());

		ScriptHelper helper = new ScriptHelper(TestHost.element("<webget>" + API
				+ "<html cdata='true'><![CDATA[<html><script>var plain = 1;</script></html>]]></html></webget>"), context, browser);
		helper.createScene();
		// An always-true condition drains pending Swing and SWT events once.
		TestHost.runEventsUntil(() -> true);
		assertEquals("undefined", page("typeof oglml"));
		assertEquals(false, helper.isLoaded());
	}

	@Test
	void sharedMemberShapesTheArgumentsOfApiCalls() throws Exception {
		ScriptHelper helper = new ScriptHelper(TestHost.element("<webget/>"), context, browser);
		SharedMember api = new SharedMember(helper, new ScriptScope(context, TestHost.element(API)));
		// An Object[] is spread into arguments. A string, even one that looks like an array, stays
		// a single argument, so "[1,2]" gives "1,2#1". null passes no arguments ("#0"). A name
		// that is not a function returns null.
		assertEquals("1|2#2", api.call("echo", new Object[] { 1, 2 }));
		assertEquals("1,2#1", api.call("echo", "[1,2]"));
		assertEquals("x#1", api.call("echo", "x"));
		assertEquals("#0", api.call("echo", null));
		assertNull(api.call("notAFunction", "x"));
	}
}
