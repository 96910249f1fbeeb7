/*
 * Shows a web page in a JxBrowser Browser and connects its JavaScript to a Rhino script scope
 * built from the element's api child. The constructor only registers listeners; createScene loads
 * either the url attribute or the inline html child. When the main frame finishes loading and its
 * HTML contains webget markers, installWebgetAPI runs later on the Swing event thread. It checks
 * the device, caches the window, injects window.oglml and the API functions, sets isLoaded, pushes
 * stored config values, starts the webget and schedules the queued onLoad actions.
 * callWithCallback turns script arguments into JSON and runs them as a text call in the main
 * frame, reinstalling the API first when no window is cached.
 */
package com.tallarix.jxb.webscripts;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ContextUtils;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ParserWithInput;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceContextMatcher;
import com.tallarix.gear.device.context.ContextParamOwner;
import com.tallarix.gear.device.json.JsonCommunicator;
import com.tallarix.gear.device.json.JsonDeviceLink;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.style.elementfactories.WidgetParamHelper;
import com.tallarix.jxb.JxBrowserEngineManager;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsFunctionCallback;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.NavigationException;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Hosts a webget in a JxBrowser {@link Browser} and bridges it to the oglml API.
 */
public class ScriptHelper implements IScriptWidget, IMustBeClosed {

    private static Logger logger = LoggerFactory.getLogger(ScriptHelper.class);

    /**
     * Every public entry point checks isClosed, which is true when this is null or closed, and
     * then returns early with null or no effect.
     */
    private Browser browser;

    /**
     * Set only by parseWebgetAPI when the element has an api child, so it stays null for pages
     * without one; the console listener and handleWebget check for null before using it.
     */
    private SharedMember oglmlApi;

    /**
     * Built together with oglmlApi; unwrapFromJFX evaluates JSON text in it and callWithCallback
     * runs callbacks with it as their scope.
     */
    private ScriptScope scope;

    /**
     * Cached by initializeWebgetAPI; while it fails isObjectInitialized, callWithCallback calls
     * installWebgetAPI again before every call.
     */
    private JsObject window;
    private JsObject webget;
    private JsObject oglmlObj;
    /**
     * Becomes true in initializeWebgetAPI once a usable window is found and is never reset here;
     * addOnLoad uses it to choose between running at once and queueing.
     */
    private boolean isLoaded = false;

    private IStyledElementContext<Component> context;
    private Element element;

    /**
     * Stays null until loadConfigurationOptions deserializes at least one param; getConfigParams
     * hides the null behind an empty array.
     */
    private LinkedList<Param<?>> configParams;
    /**
     * Raw oglml text from the webget's config options, parsed only when getConfigOglml is called.
     */
    private String configOglml = null;
    /**
     * Created lazily by addOnLoad. An action that returns false removes itself; any other action
     * stays and runs again on every later installWebgetAPI.
     */
    private LinkedList<ContextAction<?>> onLoads = null;
    private WidgetParamHelper helper;


    /**
     * Constructor for ScriptHelper.
     */
    public ScriptHelper(Element element, IStyledElementContext<Component> context, Browser browser) throws OGLMLException {
        this.browser = browser;
        // The lambda uses the constructor's context parameter directly, so console messages are
        // logged and passed to oglmlApi.debug even before the fields below are assigned.
        browser.on(ConsoleMessageReceived.class, event -> {

            String message = event.consoleMessage().message();
            String lineNumber = String.valueOf(event.consoleMessage().lineNumber());
            String source = String.valueOf(event.consoleMessage().source());

            String logMessage = String.format("JxBrowser Console Log:" + "\nLine Number: %s\nSource: %s\nMessage: %s\n", lineNumber, source, message);

            logger.debug(logMessage);

            // Also log some debug info from the oglml API.
            if (oglmlApi != null) {
                oglmlApi.debug(context);
            }

        });

        // Fired when JxBrowser starts loading a URL - debugging purposes.
        browser.navigation().on(NavigationStarted.class, event -> {
            String loadingURL = event.url();
            logger.debug("JxBrowser starting to loading URL: {}", loadingURL);
        });

        // Fired when JxBrowser finishes loading a URL.
        browser.navigation().on(FrameLoadFinished.class, event -> {
            String loadingURL = event.url();
            logger.debug("JxBrowser finished loading URL: {}", loadingURL);

            logger.debug("FrameLoadFinished event fired for frame: {}, main: {}", event.frame(), event.frame().isMain());


            // Only the main frame counts, and only when its HTML shows webget markers. invokeLater
            // defers the install until after this handler returns and puts it on the Swing thread,
            // where executeOnLoadActions also queues its work.
            if (event.frame().isMain() && checkHasWebgetTag(event.frame(), loadingURL)) {
                logger.debug("JxBrowser finished loading URL: [{}] and calling installWebgetAPI now.", loadingURL);
                SwingUtilities.invokeLater(this::installWebgetAPI);
            }

        });

        browser.navigation().on(FrameLoadFailed.class, event -> {
            logger.error("Frame load failed for URL: {}, error: {}", event.url(), event.error());
        });

        // Fired when the navigation is complete.
        browser.navigation().on(NavigationFinished.class, event -> {

            // The error bit indicates whether the navigation has failed due to errors.
            logger.debug("Navigation Success: {}. URL: {}", !event.isErrorPage(), event.url());
        });

        
        this.element = element;
        this.context = context;
        // The param helper comes from the element, and its widget setup gets the context and null.
        helper = new WidgetParamHelper(element);
        helper.initializeWidget(context, null);
    }


    /**
     * Checks if the HTML content of the webget. We only need to initialize the API if the HTML contains a webget tag.
     * 
     * @param frame The main frame.
     * @param loadingURL The URL being loaded.
     * @return true if the HTML content of the webget contains a webget tag, false otherwise.
     */
    private boolean checkHasWebgetTag(Frame frame, String loadingURL) {
        String html = frame.html();
        logger.debug("Loaded URL: {}", loadingURL);
        logger.debug("Loaded HTML:\n{}\n", html);
        // A plain substring test, not a parse; a null HTML string counts as no webget. A page
        // containing "webget.dbLoad()" matches through the "webget." marker.
        boolean hasWebget = Optional.ofNullable(html)
                .map(h -> h.contains("var webget") || h.contains("webget.") || h.contains("<webget"))
                .orElse(false);
        logger.debug("checkHasWebgetTag -> HTML content contains webget? Webtag: {}", hasWebget);
        return hasWebget;
    }


    /**
     * Enables debugging in the loaded page.
     * 
     * <p>When the element's `debug` attribute resolves to "true", Firebug Lite is injected into the main frame.</p>
     */
    public void enableDebugging() {
        logger.debug("enableDebugging -> Called");
        // The debug attribute is run through fixID with the context, and only the exact,
        // case-sensitive result "true" turns debugging on.
        boolean debugMode = "true".equals(StringFixerRegistry.getSingleton().fixID(element.getAttribute("debug"), context));
        
        if (debugMode) {
            logger.debug("Debug mode enabled for FXWidgetHelper");
           // The script first tests for an element with id FirebugLite, so calling this again does
           // not inject a second copy.
           StringBuilder sb = new StringBuilder("if (!document.getElementById('FirebugLite')){\n");
           sb.append("E = document['createElement' + 'NS'] && document.documentElement.namespaceURI;\nE = E ? document['createElement' + 'NS'](E, 'script') : document['createElement']('script');\nE['setAttribute']('id', 'FirebugLite');\nE['setAttribute']('src', 'https://getfirebug.com/' + 'firebug-lite.js' + '#startOpened=true,showIconWhenHidden=true');\nE['setAttribute']('FirebugLite', '4');\n");
           sb.append("(document['getElementsByTagName']('head')[0] || document['getElementsByTagName']('body')[0]).appendChild(E);\nE = new Image;\nE['setAttribute']('src', 'https://getfirebug.com/' + '#startOpened=true,showIconWhenHidden=true');\n}");

           final String scriptText = sb.toString();
           // When there is no main frame, nothing is executed.
           browser.mainFrame().ifPresent(frame -> frame.executeJavaScript(scriptText));

        }
    }
        

    public boolean isClosed() {
        if ((browser != null) && (!browser.isClosed())) {
            return false;
        }
        return true;
    }


    @Override
    public void close() {
        // Closing a second time does nothing, because isClosed is already true after the first
        // close.
        if (!isClosed()) {
            browser.close();
        }
    }


    /**
     * Wraps a script function so it can run through a Rhino ContextFactory. A null this-object is
     * replaced by the function's parent scope, and a closed helper yields null instead of an
     * action.
     */
    private ContextAction createAction(Scriptable tObj, Function function) {
        if (isClosed()) {
            return null;
        }
        if (tObj == null) {
            tObj = function.getParentScope();
        }
        final Scriptable thisObj = tObj;
        return new ContextAction() {
            @Override
            public Object run(Context cx) {
                // call the function with this helper as its argument
                Object result = function.call(cx, function, thisObj, new Object[] {ScriptHelper.this});
                // Rhino may hand back a wrapped Java Boolean; unwrapping it lets the Boolean.FALSE
                // check below match.
                if (result instanceof NativeJavaObject) {
                    result = ((NativeJavaObject)result).unwrap();
                }
                // remove onLoads that returned false
                if (java.lang.Boolean.FALSE.equals(result) && onLoads != null) {
                    onLoads.remove(this);
                }
                return result;
            }
        };
    }

    
    @Override
    public void addOnLoad(Function function) {
        if (isClosed()) {
            return;
        }
        // A null this-object makes createAction use the function's parent scope.
        addOnLoad(null, function);
    }


    @Override
    public void addOnLoad(Scriptable tObj, Function function) {
        if (isClosed()) {
            return;
        }
        ContextAction action = createAction(tObj, function);
        // After load the action runs right away on the calling thread through the global factory.
        // Before load it waits in onLoads for installWebgetAPI.
        if (isLoaded()) {
            ContextFactory.getGlobal().call(action);
        } else {
            if (onLoads == null) {
                onLoads = new LinkedList<>();
            }
            onLoads.add(action);
        }
    }


    @Override
    public IStyledElementContext<Component> getContext()  {
        return context;        
    }


    @Override
    public WidgetParamHelper getParamHelper() {
        return helper;
    }


    @Override
    public Param<?>[] getConfigParams() {
        // Always returns an array, never null, so callers can take its length directly.
        if (configParams == null) {
            return new Param<?>[0];
        }
        return configParams.toArray(new Param<?>[configParams.size()]);
    }


    @Override
    public Object call(String methodName, Object args) {
        // With no callback and wait true, the call goes through runAndWait, which also runs
        // synchronously. Both methods therefore run on the calling thread, and only this one
        // returns the JavaScript result.
        return callWithCallback(methodName, args, null, true);
    }


    @Override
    public void callNoWait(String methodName, Object args) {
        callWithCallback(methodName, args, null, false);
    }


    @Override
    public void runAndWait(Runnable runnable) throws InterruptedException, ExecutionException {
        if (isClosed()) {
            return;
        }
        // Runs directly on the calling thread.
        runnable.run();
    }

    /**
     * Converts browser values into Rhino values. Java arrays are converted element by element,
     * browser JsObjects go through a JSON round trip, and everything else is returned unchanged.
     */
    public Object unwrapFromJFX(Context ctx, Object object) {
        if (isClosed()) {
            return null;
        }
        if (object instanceof Object[]) {
            Object[] src = (Object[]) object;
            Object[] ret = new Object[src.length];
            for (int i = 0; i < src.length; i++) {
                ret[i] = unwrapFromJFX(ctx, src[i]);
            }
            return ret;
        } else if (object instanceof JsObject) {
            Frame frame = browser.mainFrame().orElse(null);
            if (frame != null) {
                // The page's JSON.stringify turns the object itself into JSON, which is evaluated in
                // the helper's script scope; arrays come back as Java Object arrays. When there is
                // no main frame or no result, the value is null.
                String strValue = (String) ((JsObject) frame.executeJavaScript("JSON")).call("stringify", object);
                if (strValue != null) {
                    // The parentheses make "{...}" parse as an object literal instead of a block.
                    // For example, '{"a":1}' evaluates to a script object with a=1, and a
                    // top-level "[1,2]" becomes Object[]{1,2}.
                    Object ret = ctx.evaluateString(scope, "(" + strValue + ")", "JSObject", 0, null);
                    if (ret instanceof NativeArray) {
                        return ((NativeArray) ret).toArray();
                    } else {
                        return ret;
                    }
                }
            }
            return null;
        }
        return object;
    }


    /**
     * A null argument gives a Java null instead of JSON text. callWithCallback then writes that
     * null into its call string, so method "foo" with null args runs "foo(null);".
     */
    public String unwrapFromOgScript(Context ctx, Object object) {
        if (object == null || isClosed()) {
            return null;
        }
        return JsonParserUtils.getDefault().serializeJSON(JsonParserUtils.getDefault().unwrap(object));
    }

    
    @Override
    public Object callWithCallback(String methodName, Object args, Function callback) {
        // wait is false, but the runnable runs at once on the calling thread either way.
        return callWithCallback(methodName, args, callback, false);
    }

    /**
     * Treats a null reference, a null toString, or a toString of "null" or "undefined" in any case
     * as not yet available.
     */
    private boolean isObjectInitialized(JsObject object) {
        if (object != null) {
            if (object.toString() != null) {
                if (("null".equalsIgnoreCase(object.toString()) == false) && ("undefined".equalsIgnoreCase(object.toString()) == false)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Object callWithCallback(String methodName, Object args, final Function callback, final boolean wait) {
        if (isClosed()) {
            return null;
        }
        // Carries the JavaScript return value out of the runnable to the callback and to this
        // method's return.
        final AtomicReference<Object> result = new AtomicReference<Object>();
        Runnable run = new Runnable() {
            
            @Override
            public void run() {
                if (ScriptHelper.this.isClosed()) {
                    return;
                }
                boolean resolveNeeded = false;

                JsObject jsWindow = ScriptHelper.this.window;

                // A missing window causes a full reinstall here, including the device check and
                // scheduling of queued onLoads. If the window is still unusable afterwards, the
                // call is dropped and the result stays null.
                if (isObjectInitialized(jsWindow) == false) {
                    resolveNeeded = true;
                    installWebgetAPI();
                    jsWindow = ScriptHelper.this.window;
                }
                
                if (isObjectInitialized(jsWindow) == false) {
                    logger.error("Attempt to resolve uninitialized window member failed - skipping function call");
                    return;
                }

                if (resolveNeeded) {
                    logger.debug("Window is initialized. Proceeding with the function call");
                }

                boolean inContext = true;
                String realArgs = null;
                // A Rhino Context is entered only when the thread has none, and the finally block
                // exits only one that was entered here.
                Context cx = Context.getCurrentContext();
                if (cx == null) {
                    inContext = false;
                    cx = Context.enter();
                }

                // The setting stays on the shared wrap factory after this call, so Java strings,
                // numbers and booleans reach scripts as script primitives instead of wrapped Java
                // objects.
                cx.getWrapFactory().setJavaPrimitiveWrap(false);
                try {
                    realArgs = unwrapFromOgScript(cx, args);
                } catch (Exception e) {
                    String msg = String.format("Error calling context[%s], args [%s]: Error: [%s]", context, args, e.getMessage());
                    logger.error(msg);
                    // When argument conversion fails, the JavaScript call and the callback are
                    // both skipped; the finally block still exits the Context.
                    return;
                } finally {
                    if (!inContext) {
                        Context.exit();
                    }
                }

                try {

                    logger.debug("callWithCallback -> Calling JavaScript function [{}] on with arguments [{}] in loaded JxBrowser Window", methodName, realArgs);
                    
                    Frame frame = browser.mainFrame().orElse(null);
                    if (frame != null) {
                        // The call is built as text, methodName + "(" + JSON + ");". For example,
                        // "setLevel" with a script object {v:3} runs setLevel({"v":3});, and a
                        // dotted name such as webget.refresh works the same way. The raw return
                        // value is stored without unwrapping.
                        Object ret = frame.executeJavaScript(methodName + "(" + realArgs + ");");
                        logger.debug("callWithCallback -> executeJavaScript returned [{}] for JavaScript function [{}] with arguments [{}] in loaded JxBrowser Window", ret, methodName, realArgs);
                        result.set(ret);
                    }
                    

                } catch (Exception e) {                    
                    // A failing or missing JavaScript function leaves the result null, and the
                    // callback below still runs with that null.
                    logger.error("Error calling (may be missing or non existing) JS Function [{}]: {}", methodName, e.getMessage());
                }
                if (callback != null) {
                    // The callback runs in a global-factory Context with scope as its scope, no
                    // this-object, and the JavaScript result as its only argument.
                    ContextFactory.getGlobal().call(new ContextAction() {
                        @Override
                        public Object run(Context cx) {
                            if (ScriptHelper.this.isClosed()) {
                                return null;
                            }
                            return callback.call(cx, scope, null, new Object[] {result.get()});
                        }
                    });
                }
            }
        };
        // Both branches run synchronously on the caller's thread; the branch only decides whether
        // the call goes through runAndWait.
        if ((callback != null) || !wait) {
            run.run();
        } else {
            try {
                runAndWait(run);
                return result.get();
            } catch (InterruptedException | ExecutionException e) {
                logger.error(e.getMessage());
            }
        }
        return result.get();
    }


    /**
     * Does the initial configuration of the helper, after the load is complete.
     */
    public void createScene() {

        // The order matters: device readiness, then this browser, then the element context. Only
        // after all three checks is anything loaded.
        if (checkIfDeviceIsInitialized() == false) {
            logger.error("Device is not yet initialized, FXWidgetHelper cancelled scene creation.");
            return;
        }

        if (isClosed()) {
            return;
        }

        if (context.isClosed()) {
            return;
        }

        // A url attribute takes priority, so any inline html child is ignored when url is present.
        if (element.hasAttribute("url")) {
            // Fix ID values in case it uses user data in a localized string
            String url = StringFixerRegistry.getSingleton().fixID(element.getAttribute("url"), context);
            setUrl(url);
        } else {
            setContent(getElementContent());
        }
    }


    /**
     * The raw cast lets a value of unknown type go to a Param of wildcard type; the Init update
     * type marks it as the initial value, and encoding errors are only logged.
     */
    private void setValue(Param<?> p, ContextParamOwner<Component> owner, Object val) {
        try {
            ((Param) p).setValue(owner, val, Param.UpdateType.Init);
        } catch (ParameterEncodingException e) {
            logger.error(e.getMessage());
        }
    }


    /**
     * Installs the webget API into the main frame of the `JxBrowser` and runs any pending onLoad actions.
     * This method is called after a `FrameLoadFinished` event for a main frame whose HTML contains webget content.
     */
    public void installWebgetAPI() {

        // When the device is not ready, nothing is cached, so a later callWithCallback will try
        // the install again.
        if (checkIfDeviceIsInitialized() == false) {
            logger.error("Device is not yet initialized, installWebgetAPI() cancelled.");
            return;
        }

        if (isClosed()) {
            return;
        }

        // Initialize the Webget API for the current frame.
        browser.mainFrame().ifPresent(frame -> {
            initializeWebgetAPI(frame);
        });

        // Execute any onLoad actions.
        if (onLoads != null) {
            // Queued actions are scheduled even if initializeWebgetAPI stopped early on an
            // unusable window, because only onLoads is checked here.
            executeOnLoadActions();
        }

    }


    /**
     * Initializes the Webget API for a given frame. This method retrieves the window object from the frame,
     * sets up the enableDebuggingListener, checks if the oglml object is already present, and infuses the necessary JavaScript functions if not.
     * It also handles the webget when the API is installed and loaded.
     *
     * @param frame The frame where the Webget API needs to be initialized.
     */
    private void initializeWebgetAPI(Frame frame) {
        
        // The window is fetched anew on every install, so a reloaded page replaces the cached one.
        JsObject jsWindow = (JsObject) frame.executeJavaScript("window");

        if (isObjectInitialized(jsWindow) == false) {
            logger.warn("Uninitialized window member in initWebgetAPI");
            return;
        }

        this.window = jsWindow;

        // Expose the debugging callback to JavaScript.
        jsWindow.putProperty("enableDebuggingListner", enableDebuggingListener);

        // Check if the webget is already installed
        if (jsWindow.hasProperty("oglml") == false) {

            // The client doesn't have this property, so we need to infuse the JavaScript functions.
            infuseJsFunctions(frame, jsWindow);
        }

        // Mark the webget as loaded.
        isLoaded = true;

        // isLoaded is already true here, so an addOnLoad made during webget startup runs at once
        // instead of being queued.
        handleWebget(frame, jsWindow);
    }




    /**
     * Infuses JavaScript functions into the webget.
     * 
     * <p>This method parses the webgetAPI and creates new JavaScript functions based on the methods in the webgetAPI.
     * It checks if the functions already exist in the browser window before adding them.
     * 
     * @param frame The frame where the JavaScript functions are to be infused.
     * @param jsWindow The JavaScript Window object.
     */
    private void infuseJsFunctions(Frame frame, JsObject jsWindow) {
        try {    

            // Besides returning the API script, this call creates scope and oglmlApi. A null
            // result means there is no api child, so neither window.oglml nor any API function is
            // injected.
            String webgetScript = parseWebgetAPI(context, element);

            if (webgetScript != null){

                // Create the oglml object and add the call method
                oglmlObj = (JsObject) frame.executeJavaScript("var oglml; oglml = {}; oglml;");
                oglmlObj.putProperty("call", new JsFunctionCallback() {
                   @Override
                    public Object invoke(Object... args) {
                        // Pages call oglml.call(method, args), which forwards to oglmlApi.call.
                        // With fewer than two arguments it returns null to the page.
                        if (args.length >= 2) {
                            String method = (String) args[0];
                            Object argsObj = args[1];
                            logger.debug("oglml.call ->\nJS Method:\n{}\nArgs:\n{}\n", method, argsObj);
                            return oglmlApi.call(method, argsObj);
                        }
                        logger.warn("oglml.call -> Insufficient arguments: {}", args);
                        return null;
                    }
                });
                jsWindow.putProperty("oglml", oglmlObj);

                // parse the JavaScript and create the new functions                
                String apiBlock = webgetScript.replaceFirst("/\\*.*\\*/", "").trim();
                // The lookahead keeps "function " at the start of each piece; "function a(x){}
                // function b(){}" splits into "function a(x){}" and "function b(){}".
                String[] functions = apiBlock.split("(?=function )");

                for (String func : functions) {

                    func = func.trim();
                    if (func.isEmpty()) {
                        continue;
                    }

                    int funcIndex = func.indexOf("function ");
                    if (funcIndex != -1) {
                        int nameStart = funcIndex + "function ".length();
                        // The name is the text between "function " and the first "(": "function
                        // setLevel (v){...}" gives "setLevel".
                        int nameEnd = func.indexOf("(", nameStart);
                        
                        if (nameEnd != -1) {
                            String name = func.substring(nameStart, nameEnd).trim();
                            // This produces, for example, "window.setLevel = function
                            // setLevel(v){...};", which makes the function a global.
                            String jsCode = "window." + name + " = " + func + ";";
                            logger.debug("Defining JavaScript function: {} JavaScript:\n{}\n", name, jsCode);
                            // A function the page already defines under the same name is kept, and
                            // the API version is skipped.
                            if (jsWindow.hasProperty(name) == false) {
                                frame.executeJavaScript(jsCode);
                            }
                        }
                    }
                    
                }
            }
        } catch (Exception e) {
            // One failure ends the loop, and functions defined before it stay in the page.
            logger.error("Error during infuseJsFunctions: " + e.getMessage());
        }

    }


    /**
     * Executes the onLoad actions later on the Swing event dispatch thread.
     * This method iterates over the `onLoads` collection and executes each action.
     */
    private void executeOnLoadActions() {
        Runnable task = ()-> {
            // Iterating a snapshot lets actions remove themselves from onLoads during this loop;
            // the list is read when the task runs, not when it is scheduled.
            for (Object obj : onLoads.toArray()) {
                if (obj instanceof ContextAction) {
                    ContextAction value = (ContextAction) obj;
                    ContextFactory.getGlobal().call(value);
                }
            }

        };
        SwingUtilities.invokeLater(task);
    }


    private void handleWebget(Frame frame, JsObject jsWindow) {
        logger.debug("Attempting to get window object from JavaScript.");
        
        JsObject win = (JsObject) frame.executeJavaScript("window");
        logger.debug("Attempting to get webget object from JavaScript window.");
        if (win.hasProperty("webget")) {
            logger.debug("Retrieved webget object from JavaScript window.");
            // The property comes back as an Optional; unwrap turns a missing value into null,
            // which fails the instanceof test and skips startup.
            webget = (JsObject) unwrap(win.property("webget"));
            // Config options must be loaded before they are sent, because sendCurrentConfiguration
            // reads configParams; webget.dbLoad runs only after both steps.
            if (webget instanceof JsObject) {
            
                // Check if there are configuration options available
                loadConfigurationOptions(frame, jsWindow);
            
                // Set current configuration
                sendCurrentConfiguration(frame, jsWindow);            
                // Start the webget
                frame.executeJavaScript("webget.dbLoad();");
                
                // The API side gets "onLoad" with null arguments, and only when an api child
                // created it.
                if (oglmlApi != null) {
                    oglmlApi.call("onLoad", null);
                }
            }
        } else {
            logger.debug("Could not get webget object from JavaScript window.");
        }

    }


    /**
     * Loads the configuration options for the webget.
     * 
     * <p>This method executes a JavaScript command to get the configuration options from the webget.
     * It parses the response and extracts the parameters and their values.
     * If there are parameters available, it creates them using the JSON device link.
     * 
     * <p>If there is no response or the response is empty, it stops further processing.
     */
    private void loadConfigurationOptions(Frame frame, JsObject jsWindow) {
        logger.debug("Attempting to load configuration options from webget if available.");
        // Without a webget, the params from an earlier page remain in place.
        if (webget == null) {
            return;
        }
        // A page loaded again declares its params anew.
        configParams = null;

        try {
            // A missing getConfigOptions throws in the page and ends up in the warning below. A
            // "{}" response counts as having no options.
            String response = (String) frame.executeJavaScript("JSON.stringify(webget.getConfigOptions());");
        
            if ((response != null) && !response.equals("{}")) {
                logger.debug("Received response: " + response);
                Map<String, Object> map = JsonParserUtils.getDefault().jsonToMap(response);
                configOglml = JsonCommunicator.stringFromMap(map, "oglml");
                // parse params
                Map<String, Object> params = JsonCommunicator.mapFromMap(map, "params");
                if (params != null) {
                    try {
                        ContextParamOwner<Component> owner = ContextParamOwner.getLocalOwner(context);
                        for (Map.Entry<String, Object> entry : params.entrySet()) {
                            if (entry.getValue() instanceof Map) {
                                @SuppressWarnings("unchecked")
                                Param<?> p = JsonDeviceLink.getDefault().deserializeParam(owner, (Map<String, Object>) entry.getValue(), null, null, null);
                                if (p != null) {
                                    if (configParams == null) {
                                        configParams = new LinkedList<Param<?>>();
                                    }
                                    configParams.add(p);
                                    // Do the initial set
                                    if (owner.getStorageHelper() != null) {
                                        Object val = owner.getStorageHelper().getStoredValue(p);
                                        if (val != null) {
                                            setValue(p, owner, val);
                                        }
                                    }
                                }
                            }
                        }
                        // When a param fails to deserialize, the rest are skipped, but params
                        // added before it stay in configParams.
                        return;
                    } catch (OGLMLException | ParameterEncodingException e) {
                        logger.error(e.getMessage());
                    }
                } else {
                    logger.info("No params found in webget configuration options. Response: " + response);
                }
            } else {
                logger.debug("webget.getConfigOptions() returned empty configuration options.");
            }
        } catch (Exception e) {
            logger.warn(e.getMessage() + ": loadConfigurationOptions");
        }
    }


    private void sendCurrentConfiguration(Frame frame, JsObject jsWindow) {
        if ((webget == null) || isClosed()) {
            return;
        }
        Param<?>[] confParams = getConfigParams();
        // With no params, webget.setConfigValues is never called.
        if ((confParams == null) || (confParams.length <= 0)) {
            return;
        }
        StringBuilder evalString = new StringBuilder("var myObj = new Object();\n");
        for (Param<?> p : confParams) {
            // A scalar param with oid "volume" and value 5 adds myObj["volume"] = 5;. Array params
            // send their whole value, and other params send element 0.
            evalString.append("myObj[\"" + p.getOid().toString() + "\"] = " + 
                JsonParserUtils.getDefault().serializeJSON(p.isArrayParameter() ? p.getValue() : p.getValue(0)) + ";\n");
        }
        evalString.append("webget.setConfigValues(myObj);");
        String jsCode = evalString.toString();
        frame.executeJavaScript(jsCode);

        
        logger.debug("setConfigValues called successfully with JavaScript code:\n{}\n", jsCode);
    }


    @Override
    public boolean isLoaded() {
        return isLoaded;
    }


    /**
     * Uses the first element child named api in any case. Each call builds a new scope and
     * SharedMember, replacing the previous ones, and returns the scope's webget JavaScript.
     */
    public String parseWebgetAPI(IStyledElementContext<Component> ctx, Element element) {
        if (isClosed()) {
            return null;
        }
        Element apiElement = null;
        NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) n;
                if (e.getTagName().equalsIgnoreCase("api")) {
                    apiElement = e;
                    break;
                }
            }
        }
        
        if (apiElement != null){
            scope = new ScriptScope(ctx, apiElement);
            oglmlApi = new SharedMember(this, scope);
            return oglmlApi.getScope().getWebgetJavaScript();
        }

        return null;
    }

    @Override
    public void setContent(String html) {
        if (isClosed()) {
            return;
        }
        // Loading new HTML fires FrameLoadFinished again, which starts the install flow for the
        // new page.
        browser.navigation().loadHtml(html);
    }


    public void setUrl(String url) {
        if (isClosed()) {
            return;
        }
        IStyledElementContext<?> ctx = getContext();
        try {
            // The path is resolved against the context; when it yields no URL, nothing is loaded
            // and no error is logged.
            URL urlObj = ContextUtils.getFromPath(ctx, url);
            if (urlObj != null) {
                String fUrl = urlObj.toString();
                // Clear the cache to ensure that new CSS/webget pulled not taken from cache
                JxBrowserEngineManager.getDefault().getJxEngine().httpCache().clear().join();
                browser.navigation().loadUrlAndWait(fUrl);
            }
        } catch (MalformedURLException | NavigationException exception) {
            logger.error(exception.getMessage());
        }
    }


    @Override
    public Element getConfigOglml() {
        // The XML declaration is written back into the field, so it is added only once; the text
        // is parsed anew on every call.
        if ((configOglml != null) && !configOglml.isEmpty()) {
            if (!configOglml.startsWith("<?")) {
                configOglml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + configOglml;
            }
            ParserWithInput p = ParserWithInput.getParserWithInput();
            LSInput input = p.createInput(configOglml);
            Document d = p.getParser().parse(input);
            return d.getDocumentElement();
        }
        return null;
    }


    /**
     * Builds the inline page from the first html child. An element without one gets "<html/>".
     */
    private String getElementContent() {
        NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) n;
                if (e.getTagName().equalsIgnoreCase("html")) {
                    String simpleText = XMLUtils.getSimpleTextContent(e);
                    simpleText = StringFixerRegistry.getSingleton().fixID(simpleText, context);
                    if (simpleText == null) {
                        simpleText = "";
                    }
                    logger.debug("getElementContent -> Loading Webget HTML:\n{}\n", simpleText);
                    // Text that is marked cdata or starts with "<" is used as markup. If "<html>"
                    // does not appear in it, it is wrapped, so "<p>Hi</p>" becomes
                    // "<html><p>Hi</p></html>".
                    if (e.getAttribute("cdata").equalsIgnoreCase("true") || simpleText.trim().startsWith("<")) {
                        simpleText = simpleText.trim();
                        if (simpleText.indexOf("<html>") < 0) {
                            // add a root to make parser happy
                            simpleText = "<html>" + simpleText + "</html>";
                        }
                        return simpleText;
                    } else {
                        // the content wasn't escaped - so it was parsed - put it back
                        try {
                            ParserWithInput dom = ParserWithInput.getParserWithInput();
                            LSSerializer ser = dom.createSerializer(false);
                            // This serializes the html element itself, tag included, rather than
                            // only its text.
                            simpleText = ser.writeToString(e);
                            return simpleText;
                        } catch (Exception ex) {
                            logger.error(ex.getMessage());
                            return null;
                        }
                    }
                }
            }
        }
        return "<html/>";
    }


    private boolean checkIfDeviceIsInitialized() {

        // The device matched to this context must exist, be online and be initialized. createScene
        // and installWebgetAPI both stop when it is not.
        DeviceContextMatcher matcher = new DeviceContextMatcher();
        
        Device d = matcher.getDevice(getContext());

        if ((d !=null) && (d.isOnline()) && (d.isInitialized())) {
            return true;
        }

        return false;
    }


    /**
     * Returns an Optional's value or null, and returns any other object as it is.
     */
    private Object unwrap(Object obj) {
        if (obj instanceof Optional) {
            return ((Optional<?>)obj).orElse(null);
        }
        return obj;
    }


    /**
     * Published to the page as window.enableDebuggingListner. It ignores its arguments and returns
     * null to JavaScript.
     */
    public JsFunctionCallback enableDebuggingListener = params -> {
        logger.debug("enableDebuggingListner -> Called from JS!");
        enableDebugging();
        return null;
    };

}
