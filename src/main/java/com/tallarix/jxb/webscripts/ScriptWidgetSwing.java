package com.tallarix.jxb.webscripts;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.style.elementfactories.WidgetParamHelper;
import com.teamdev.jxbrowser.browser.Browser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.concurrent.ExecutionException;

import javax.swing.JPanel;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Element;

/**
 * Swing panel that shows the browser view and hands every widget call to a ScriptHelper.
 */
public class ScriptWidgetSwing extends JPanel implements IScriptWidget {
	
	/**
	 * Default serial UID. 
	 */
	private static final long serialVersionUID = 582080606695619804L;

	/**
	 * Transient because the helper owns the live browser and scene, which cannot be serialized
	 * with the panel.
	 */
	private transient ScriptHelper scriptHelper;
	
	/**
	 * Main constructor.
	 * 
	 * @param element - OG-ML element of the widget.
	 * @param context - context.
	 * @param internalbrowser - browser.
	 * @param xBrowserView - Browser View.
	 * @throws OGLMLException if the script helper cannot be created.
	 */
	public ScriptWidgetSwing(Element element, IStyledElementContext<Component> context, Browser internalbrowser, JPanel xBrowserView) throws OGLMLException {
	    // BorderLayout with no constraint puts the browser view in CENTER, so it fills the panel.
	    setLayout(new BorderLayout());
		
		// The helper is built and its scene created before the view is added, so a failure in
		// either throws before the panel shows anything.
		scriptHelper = new ScriptHelper(element, context, internalbrowser);
		scriptHelper.createScene();
		add(xBrowserView);
    }
	
	/**
	 * Sets the URL.
	 * @param url the URL to set.
	 */
	@Override
	public void setUrl(String url) {
		scriptHelper.setUrl(url);
	
	}

	/**
	 * Components are removed before the helper is closed, so the panel no longer shows the browser
	 * view while the helper tears it down.
	 */
	@Override
	public void close() {
		removeAll();
		scriptHelper.close();
	}

	@Override
	public void addOnLoad(Function function) {
		scriptHelper.addOnLoad(function);
	}

	@Override
	public void addOnLoad(Scriptable tObj, Function function) {
		scriptHelper.addOnLoad(tObj, function);
	}

	/**
	 * Synchronous call; the helper decides which thread runs the scene method.
	 */
	@Override
	public Object call(String methodName, Object args) {
		return scriptHelper.call(methodName, args);
	}
	
	/**
	 * Returns at once; any result of the scene method is dropped.
	 */
	@Override
    public void callNoWait(String methodName, final Object args) {
	    scriptHelper.callNoWait(methodName, args);
    }

    /**
     * Runs given Runnable and waits for it to end before returning.
     * Used within ScriptHelper.
     * 
     * @param run Runnable.
     * @throws InterruptedException when interrupted.
     * @throws ExecutionException when the runnable fails.
     */
	@Override
    public void runAndWait(Runnable run) throws InterruptedException, ExecutionException {
		scriptHelper.runAndWait(run);
    }

	/**
	 * Each call form forwards unchanged, so threading and null-callback rules are those of
	 * ScriptHelper.
	 */
	@Override
	public Object callWithCallback(String methodName, Object args, Function callback) {
		return scriptHelper.callWithCallback(methodName, args, callback);
	}

	@Override
	public Object callWithCallback(String methodName, Object args, Function callback, boolean wait) {
		return scriptHelper.callWithCallback(methodName, args, callback, wait);
	}

	@Override
	public boolean isLoaded() {
		return scriptHelper.isLoaded();
	}

	@Override
	public void setContent(String html) {
		scriptHelper.setContent(html);
	}

	@Override
	public Element getConfigOglml() {
		return scriptHelper.getConfigOglml();
	}

	@Override
	public Param<?>[] getConfigParams() {
		return scriptHelper.getConfigParams();
	}

	/**
	 * The context type is narrowed to the Swing form the helper was built with.
	 */
	@Override
	public IStyledElementContext<Component> getContext() {
		return scriptHelper.getContext();
	}

	@Override
	public WidgetParamHelper getParamHelper() {
		return scriptHelper.getParamHelper();
	}
}
