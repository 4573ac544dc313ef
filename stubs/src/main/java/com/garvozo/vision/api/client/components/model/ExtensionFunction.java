// Stand-in for the host platform's extension function: a Python function a component calls by name, with itself as "self".
package com.garvozo.vision.api.client.components.model;

import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Map;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyObject;

public class ExtensionFunction {
    private final PyObject function;

    /** The function, e.g. one defined by a script as {@code def onPopupTrigger(self, event, ...)}. */
    public ExtensionFunction(PyObject function) {
        this.function = function;
    }

    /** Whether the component holds a function of that name. */
    public static boolean isDefined(Object component, String name) {
        return lookup(component, name) != null;
    }

    /**
     * Calls the named function with the component and the arguments (as Python values), in the
     * client's script manager when the component runs in a client. Answers its result as the
     * return type, or the default when it is not defined, answers None or fails (failures are logged).
     */
    public static <T> T invoke(Object component, LoggerEx log, String name, Class<T> returnType, T defaultValue,
                               Object[] args) {
        ExtensionFunction f = lookup(component, name);
        if (f == null) {
            return defaultValue;
        }
        PyObject[] pyArgs = new PyObject[args.length + 1];
        pyArgs[0] = Py.java2py(component);
        for (int i = 0; i < args.length; i++) {
            pyArgs[i + 1] = Py.java2py(args[i]);
        }
        try {
            ScriptManager scripts = component instanceof AbstractVisionPanel p && p.context != null
                ? p.context.getScriptManager() : null;
            PyObject result = scripts != null ? scripts.runFunction(f.function, pyArgs) : f.function.__call__(pyArgs);
            if (returnType == Void.class || result == null || result == Py.None) {
                return defaultValue;
            }
            Object value = result.__tojava__(returnType);
            return value == Py.NoConversion ? defaultValue : returnType.cast(value);
        } catch (PyException e) {
            log.error("Error in extension function '{}'", name, e);
            return defaultValue;
        }
    }

    private static ExtensionFunction lookup(Object component, String name) {
        if (component instanceof ExtensibleComponent c) {
            Map<String, ExtensionFunction> functions = c.getExtensionFunctions();
            return functions == null ? null : functions.get(name);
        }
        return null;
    }
}
