package com.tallarix.jxb.webscripts;

import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.device.debug.IDebugInfo;
import com.teamdev.jxbrowser.js.JsObject;

import javafx.application.Platform;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which encapsulates the helper members shared between the Java and JavaScript sub-system.
 *
 */

public class SharedMember {

	private static final Logger LOGGER = LoggerFactory.getLogger(SharedMember.class);

	/**
	 * Both references are set once in the constructor; every call is checked against the helper's
	 * closed state first.
	 */
	private ScriptHelper scriptHelper;
	private ScriptScope  scope;

	/**
	 * Creates the shared member for the given script helper and scope.
	 * 
	 * @param scriptHelper - script helper to be installed into the Scope
	 * @param scope - scope of JavaScript
	 */
	public SharedMember(ScriptHelper scriptHelper, ScriptScope scope) {
		this.scriptHelper = scriptHelper;
		this.scope = scope;
	}

	/**
	 * Allows scapi to have "debugging" functionality. Same as debug.
	 * @param str - takes an object to determine the string.
	 */
	public void dbDebug(Object str) {
		debug(str);
	}

	/**
	 * Logs the given value and reports it to the debug info, if there is one.
	 * @param str - takes an object to determine the string.
	 */
	public void debug(Object str) {
		// The value is always logged; a non-null value is also sent to the debug info when one
		// exists, and null never is.
		LOGGER.debug(String.valueOf(str));

		IDebugInfo debug = DebugInfoFactory.getDebugInfo();

		if (debug != null) {
			if (str != null) {
				debug.reportMessage(str.toString());
			} else {
				LOGGER.debug(String.valueOf(str));
			}
		} else {
			LOGGER.debug(String.valueOf(str));
		}
	}

	/**
	 * Installs ScriptAPI to access all static methods and constants.
	 */
	public void installWebgetAPI() {
		// Skipped once the helper is closed, so a late call from the page cannot reinstall the API
		// into a torn-down widget.
		if (scriptHelper.isClosed())
			return;

		scriptHelper.installWebgetAPI();
	}

	/**
	 * Returns the ScriptScope object which is required by ScriptAPI to access Functions of
	 * WebgetAPI.
	 * 
	 * @return ScriptScope
	 */
	public ScriptScope getScope() {
		return scope;
	}

	/**
	 * Calls a scene method. See also <b>call(String, Object, Function callback)</b>
	 * 
	 * @param method the name of the method
	 * @param argsObj a number of all arguments for the method
	 * @return - Result of the method
	 */
	public Object call(String method, Object argsObj) {
		// With no callback the wait flag does not affect the result, which is returned directly.
		return callWithCallback(method, argsObj, null, true);
	}
    
    /**
     * Calls a scene method and ignores its result.
     * 
     * @param method
     *            the name of the method
     * @param argsObj
     *            a numeric array of all arguments for the method
     */
    public void callNoWait(String method, final Object argsObj) {
        this.callWithCallback(method, argsObj, null, false);
    }
    
	/**
	 * Calls a scene method and calls the given callback with the result after the method has
	 * completed. The callback is run on the JavaFX application thread.
	 * 
	 * @param method the name of the method
	 * @param argsObj a numeric array of all arguments for the method
	 * @param callback the callback object must contain the "call(result)" method, otherwise
	 *            calling the method does nothing
	 * @return - Result of the method, or null if a callback is given
	 */
	public Object callWithCallback(String method, Object argsObj, JsObject callback) {
		return callWithCallback(method, argsObj, callback, false);
	}

	/**
	 * Calls a scene method and calls the given callback with the result after the method has
	 * completed. The callback is run on the JavaFX application thread.
	 * 
	 * @param method the name of the method
	 * @param argsObj a numeric array of all arguments for the method
	 * @param callback the callback object must contain the "call(result)" method, otherwise
	 *            calling the method does nothing
	 * @param wait not used
	 * @return - Result of the method, or null if a callback is given
	 */
	public Object callWithCallback(String method, Object argsObj, JsObject callback, boolean wait) {
		// After close nothing runs and null is returned, the same value a missing function gives.
		if (scriptHelper.isClosed())
			return null;

		// Runs inside a Rhino context for this thread; ContextFactory enters and exits it around
		// run.
		return ContextFactory.getGlobal().call(new ContextAction() {
			@SuppressWarnings("deprecation")
			@Override
			public Object run(Context cx) {
				Object[] realArgs = null;
				// Arguments from the browser are first turned into Rhino values; only an Object[]
				// is taken as a full argument list.
				Object myArgs = scriptHelper.unwrapFromJFX(cx, argsObj);
				if (myArgs == null) {
					// No arguments, as onLoad is called with, call the function with none.
					realArgs = new Object[0];
				} else if (myArgs instanceof Object[]) {
					realArgs = (Object[]) myArgs;
				} else if (!(myArgs instanceof Scriptable) && myArgs.toString().startsWith("[")
						&& myArgs.toString().endsWith("]")) {
					// Any other value that prints as a list, but a script object, is passed as one
					// string with the outer brackets removed, so "[1,2]" becomes the single argument
					// "1,2", not two arguments.
					String arg =
							myArgs.toString().substring(1, myArgs.toString().length() - 1);
					realArgs = new Object[] { arg };
				} else {
					// Everything else becomes a single argument.
					realArgs = new Object[] { myArgs };
				}
				try {

					// Looked up in the scope that ran the element's API script, so only functions
					// it defined can be called.
					Object myMethod = ScriptableObject.getProperty(scope, method);

					LOGGER.info("callWithCallback -> Attempting to call method [{}] with args [{}]",
							method, realArgs);

					if (!(myMethod instanceof Function)) {
						LOGGER.warn("callWithCallback -> Method [{}] is not a function in WebgetScope",
								method);
						return null;
					}

					// The method runs on this thread in both branches; only the callback is moved
					// to the JavaFX thread, and this call then returns null.
					if (callback != null) {
						Object result = ((Function) myMethod).call(cx, scope, null, realArgs);
						// The result is passed to the page callback's "call" method as its only
						// argument.
						Platform.runLater(() -> callback.call("call", new Object[] { result }));
					} else {
						Object ret = ((Function) myMethod).call(cx, scope, null, realArgs);
						LOGGER.info("callWithCallback -> Method [{}] called successfully with result [{}]",
								method, ret);
						return ret;
					}
				} catch (Exception ex) {
					// Script errors are logged by message only and the call returns null, so
					// callers cannot tell a failure from a null result.
					LOGGER.error(ex.getMessage());
				}
				return null;
			}
		});
	}
}
