/*
 * Builds browser panels from a `<browser url='page.html'/>` element through the Swing, SWT and
 * generic factories, and checks what each panel loads and shows. It also covers the context menu,
 * closing a panel, and the edit-mode popup listener. The display is set up once for the class.
 * Each test then hands the engine manager a fresh engine before parsing its element, so a test
 * that clears the engine does not affect the next one. Panels carry their view and browser as the
 * client properties "Component" and "Browser".
 */
package com.tallarix.jxb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.oglml.context.StyledElementContext;
import com.tallarix.rice.graphnav.extendedtags.browsers.AbstractBrowserDisposePanel;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.ShowContextMenuCallback;
import com.teamdev.jxbrowser.ui.Point;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.Component;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Jobs 4 to 7, 9 and 13: browser elements as the host's panels make and use them.
 */
class BrowserElementTest {
	/**
	 * The base URL is page.html, so the element's relative url='page.html' resolves to that same
	 * resource.
	 */
	private static final StyledElementContext<Component> context = TestHost.context(true);
	/**
	 * This is the expected HTML that every loaded frame is compared against, read as UTF-8.
	 */
	private static String page;
	private Element element;

	@BeforeAll
	static void readPage() throws Exception {
		// The display has to exist before any factory runs, so JavaFX and SWT are in place first.
		TestHost.display();
		page = new String(TestHost.class.getResourceAsStream("page.html").readAllBytes(), StandardCharsets.UTF_8);
	}

	@BeforeEach
	void handEngine() throws Exception {
		TestHost.handEngineToManager();
		element = TestHost.element("<browser url='page.html'/>");
	}

	/**
	 * The view is set on the panel only after events have run, so the helper waits up to ten
	 * seconds for the "Component" property.
	 */
	private static AbstractBrowserDisposePanel swingPanel(Element element) throws Exception {
		Component[] components = new JxBrowserSwingElementFactory().getStyledElement(element, context);
		AbstractBrowserDisposePanel panel = assertInstanceOf(JxBrowserDisposePanel.class, components[0]);
		TestHost.runEventsUntil(() -> panel.getClientProperty("Component") != null);
		return panel;
	}

	private static Browser browser(AbstractBrowserDisposePanel panel) {
		return (Browser) panel.getClientProperty("Browser");
	}

	@Test
	void swingElementShowsThePageAndTheErrorPanelWithoutEngine() throws Exception {
		AbstractBrowserDisposePanel panel = swingPanel(element);
		assertInstanceOf(BrowserView.class, panel.getClientProperty("Component"));
		assertEquals(page, browser(panel).mainFrame().orElseThrow().html());

		// With no engine, the Swing factory returns a component that is not a dispose panel.
		TestHost.setManagerField("jxEngine", null);
		Component[] components = new JxBrowserSwingElementFactory().getStyledElement(element, context);
		assertFalse(components[0] instanceof AbstractBrowserDisposePanel);
	}

	@Test
	void contextMenuGoesBackAndClosesItsActionWhenHidden() throws Exception {
		AbstractBrowserDisposePanel panel = swingPanel(element);
		Browser browser = browser(panel);
		// The panel is shown in a visible frame so the browser has a displayed view to open its
		// context menu on.
		JFrame window = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			window.add(panel);
			window.setSize(300, 200);
			window.setVisible(true);
		});
		// Loading a second page gives the Back item a history entry to return to.
		browser.navigation().loadHtml("<html>second</html>");

		ShowContextMenuCallback.Action action = browser.showContextMenu(new Point(10, 10));
		// The popup opens asynchronously and counts as shown once the Swing menu selection path is
		// non-empty.
		TestHost.runEventsUntil(() -> MenuSelectionManager.defaultManager().getSelectedPath().length > 0);
		JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
		List<String> items = new ArrayList<>();
		for (MenuElement item : menu.getSubElements()) {
			items.add(((JMenuItem) item).getText());
		}
		assertEquals(List.of("Back", "Forward", "Refresh", "Inspect"), items);

		// Clicking the first item, Back, brings the frame back to page.html.
		SwingUtilities.invokeAndWait(() -> ((JMenuItem) menu.getSubElements()[0]).doClick());
		assertEquals(page, browser.mainFrame().orElseThrow().html());
		// The native menu action stays open while the menu is visible and closes only after the
		// menu is hidden and events have run.
		assertFalse(action.isClosed());
		SwingUtilities.invokeAndWait(() -> menu.setVisible(false));
		TestHost.runEventsUntil(action::isClosed);
		SwingUtilities.invokeAndWait(window::dispose);
	}

	@Test
	void swtElementPutsAnSwtViewWithThePageInThePanel() throws Exception {
		Component[] components = new JxBrowserSWTElementFactory().getStyledElement(element, context);
		AbstractBrowserDisposePanel panel = assertInstanceOf(JxBrowserDisposePanel.class, components[0]);
		assertInstanceOf(com.teamdev.jxbrowser.view.swt.BrowserView.class, panel.getSWTComponent());
		assertEquals(page, browser(panel).mainFrame().orElseThrow().html());
	}

	@Test
	void disposePanelClosesTheBrowserAndHidesTheView() throws Exception {
		AbstractBrowserDisposePanel panel = swingPanel(element);
		Browser browser = browser(panel);
		Component view = (Component) panel.getClientProperty("Component");

		// Hiding the panel also hides the view inside it.
		panel.setVisible(false);
		assertFalse(view.isVisible());

		// close finishes asynchronously. Once it is done the browser is closed, and a later setUrl
		// leaves the frame's HTML unchanged.
		panel.close();
		TestHost.runEventsUntil(panel::isClosed);
		assertTrue(browser.isClosed());
		panel.setUrl("about:blank");
		assertEquals(page, browser.mainFrame().orElseThrow().html());
	}

	@Test
	void genericElementLoadsThePageInAPanelWithItsView() throws Exception {
		Component[] components = new JxBrowserElementFactory().getStyledElement(element, context);
		AbstractBrowserDisposePanel panel = assertInstanceOf(JxBrowserDisposePanel.class, components[0]);
		assertInstanceOf(BrowserView.class, panel.getClientProperty("Component"));
		assertEquals(page, browser(panel).mainFrame().orElseThrow().html());
	}

	@Test
	void editModeListenerClosesTheNativeMenuAction() throws Exception {
		ShowContextMenuCallback.Action action = new ShowContextMenuCallback.Action();
		// close on the listener closes the action it was given once pending events have run.
		new JxBrowserPopupMenuListener(context, new JPopupMenu(), action).close();
		TestHost.runEventsUntil(action::isClosed);
	}
}
