/*
 * Builds Swing browser components, backed by a shared Chromium engine, for styled markup elements.
 * getStyledElement gets the engine from the default engine manager and falls back to the
 * provider's error panel when the engine is missing or closed. Otherwise it opens a new browser,
 * wraps it in a dispose panel from createBrowserDisposePanel, and wires it up through
 * initBrowserPanel. That step attaches the browser view, loads the URL and installs a right-click
 * menu through setContextMenu. The factory reports itself disabled whenever the engine manager
 * says the browser is not enabled.
 */
package com.tallarix.jxb;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.rice.graphnav.extendedtags.SWTDisposePanel;
import com.tallarix.rice.graphnav.extendedtags.browsers.AbstractBrowserDisposePanel;
import com.tallarix.rice.graphnav.extendedtags.browsers.AbstractSWTStyleBrowserElementFactory;
import com.tallarix.rice.graphnav.extendedtags.browsers.BrowserElementFactoryProvider;
import com.tallarix.rice.graphnav.extendedtags.browsers.IBrowserPreferencesSubpage;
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

public class JxBrowserElementFactory extends AbstractSWTStyleBrowserElementFactory
{
    @Override
    public Component[] getStyledElement(Element elementData, IStyledElementContext<Component> context) throws OGLMLException
    {
        Engine jxEngine = JxBrowserEngineManager.getDefault().getJxEngine();
        // A null or closed engine returns the CHROMIUM error panel instead of creating a browser.
        if ((jxEngine == null) || jxEngine.isClosed()) return BrowserElementFactoryProvider.getInstance().getErrorPanel(BrowserElementFactoryProvider.BrowserType.CHROMIUM);
        Browser browser = jxEngine.newBrowser();
        // The DOM returns an empty string for a missing url attribute, so getFixedURL gets a
        // non-null value.
        String browserUrl = getFixedURL(elementData.getAttribute("url"), context);
        
        AbstractBrowserDisposePanel browserPanel = createBrowserDisposePanel(context);
        initBrowserPanel(browserPanel, browser, browserUrl);
        return new Component[] { browserPanel };
    }

    @SuppressWarnings("nls")
    private void initBrowserPanel(AbstractBrowserDisposePanel browserPanel, Browser browser, String browserUrl)
    {
        // If this guard returns, getStyledElement still returns the panel, but the panel has no
        // view.
        if ((browser == null) || browser.isClosed() || (browserPanel == null) || browserPanel.isClosed()) return;
        
        browserPanel.setVisible(true);
        browserPanel.setLayout(new BorderLayout());
        // The browser and its view are stored as client properties under the keys defined by
        // JxBrowserDisposePanel. This ties both objects to the panel that is handed back.
        browserPanel.putClientProperty(JxBrowserDisposePanel.BROWSER_CLIENT_PROPERTY, browser);
        BrowserView componentView = BrowserView.newInstance(browser);
        browserPanel.add(componentView);
        browserPanel.putClientProperty(JxBrowserDisposePanel.COMPONENT_CLIENT_PROPERTY, componentView);
        // A null, empty or whitespace-only URL, such as "  ", loads nothing.
        if ((browserUrl != null) && (browserUrl.trim().length() > 0)) browserPanel.setUrl(browserUrl);
        setContextMenu(browser, componentView);
    }


    //  CONTEXT MENU
    
    @SuppressWarnings("nls")
    private void setContextMenu(Browser browser, BrowserView componentView)
    {
        
        if ((browser == null) || (componentView == null)) return;
        // The browser calls this callback each time a context menu is requested, and a new popup
        // is built on every call. The callback action must be closed to tell the browser that the
        // menu is finished.
        browser.set(ShowContextMenuCallback.class, (contextMenuParams, menuCallbackAction) ->
        {
            JPopupMenu contextMenu = new JPopupMenu();
            
            contextMenu.addPopupMenuListener(new PopupMenuListener()
            {
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) 
                {
                }
        
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) 
                {
                    closePopupMenu();
                }
        
                public void popupMenuCanceled(PopupMenuEvent e) 
                {
                    closePopupMenu();
                }
        
                // Hiding and cancelling can both fire for one dismissal. The isClosed check
                // therefore limits the action to a single close, run later on the Swing event
                // thread.
                private void closePopupMenu() 
                {
                    SwingUtilities.invokeLater(() ->
                    {
                        if ((menuCallbackAction != null) && !menuCallbackAction.isClosed()) menuCallbackAction.close();
                    });
                }
            });
            
            JMenuItem goBackMenuItem = new JMenuItem("Back");
            goBackMenuItem.addActionListener(menuActionEvent -> browser.navigation().goBack());
            
            JMenuItem goForwardMenuItem = new JMenuItem("Forward");
            goForwardMenuItem.addActionListener(menuActionEvent -> browser.navigation().goForward());
            
            JMenuItem refreshMenuItem = new JMenuItem("Refresh");
            refreshMenuItem.addActionListener(menuActionEvent -> browser.navigation().reload());
            
            JMenuItem inspectMenuItem = new JMenuItem("Inspect");
            inspectMenuItem.addActionListener(menuActionEvent -> browser.devTools().show());
            
            contextMenu.addSeparator();
            contextMenu.add(goBackMenuItem);
            contextMenu.add(goForwardMenuItem);
            contextMenu.add(refreshMenuItem);
            contextMenu.addSeparator();
            contextMenu.add(inspectMenuItem);
            // The menu width is fixed at 200 pixels, while the height keeps the value computed
            // from its items.
            contextMenu.setPreferredSize(new Dimension(200, contextMenu.getPreferredSize().height));
            Point location = contextMenuParams.location();
            // The location comes from the browser's menu parameters, relative to the view. Showing
            // the menu is posted to the Swing event thread, where Swing components are meant to be
            // handled.
            SwingUtilities.invokeLater(() -> contextMenu.show(componentView, location.x(), location.y()));
        });
    }
    
    /**
     * Left empty because all browser content here is Swing-based.
     */
    @Override
    protected void createSWTComponents(SWTDisposePanel swingParent, Composite parent, Element elementData, IStyledElementContext<Component> context) throws OGLMLException
    {
        // No SWT specific controls here
    }
    
    @Override
    public AbstractBrowserDisposePanel createBrowserDisposePanel(IStyledElementContext<Component> context)
    {
        // Each call makes a new panel that carries the background image from the superclass.
        return new JxBrowserDisposePanel(context, getBackgroundImage());
    }
    
    @Override
    public boolean isFactoryDisabled()
    { 
        // This inverts the manager's enabled flag, so the factory is disabled exactly when the
        // browser is not enabled.
        return (!JxBrowserEngineManager.getDefault().getJxBrowserEnabled());
    }
    
    @Override
    public IBrowserPreferencesSubpage getPreferenceSubpage()
    {
        return new JxBrowserPreferencesSubpage();
    }
}
