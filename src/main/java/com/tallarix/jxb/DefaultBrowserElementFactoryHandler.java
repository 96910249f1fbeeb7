package com.tallarix.jxb;

import com.tallarix.common.lnf.rice.util.integration.Platform;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.elementfactories.swing.DefaultElementFactory;
import com.tallarix.rice.graphnav.extendedtags.BrowserInProcess;
import com.tallarix.rice.graphnav.extendedtags.BrowserStyleElementFactory;

/**
 * Sets the default browser factory for OGML/HTML content.
 */
public class DefaultBrowserElementFactoryHandler {

    /**
     * Null until a factory is chosen; once set, it stays until unregisterDefaultBrowserFactory
     * clears it, so the choice between JxBrowser and the fallback is made only once per
     * registration.
     */
    private static IStyledElementFactory browserFactory = null;
    
    /**
     * Sets the default browser factory if none has been set yet.
     */
    public static void setDefaultBrowserFactory() {
        if (browserFactory != null) {
            return;
        }
        
        // The JxBrowser factory is used only when its engine validates; otherwise a
        // platform-specific fallback is chosen instead.
        if (JxBrowserEngineManager.getDefault().validateEngineInitialization()) {
            setJxBrowserFactory();
        } else {
            // default to the basic browser factory
            setOtherBrowserFactory();
        }
    }

    /**
     * Sets and registers the default browser factory.
     */
    public static void registerDefaultBrowserFactory() {
        setDefaultBrowserFactory();
        // Registers whatever factory is held, including one chosen by an earlier
        // setDefaultBrowserFactory call.
        DefaultElementFactory.getDefault().setElementFactory("browser", browserFactory);
    }
    
    /**
     * Removes the browser registration if a default registration was previously registered, 
     * otherwise this is a no-op.
     */
    public static void unregisterDefaultBrowserFactory() {
        if (browserFactory == null) {
            return;
        }
        // Unsets the same instance that was registered, then clears the field so the next
        // registration picks a factory afresh.
        DefaultElementFactory.getDefault().unsetElementFactory("browser", browserFactory);
        browserFactory = null;
    }
    
    private static void setJxBrowserFactory() {
        browserFactory = new JxBrowserElementFactory();
    }

    private static void setOtherBrowserFactory() {
        if (Platform.isWin32()) {
            browserFactory = new BrowserInProcess();
        } else {
            browserFactory = new BrowserStyleElementFactory();
        }
    }
    
    public static IStyledElementFactory getBrowserFactory() {
        return browserFactory;
    }
}
