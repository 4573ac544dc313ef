// Stand-in for the host platform's script manager: runs Jython code with the "system" library modules add to.
package com.garvozo.ignition.common.script;

import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.script.hints.ScriptArg;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.python.core.Py;
import org.python.core.PyBoolean;
import org.python.core.PyCode;
import org.python.core.PyDictionary;
import org.python.core.PyFloat;
import org.python.core.PyInteger;
import org.python.core.PyList;
import org.python.core.PyLong;
import org.python.core.PyModule;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyStringMap;
import org.python.core.PySystemState;
import org.python.core.PyTuple;

public class ScriptManager {
    static {
        // no site import and no jar scan at start: both are slow and print to stderr
        if (System.getProperty("python.import.site") == null) {
            System.setProperty("python.import.site", "false");
        }
        if (System.getProperty("python.cachedir.skip") == null) {
            System.setProperty("python.cachedir.skip", "true");
        }
    }

    private final PySystemState state = new PySystemState();
    private final PyModule system = new PyModule("system");
    private final Timer compileTimer = new Timer();

    public ScriptManager() {
        state.modules.__setitem__("system", system);
    }

    /**
     * Makes the public instance methods of moduleObj callable as path.name(...), e.g. with path
     * "system.sfc": system.sfc.startChart("a/b", {"x": 1}). Overloads are told apart by argument
     * count; keyword arguments are matched by the methods' @ScriptArg names.
     */
    public void addScriptModule(String path, Object moduleObj, PropertiesFileDocProvider docProvider) {
        // docProvider is never read here, so this stub gives the module's functions no script
        // documentation, while the host platform's manager uses the provider to document them for
        // script hints.
        String[] names = path.split("\\.");
        if (!names[0].equals("system")) {
            throw new IllegalArgumentException("Script modules live under 'system': " + path);
        }
        PyObject module = system;
        String modulePath = "system";
        for (int i = 1; i < names.length; i++) {
            modulePath += "." + names[i];
            PyObject child = module.__findattr__(names[i]);
            if (!(child instanceof PyModule)) {
                child = new PyModule(modulePath);
                module.__setattr__(names[i], child);
                state.modules.__setitem__(modulePath, child);
            }
            module = child;
        }
        Map<String, List<Method>> byName = new TreeMap<>();
        for (Method m : moduleObj.getClass().getMethods()) {
            if (m.getDeclaringClass() != Object.class && !Modifier.isStatic(m.getModifiers())) {
                byName.computeIfAbsent(m.getName(), k -> new ArrayList<>()).add(m);
            }
        }
        for (Map.Entry<String, List<Method>> e : byName.entrySet()) {
            e.getValue().sort(Comparator.comparingInt(Method::getParameterCount));
            module.__setattr__(e.getKey(), new ModuleFunction(modulePath + "." + e.getKey(), moduleObj, e.getValue()));
        }
    }

    /** The same, without script documentation. */
    public void addScriptModule(String path, Object moduleObj) {
        addScriptModule(path, moduleObj, null);
    }

    /** A fresh namespace for running code, with "system" bound. */
    public PyStringMap createLocalsMap() {
        PyStringMap map = new PyStringMap();
        map.__setitem__("system", system);
        map.__setitem__("__name__", Py.newString("__main__"));
        return map;
    }

    public void runCode(PyCode code, PyObject locals, PyObject globals) {
        PySystemState previous = Py.setSystemState(state);
        try {
            Py.runCode(code, locals, globals);
        } finally {
            Py.setSystemState(previous);
        }
    }

    public PyObject runFunction(PyObject function, PyObject... args) {
        PySystemState previous = Py.setSystemState(state);
        try {
            return function.__call__(args);
        } finally {
            Py.setSystemState(previous);
        }
    }

    /** Times one compilation; close the context when done. */
    public Timer.Context beginCompileTimer() {
        return compileTimer.time();
    }

    /** One name in a script module: the Java overloads of that name on the module object. */
    private static final class ModuleFunction extends PyObject {
        private final String name;
        private final Object target;
        private final List<Method> overloads;

        ModuleFunction(String name, Object target, List<Method> overloads) {
            this.name = name;
            this.target = target;
            this.overloads = overloads;
        }

        @Override
        public PyObject __call__(PyObject[] args, String[] keywords) {
            int positional = args.length - keywords.length;
            Method method = choose(positional, keywords);
            Parameter[] params = method.getParameters();
            Object[] javaArgs = new Object[params.length];
            boolean[] given = new boolean[params.length];
            for (int i = 0; i < args.length; i++) {
                int index = i < positional ? i : indexOf(params, keywords[i - positional]);
                if (given[index]) {
                    throw Py.TypeError(name + "() got multiple values for argument '" + argName(params[index]) + "'");
                }
                given[index] = true;
                javaArgs[index] = toJava(args[i], params[index].getType());
            }
            for (int i = 0; i < params.length; i++) {
                if (!given[i] && params[i].getType().isPrimitive()) {
                    throw Py.TypeError(name + "() missing argument '" + argName(params[i]) + "'");
                }
            }
            try {
                Object result = method.invoke(target, javaArgs);
                return result == null ? Py.None : Py.java2py(result);
            } catch (InvocationTargetException e) {
                throw Py.JavaError(e.getCause());
            } catch (IllegalAccessException e) {
                throw Py.JavaError(e);
            }
        }

        /**
         * The overload taking exactly the given arguments; else the smallest one that has room for
         * them, its missing (object) arguments passed as null.
         */
        private Method choose(int positional, String[] keywords) {
            Method fallback = null;
            for (Method m : overloads) {
                Parameter[] params = m.getParameters();
                int count = positional + keywords.length;
                if (params.length < count || !Arrays.stream(keywords).allMatch(k -> indexOf(params, k) >= positional)) {
                    continue;
                }
                if (params.length == count) {
                    return m;
                } else if (fallback == null) {
                    fallback = m;
                }
            }
            if (fallback == null) {
                throw Py.TypeError(name + "() takes no overload with " + (positional + keywords.length)
                    + " argument(s)" + (keywords.length == 0 ? "" : " named " + Arrays.toString(keywords)));
            }
            return fallback;
        }

        private static int indexOf(Parameter[] params, String keyword) {
            for (int i = 0; i < params.length; i++) {
                if (argName(params[i]).equals(keyword)) {
                    return i;
                }
            }
            return -1;
        }

        private static String argName(Parameter p) {
            ScriptArg arg = p.getAnnotation(ScriptArg.class);
            return arg != null ? arg.value() : p.getName();
        }

        @Override
        public String toString() {
            return "<function " + name + ">";
        }
    }

    /**
     * A Python value as the Java type: PyObject parameters get it as it is, maps and lists become
     * Java ones, scalars are coerced; an Object parameter gets scalars as Java values and anything
     * else as the PyObject.
     */
    static Object toJava(PyObject value, Class<?> type) {
        if (type.isInstance(value) && PyObject.class.isAssignableFrom(type)) {
            return value;
        } else if (value == Py.None) {
            if (type.isPrimitive()) {
                throw Py.TypeError("None given for a " + type.getSimpleName() + " argument");
            }
            return null;
        } else if (type == Object.class) {
            Object plain = toPlain(value, false);
            return plain instanceof PyObject ? value : plain;
        } else if (Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type)) {
            Object plain = toPlain(value, true);
            if (!type.isInstance(plain)) {
                throw Py.TypeError("Expected a " + (Map.class.isAssignableFrom(type) ? "dictionary" : "list")
                    + ", got " + value.getType().getName());
            }
            return plain;
        }
        Object converted = value.__tojava__(type);
        if (converted != Py.NoConversion) {
            return converted;
        }
        try {
            return TypeUtilities.coerce(toPlain(value, true), type);
        } catch (ClassCastException e) {
            throw Py.TypeError(e.getMessage());
        }
    }

    /** Python scalars as Java values; with deep, dictionaries and sequences as Java maps and lists too. */
    private static Object toPlain(PyObject v, boolean deep) {
        if (v == Py.None) {
            return null;
        } else if (v instanceof PyBoolean b) {
            return b.getBooleanValue();
        } else if (v instanceof PyInteger i) {
            return i.getValue();
        } else if (v instanceof PyLong l) {
            BigInteger big = l.getValue();
            return big.bitLength() < 64 ? (Object) big.longValue() : big;
        } else if (v instanceof PyFloat f) {
            return f.getValue();
        } else if (v instanceof PyString s) {
            return s.getString();
        } else if (!deep) {
            return v;
        } else if (v instanceof PyDictionary || v instanceof PyStringMap) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (PyObject key : v.asIterable()) {
                map.put(String.valueOf(toPlain(key, true)), toPlain(v.__finditem__(key), true));
            }
            return map;
        } else if (v instanceof PyList || v instanceof PyTuple) {
            List<Object> list = new ArrayList<>();
            for (PyObject item : v.asIterable()) {
                list.add(toPlain(item, true));
            }
            return list;
        }
        return v.__tojava__(Object.class);
    }
}
