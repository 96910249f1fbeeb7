/*
 * Builds a Swing panel that hosts a JxBrowser view for an element whose url attribute names the
 * page. When the engine is missing or closed, it returns the shared Chromium error panel instead.
 * getStyledElement creates the browser and panel, then initBrowserPanel fills the panel on the
 * Swing event thread and links the browser and view to it as client properties. setContextMenu
 * registers a callback so that each context-menu request from the browser shows a new Swing popup
 * with navigation and DevTools items. The browser's pending menu action is closed once that popup
 * goes away.
 */
package com.tallarix.jxb;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.rice.graphnav.extendedtags.SWTDisposePanel;
import com.tallarix.rice.graphnav.extendedtags.browsers.AbstractBrowserDisposePanel;
import com.tallarix.rice.graphnav.extendedtags.browsers.BrowserElementFactoryProvider;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.ShowContextMenuCallback;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.ui.Point;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.eclipse.swt.widgets.Composite;
import org.w3c.dom.Element;

public class JxBrowserSwingElementFactory extends AbstractJxBrowserElementFactory {

	@Override
	public Component[] getStyledElement(Element element, IStyledElementContext<Component> context) throws OGLMLException {
		Engine jxEngine = JxBrowserEngineManager.getDefault().getJxEngine();
		// Checking for both null and closed keeps a shut-down engine from being asked for a new
		// browser; either case falls through to the error panel.
		if(jxEngine != null && !jxEngine.isClosed()) {
			// create browser for the panel and link it up
			Browser browser = jxEngine.newBrowser();
			String browserURL = getFixedURL(element.getAttribute("url"), context);
				
			AbstractBrowserDisposePanel panel = createBrowserDisposePanel(context);					
			
			// add the browser to the panel
			initBrowserPanel(panel, browser, browserURL);
			
			// The panel is returned at once, but when the caller is not on the event dispatch
			// thread the view is added later, so the panel may still be empty at this point.
			return new Component[] { panel };
		} else {
			// return the error panel
			return BrowserElementFactoryProvider.getInstance().getErrorPanel(BrowserElementFactoryProvider.BrowserType.CHROMIUM);
		}
	}
	
	protected void createSWTComponents(SWTDisposePanel swingParent, Composite parent, Element element, IStyledElementContext<Component> context) throws OGLMLException {
		// not used, the browser panel is created in getStyledElement
	}
	
	/***
	 * Initialize the browser
	 */
	private void initBrowserPanel(AbstractBrowserDisposePanel panel, Browser browser, String browserURL) {
		// Nothing is built when the browser or panel is already closed, and this also covers a
		// panel that closes before a deferred call runs.
		if(browser != null && !browser.isClosed() && panel != null && !panel.isClosed()) {
			// initialize the browser in the swing event thread
			if(!SwingUtilities.isEventDispatchThread()) {
				// invoke this on the event dispatch thread
				SwingUtilities.invokeLater(() -> {
					// Re-enters this method on the event dispatch thread with the same arguments,
					// so the closed checks above run again there.
					initBrowserPanel(panel, browser, browserURL);
				});
			} else {
				panel.setLayout(new BorderLayout());
	
				BrowserView view = BrowserView.newInstance(browser);
				panel.add(view);
				// The view starts with the panel's current visibility flag rather than always
				// being shown.
				view.setVisible(panel.getComponentVisiblity());
					
				//link the browser and view to the panel
				panel.putClientProperty(JxBrowserDisposePanel.BROWSER_CLIENT_PROPERTY, browser);
				panel.putClientProperty(JxBrowserDisposePanel.COMPONENT_CLIENT_PROPERTY, view);
				
				// setup the URL of the browser
				if(browserURL != null && browserURL.trim().length() > 0)
					panel.setUrl(browserURL);
				
				// Set the context menu callback
				setContextMenu(browser, view);
				
				// Lays the panel out again because the view was added after the panel was created.
				panel.validate();
			}
		}
	}
	
	/**
	 * Sets a callback that shows a Swing popup menu on the browser view when the browser requests one.
	 */
	private void setContextMenu(Browser browser, BrowserView browserView) {
		if(browser != null && !browser.isClosed() && browserView != null) {
			// The callback runs for every menu request, so each request builds its own popup whose
			// listeners are bound to that request's action.
			browser.set(ShowContextMenuCallback.class, (params, menuCallbackAction) -> {
			    JPopupMenu contextMenu = new JPopupMenu();
			    contextMenu.addPopupMenuListener(new PopupMenuListener() {			
					@Override
					public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
						//  Do nothing here						
					}
					
					@Override
					public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
						closePopupMenu();
					}
					
					@Override
					public void popupMenuCanceled(PopupMenuEvent e) {
						closePopupMenu();
					}
					
					private void closePopupMenu() {
						SwingUtilities.invokeLater(() -> {
							// Dismissing a popup can fire both the cancel and the invisible
							// events, so the isClosed check keeps the action from being closed
							// twice.
							if (menuCallbackAction != null && !menuCallbackAction.isClosed()) {
								menuCallbackAction.close();
							}
						});
					}
			    	
			    });
			    
			    JMenuItem goBackMenuItem = new JMenuItem("Back");
			    goBackMenuItem.addActionListener(menuActionEvent -> {
			    	browser.navigation().goBack();
			    });
			    
			    JMenuItem goForwardMenuItem = new JMenuItem("Forward");
			    goForwardMenuItem.addActionListener(menuActionEvent -> {
			    	browser.navigation().goForward();
			    });
			    
			    JMenuItem refreshMenuItem = new JMenuItem("Refresh");
			    refreshMenuItem.addActionListener(menuActionEvent -> {
			    	browser.navigation().reload();
			    });
			    
			    JMenuItem inspectMenuItem = new JMenuItem("Inspect");
			    inspectMenuItem.addActionListener(menuActionEvent -> {
			    	browser.devTools().show();
			    });
			    
			    contextMenu.addSeparator();
			    contextMenu.add(goBackMenuItem);
			    contextMenu.add(goForwardMenuItem);			   
			    contextMenu.add(refreshMenuItem);			    
			    contextMenu.addSeparator();
			    contextMenu.add(inspectMenuItem);
			    		    
			    // Fixes the width at 200 pixels while keeping the height Swing computed for the
			    // items and separators added above.
			    contextMenu.setPreferredSize(new Dimension(200, contextMenu.getPreferredSize().height));
			    
			    Point location = params.location();
			    
			    // Showing is posted to the event thread, where Swing components must be shown; the
			    // location from the request is used as a point within browserView.
			    SwingUtilities.invokeLater(() -> {
			        contextMenu.show(browserView, location.x(), location.y());
			    });
			});
		}
	}	
}
