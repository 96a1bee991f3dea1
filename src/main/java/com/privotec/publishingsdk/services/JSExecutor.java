/*
 * Runs JavaScript with the Rhino engine and converts the result to a Java boolean or a JSONObject.
 * Each call enters a context and builds a new standard scope, so no script state survives between
 * calls, and it exits the context in finally. Script errors are logged and become false or null
 * instead of propagating.
 */
package com.privotec.publishingsdk.services;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSExecutor implements InternalService {
    private static final String TAG = JSExecutor.class.getSimpleName();

    /**
     * Compiles jsCode as a function source, calls it with args and converts the result to Boolean;
     * a compile error, a thrown script error or a result that cannot become a boolean yields
     * false.
     */
    public boolean execBool(String jsCode, Object[] args) {
        boolean retVal = false;
        Context context = Context.enter();

        //Turn off optimization to make Rhino Android compatible
        context.setOptimizationLevel(-1);
        try {
            ScriptableObject scope = context.initStandardObjects();
            Scriptable that = context.newObject(scope);
            Function fct = context.compileFunction(scope, jsCode, "script", 1, null);

            Object resultObj = fct.call(context, scope, that, args);
            retVal = (boolean)Context.jsToJava(resultObj, Boolean.class);
        } catch(Exception exception) {
            Log.e(TAG, "js code failed - " + exception.getMessage());
        } finally {
            // Pairs with Context.enter on this thread and runs even when the script fails.
            Context.exit();
        }

        return retVal;
    }

    /**
     * Same compile-and-call path as execBool, but only a returned JavaScript object is converted:
     * its string keys are copied into a JSONObject, and any other result gives null.
     */
    public JSONObject execJSON(String jsCode, Object[] args) {
        JSONObject result = null;

        Context context = Context.enter();
        //Turn off optimization to make Rhino Android compatible
        context.setOptimizationLevel(-1);
        try {
            ScriptableObject scope = context.initStandardObjects();
            Scriptable that = context.newObject(scope);
            Function fct = context.compileFunction(scope, jsCode, "script", 1, null);

            Object resultObj = fct.call(context, scope, that, args);
            if (resultObj instanceof NativeObject) {
                try {
                    JSONObject resultJSON = new JSONObject();
                    // result is assigned before the copy, so a JSONException partway returns the
                    // keys copied so far rather than null.
                    result = resultJSON;
                    NativeObject nativeObj = (NativeObject) resultObj;
                    for (Object key : nativeObj.keySet()) {
                        if (key instanceof String) {
                            resultJSON.put((String) key, nativeObj.get(key));
                        }
                    }
                } catch (JSONException exception) {
                    Log.e(TAG, "failed to parse json response - " + exception.getMessage());
                }
            }
        } catch(Exception exception) {
            Log.e(TAG, "js code failed - " + exception.getMessage());
        } finally {
            Context.exit();
        }
        return result;
    }

    /**
     * Evaluates jsCode as a whole script, then looks up the global with the given name and calls
     * it with the scope as this; if that name is absent or not a function, the cast fails and null
     * is returned.
     */
    public JSONObject execJSON(String jsCode, String function, Object[] args) {
        JSONObject result = null;

        Context context = Context.enter();
        //Turn off optimization to make Rhino Android compatible
        context.setOptimizationLevel(-1);
        try {
            ScriptableObject scope = context.initStandardObjects();

            context.evaluateString(scope, jsCode, "jsCode", 1, null);
            Function fct = (Function)scope.get(function, scope);

            Object resultObj = fct.call(context, scope, scope, args);
            if (resultObj instanceof NativeObject) {
                try {
                    JSONObject resultJSON = new JSONObject();
                    result = resultJSON;
                    NativeObject nativeObj = (NativeObject) resultObj;
                    for (Object key : nativeObj.keySet()) {
                        if (key instanceof String) {
                            resultJSON.put((String) key, nativeObj.get(key));
                        }
                    }
                } catch (JSONException exception) {
                    Log.e(TAG, "failed to parse json response - " + exception.getMessage());
                }
            }
        } catch(Exception exception) {
            Log.e(TAG, "js code failed - " + exception.getMessage());
        } finally {
            Context.exit();
        }
        return result;
    }
}
