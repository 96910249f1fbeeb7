/* Stand-in for JxBrowser, which no registry serves: renders nothing, runs page scripts in Rhino. */
package com.teamdev.jxbrowser.js;

import com.teamdev.jxbrowser.frame.Frame;

import java.util.Optional;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A page object, array or function seen from Java.
 */
public final class JsObject {
	private final Frame frame;
	private final Scriptable object;

	public JsObject(Frame frame, Scriptable object) {
		this.frame = frame;
		this.object = object;
	}

	/**
	 * @return the property as Java, empty when it is undefined or null
	 */
	public Optional<Object> property(String name) {
		return frame.inContext(cx -> Optional.ofNullable(frame.toJava(ScriptableObject.getProperty(object, name))));
	}

	public boolean hasProperty(String name) {
		return Boolean.TRUE.equals(frame.inContext(cx -> ScriptableObject.hasProperty(object, name)));
	}

	/**
	 * Sets a property: a JsFunctionCallback becomes a page function, a JsObject its own object,
	 * strings, numbers and booleans JavaScript values.
	 */
	public void putProperty(String name, Object value) {
		frame.inContext(cx -> {
			ScriptableObject.putProperty(object, name, toJs(name, value));
			return null;
		});
	}

	/**
	 * Calls a method of this object with the arguments given as Java values.
	 * @return the result as Java, or null on a script error
	 */
	public Object call(String method, Object... args) {
		return frame.inContext(cx -> {
			Object[] jsArgs = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				jsArgs[i] = toJs(method, args[i]);
			}
			return frame.toJava(ScriptableObject.callMethod(cx, object, method, jsArgs));
		});
	}

	/**
	 * As JavaScript's String(object).
	 */
	@Override
	public String toString() {
		return frame.inContext(cx -> Context.toString(object));
	}

	private Object toJs(String name, Object value) {
		Scriptable scope = ScriptableObject.getTopLevelScope(object);
		if (value instanceof JsObject) {
			return ((JsObject) value).object;
		}
		if (value instanceof JsFunctionCallback) {
			JsFunctionCallback callback = (JsFunctionCallback) value;
			return new LambdaFunction(scope, name, 0, (cx, s, thisObj, args) -> {
				Object[] javaArgs = new Object[args.length];
				for (int i = 0; i < args.length; i++) {
					javaArgs[i] = frame.toJava(args[i]);
				}
				try {
					return toJs(name, callback.invoke(javaArgs));
				} catch (RuntimeException e) {
					throw Context.reportRuntimeError(String.valueOf(e));
				}
			});
		}
		if (value instanceof CharSequence) {
			return value.toString();
		}
		return Context.javaToJS(value, scope);
	}
}
