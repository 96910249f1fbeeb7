package com.tallarix.jxb;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.rice.graphnav.extendedtags.SWTDisposePanel;
import com.tallarix.rice.graphnav.extendedtags.browsers.AbstractBrowserDisposePanel;
import com.tallarix.rice.graphnav.extendedtags.browsers.BrowserElementFactoryProvider;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.ShowContextMenuCallback;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.view.swt.BrowserView;

import java.awt.Component;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.w3c.dom.Element;

/**
 * Renders an element as a JxBrowser view hosted in SWT. If the shared engine is missing or closed,
 * it returns the Chromium error panel instead of a browser.
 */
public class JxBrowserSWTElementFactory extends AbstractJxBrowserElementFactory {

	/**
	 * Overridden to make sure the engine is still active, if the engine is closed create a default
	 * browser error panel instead.
	 * 
	 */
	@Override
	public Component[] getStyledElement(Element element,IStyledElementContext<Component> context) throws OGLMLException {
		// The engine is read again on every call because it can be closed at any time. A closed
		// engine cannot create browsers.
		Engine jxEngine = JxBrowserEngineManager.getDefault().getJxEngine();
		if(jxEngine != null && !jxEngine.isClosed()) {
			return super.getStyledElement(element, context);
		} else {
			// return the error panel
			return BrowserElementFactoryProvider.getInstance().getErrorPanel(BrowserElementFactoryProvider.BrowserType.CHROMIUM);
		}
	}

	/**
	 * Overriden to add the browser to the swing component
	 */
	protected void createSWTComponents(SWTDisposePanel swingParent,Composite parent, Element element,IStyledElementContext<Component> context) throws OGLMLException {
		Engine jxEngine = JxBrowserEngineManager.getDefault().getJxEngine();
		if(jxEngine != null && !jxEngine.isClosed()) {
			// create browser for the panel and link it up
			Browser browser = jxEngine.newBrowser();
			// The URL is worked out before the panel check, so it is computed even when no panel
			// ends up taking the browser.
			String browserURL = getFixedURL(element.getAttribute("url"), context);
			
			// Only an AbstractBrowserDisposePanel can hold the browser. For any other parent the
			// new browser is left unattached.
			if(!(swingParent instanceof AbstractBrowserDisposePanel)) {
				
			} else {
				AbstractBrowserDisposePanel browserDisposePanel = (AbstractBrowserDisposePanel)swingParent;
				// The browser is stored under the "Browser" client property before the view
				// exists, so it can be found from the panel even if initBrowserPanel skips setup.
				browserDisposePanel.putClientProperty(JxBrowserDisposePanel.BROWSER_CLIENT_PROPERTY, browser);
				
				// add the browser to the panel
				initBrowserPanel(browserDisposePanel, parent, browser, browserURL);
			}		
		}
	}

	/***
	 * Initialize the browser
	 */
	private void initBrowserPanel(AbstractBrowserDisposePanel panel, Composite parent, Browser browser, String browserURL) {
		// Nothing is built if either the browser or the panel has already been closed. This avoids
		// creating a view on a dead object.
		if(browser != null && !browser.isClosed() && panel != null && !panel.isClosed()) {
			// create the native browser view			
			BrowserView view = BrowserView.newInstance(parent, browser);
			panel.setComponent(view);
			
			// setup the URL of the browser
			if(browserURL != null && browserURL.trim().length() > 0)
				panel.setUrl(browserURL);
			
			// Set the context menu callback
			setContextMenu(browser, view);
		}
	}
	
	/**
	 * Sets a callback that shows an SWT context menu on the browser view when the browser requests one.
	 */
	private void setContextMenu(Browser browser, BrowserView browserView) {
		if(browser != null && !browser.isClosed() && browserView != null) {
			// The callback is run by the browser off the SWT thread, so all widget work is handed
			// to the display thread with asyncExec.
			browser.set(ShowContextMenuCallback.class, (params, menuCallbackAction) -> {
				Display.getDefault().asyncExec(() -> {
					MenuManager menuManager = new MenuManager();
					Menu contextMenu = menuManager.createContextMenu(browserView);
					// The browser waits for its menu action to be closed. Hiding the menu in any
					// way (item chosen or dismissed) closes that action.
					contextMenu.addMenuListener(createMenuAdapter(menuCallbackAction));
					// The items are rebuilt on each show, so the Back/Forward/Refresh/Inspect list
					// never collects duplicates across repeated openings.
					menuManager.setRemoveAllWhenShown(true);
					menuManager.addMenuListener(createMenuListener(browser));
					// A fresh menu is built on every request and set on the view; the previous
					// menu is disposed.
					Menu previousMenu = browserView.getMenu();
					browserView.setMenu(contextMenu);
					if (previousMenu != null) {
						previousMenu.dispose();
					}
					contextMenu.setVisible(true);
				});
			});
		}
	}
	
	/**
	 * The adapter ties the SWT menu's hidden event to closing the browser's pending context-menu
	 * request.
	 */
	private MenuAdapter createMenuAdapter(ShowContextMenuCallback.Action menuCallbackAction) {
		return new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				super.menuShown(e);
			}
			
			@Override
			public void menuHidden(MenuEvent e) {
				super.menuHidden(e);
				menuCallbackAction.close();
			}
		};
	}
	
	/**
	 * Create a menu that contains the following items - Back, Forward, Refresh and Inspect
	 */
	private IMenuListener createMenuListener(Browser browser) {
		// Runs every time the menu is about to show. Together with setRemoveAllWhenShown this
		// gives one copy of each item per opening.
		return new IMenuListener() {			
			@Override
			public void menuAboutToShow(IMenuManager manager) {
			    Action goBackMenuAction = new Action("Back") {
					@Override
					public void run() {
						browser.navigation().goBack();
					}
			    };
			    
			    Action goForwardMenuAction = new Action("Forward") {
					@Override
					public void run() {
						browser.navigation().goForward();
					}
			    };
			    
			    Action refreshMenuAction = new Action("Refresh") {
					@Override
					public void run() {
						browser.navigation().reload();
					}
			    };
			    
			    Separator separator = new Separator();
			    
			    Action inspectMenuAction = new Action("Inspect") {
					@Override
					public void run() {
						browser.devTools().show();
					}
			    };
			    
			    manager.add(goBackMenuAction);
				manager.add(goForwardMenuAction);
				manager.add(refreshMenuAction);
				manager.add(separator);
				manager.add(inspectMenuAction);
			}
		};
	}
}
