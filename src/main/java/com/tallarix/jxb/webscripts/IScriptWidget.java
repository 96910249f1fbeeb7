package com.tallarix.jxb.webscripts;

import com.tallarix.common.oglml.utils.IUrlAcceptor;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.style.elementfactories.WidgetParamHelper;

import java.util.concurrent.ExecutionException;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Element;

/**
 * Widget that hosts a scene in an embedded browser and lets OG-ML script call into it;
 * implementations must release the browser and scene resources in close().
 */
@SuppressWarnings("deprecation")
public interface IScriptWidget extends IUrlAcceptor, IMustBeClosed  {
	/**
	 * Adds a callback to call the moment this scene is loaded. If the scene is already loaded, the
	 * callback is invoked as soon as this method is called.
	 * 
	 * @param callback
	 *            callback to be invoked. We suppose that this Function will have the correct this
	 *            object defined
	 */
	public void addOnLoad(Function callback);
	
	/**
	 * Adds a callback to call the moment this scene is loaded. If the scene is already loaded, the
	 * callback is invoked as soon as this method is called.
	 * 
	 * @param thisObj
	 *            the value that will be passed to the callback as "this" object
	 * @param callback
	 *            callback to be invoked
	 */
	public void addOnLoad(Scriptable thisObj, Function callback);
	
	/**
	 * Calls a scene method and returns immediately. The method will be invoked in a separate thread.
	 * 
	 * @param method
	 *            the name of the method
	 * @param argsObj
	 *            a numeric array of all arguments for the method
	 */
	public void callNoWait(String method, final Object argsObj);
	
    /**
     * Runs function in background thread and waits for it to complete. Used internally.
     * 
     * @param r the runnable to run
     * @throws InterruptedException if the thread is interrupted.
     * @throws ExecutionException if an Execution exception is thrown due to command issues.
     */
    public void runAndWait(Runnable r) throws InterruptedException, ExecutionException;
	
	
	/**
	 * Calls a scene method and calls the given callback with the result after the callback has
	 * been complete execution. The method will be invoked in a separate thread.
	 * 
	 * @param method
	 *            the name of the method
	 * @param argsObj
	 *            a numeric array of all arguments for the method
	 * @param callback
	 *            the callback object must contain the "call(result)" method, otherwise calling the
	 *            method does nothing
	 * @return - The result of the method. Note: May return null if the given callback definite.
	 */
	public Object callWithCallback(String method, final Object argsObj, final Function callback);
	
	
	/**
     * Calls a scene method and calls the given callback with the result after the callback has
     * been complete execution. The method will be invoked in a separate thread.
     * 
     * @param method
     *            the name of the method
     * @param argsObj
     *            a numeric array of all arguments for the method
     * @param callback
     *            the callback object must contain the "call(result)" method, otherwise calling the
     *            method does nothing
     * @param wait
     *            blocks calling thread if defined until method completion 
     * @return - The result of the method. Note: May return null if the given callback definite.
     */
    public Object callWithCallback(String method, final Object argsObj, final Function callback, boolean wait);
	
	/**
	 * Check the scene is loaded in. 
	 * @return true if scene is loaded.
	 */
    public boolean isLoaded();
    
    
    /**
	 * Calls a scene method.
	 * 
	 * @param method
	 *            the name of the method
	 * @param args
	 *            a numeric array of all arguments for the method
	 * @return - result of call
	 */
    public Object call(String method, Object args);
    
    /**
     * Sets the content of the scene.
     * @param inputUri the content to set
     */
    public void setContent(String inputUri);
    
    
    /**
     * Returns the Config OG-ML of this script widget.
     * 
     * @return - config Element
     */
    public Element getConfigOglml();
    
    /**
     * Returns the config params for this script widget.
     * 
     * @return -config params for this script widget
     */
    public Param<?>[] getConfigParams();

	/**
	 * Helper for the widget's params; callers go through this rather than reading params directly.
	 */
	public WidgetParamHelper getParamHelper();

	/**
	 * Context the widget was built in; implementations may narrow the return type, as the Swing
	 * widget does.
	 */
	public ISimpleContext getContext();
}
