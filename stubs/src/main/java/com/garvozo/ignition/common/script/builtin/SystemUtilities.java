// Stand-in for the host platform's system.util script functions: the members the module calls.
package com.garvozo.ignition.common.script.builtin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;

public class SystemUtilities {
    private SystemUtilities() {
    }

    /** JSON text to Python: objects become dictionaries, arrays lists, the rest plain values. */
    public static PyObject jsonDecode(String json) {
        return toPy(new JSONTokener(json).nextValue());
    }

    private static PyObject toPy(Object o) {
        if (o instanceof JSONObject jo) {
            PyDictionary dict = new PyDictionary();
            for (String key : jo.keySet()) {
                dict.__setitem__(Py.newUnicode(key), toPy(jo.get(key)));
            }
            return dict;
        } else if (o instanceof JSONArray ja) {
            PyList list = new PyList();
            for (Object item : ja) {
                list.append(toPy(item));
            }
            return list;
        } else if (o == JSONObject.NULL || o == null) {
            return Py.None;
        } else if (o instanceof String s) {
            return Py.newUnicode(s);
        }
        return Py.java2py(o);
    }
}
