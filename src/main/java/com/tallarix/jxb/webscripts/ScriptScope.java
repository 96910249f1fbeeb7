package com.tallarix.jxb.webscripts;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptScope;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Rhino scope that holds the functions defined by an element's API script, so they can later be
 * looked up by name and called.
 */
public class ScriptScope extends OGScriptScope {
  private static final long serialVersionUID = -7224656820140984733L;

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ScriptScope.class);

  /**
   * We store the Webget JavasCript.
   */
  private String webgetJavaScript = null;

  /**
   * Creates the scope and runs the API script of the given element in it.
   * 
   * @param context - context
   * @param api - api
   */
  @SuppressWarnings("deprecation")
  public ScriptScope(IStyledElementContext<Component> context, Element api) {
    super(context);

    // Context.enter binds a Rhino context to this thread; the matching exit in finally must run
    // even if compiling or running the script throws, or the thread keeps the context.
    Context cx = Context.enter();
    try {

      // Turned off so Java strings and numbers returned to the script arrive as JavaScript
      // primitives rather than wrapped Java objects.
      cx.getWrapFactory().setJavaPrimitiveWrap(false);

      String scriptID = StringFixerRegistry.getSingleton().fixID(api.getAttribute("id"), context);

      // A missing or empty id still gives the script a readable source name in Rhino error
      // messages.
      if (scriptID != null && !scriptID.isEmpty()) {
        scriptID = "Element API: " + scriptID;
      } else {
        scriptID = "Element API";
      }

      // Read the scapi source text from the OG-ML
      webgetJavaScript = XMLUtils.getSimpleTextContent(api);

      LOGGER.debug("Webget JavaScript:" + "\n" + "{}" + "\n", webgetJavaScript);

      // Line number 1 makes script errors report lines relative to the API text itself.
      Script sc = cx.compileString(webgetJavaScript, scriptID, 1, null);

      // Running the script in this scope is what defines its functions here; callers look them up
      // by name on this scope afterwards.
      sc.exec(cx, this);

    } finally {
      Context.exit();
    }
  }

  /**
   * Overridden from ScriptableObject.
   * <p>
   * <pre>
   * Returns the name of this object's class, for example, 'WebgetScope'.
   * </pre>
   * 
   * @return WebgetScope
   */
  @Override
  public String getClassName() {
    return "WebgetScope";
  }

  /**
   * Returns the web javascript of the Webget widget.
   * 
   * @return Get web java script
   */
  public String getWebgetJavaScript() {
    return webgetJavaScript;
  }
}
