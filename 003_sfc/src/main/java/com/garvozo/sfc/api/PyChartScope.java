package com.garvozo.sfc.api;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.python.core.Py;
import org.python.core.PyClass;
import org.python.core.PyDictionary;
import org.python.core.PyInstance;
import org.python.core.PyList;
import org.python.core.PyNone;
import org.python.core.PyObject;

/**
 * A Python dictionary that turns nested plain dictionaries into PyChartScope and tells observers
 * about every write.
 */
public class PyChartScope extends PyDictionary {

    public static interface ScopeObserver {
        void observe(String key, PyObject value);
    }

    /**
     * Copy-on-write lets observers add or remove themselves during notification without a
     * ConcurrentModificationException. Being transient, it is null after Java deserialization,
     * hence the null checks below.
     */
    protected final transient List<ScopeObserver> observers = Lists.newCopyOnWriteArrayList();

    public PyChartScope() {
    }

    protected PyChartScope(Map<PyObject, PyObject> map) {
        super(map);
    }

    /**
     * Converts nested dictionaries at every depth, so subscopes can be found by getSubScope.
     * Values that are already PyChartScope are kept as they are.
     */
    protected static PyChartScope createFrom(PyDictionary dict) {
        Map<PyObject, PyObject> map = dict.getMap();
        // pull out any sub PyDictionaries to PyChartScopes
        Map<PyObject, PyObject> toUse = new HashMap<>();
        for (Map.Entry<PyObject, PyObject> e : map.entrySet()) {
            PyObject v = e.getValue();
            if (v instanceof PyDictionary && !(v instanceof PyChartScope)) {
                v = createFrom((PyDictionary) v);
            }
            toUse.put(e.getKey(), v);
        }
        return new PyChartScope(toUse);
    }

    @Override
    public PyDictionary copy() {
        // The new scope gets no observers; they stay on this scope.
        return new PyChartScope(getMap());
    }

    /**
     * Tells the caller if it is OK to call getSubScope. In some subclasses this
     * will be true even if a threadlocal instance id is not available and all scopes
     * resolve back to the parent. Use this to instead as to whether callers should call
     * {@link #getSubScope(String)}
     *
     * @return true if the scope supports subscopes.
     */
    public boolean supportsSubScopes() {
        return true;
    }

    public void addScopeObserver(ScopeObserver observer) {
        if (observers != null) {
            observers.add(observer);
        }
    }

    public void removeScopeObserver(ScopeObserver observer) {
        if (observers != null) {
            observers.remove(observer);
        }
    }

    /**
     * Returns the subscope variable for the specified name
     *
     * @param id name of the variable. Should be a step/chart name.
     * @return null if not supported, or id is not an existing scope variable
     */
    public PyChartScope getSubScope(String id) {
        if (!supportsSubScopes()) {
            return null;
        }
        PyObject ret = __finditem__(id);
        // A key holding a plain value, not a scope, gives null just like a missing key.
        if (ret != null && ret instanceof PyChartScope) {
            return (PyChartScope) ret;
        }
        return null;
    }

    /**
     * Determine if this scope has a variable for the given key.
     */
    public boolean hasKey(Object key) {
        return has_key(Py.java2py(key));
    }

    /**
     * Set a variable for the given key to the given value
     */
    public void setVariable(final Object key, final Object value) {
        __setitem__(Py.java2py(key), Py.java2py(value));
    }

    @Override
    public void __setitem__(PyObject key, PyObject value) {
        // Wraps plain dictionaries so that everything stored as a dict is a subscope with observer
        // support.
        if (value instanceof PyDictionary && !(value instanceof PyChartScope)) {
            value = createFrom((PyDictionary) value);
        }

        // The old subscope must be read before super.__setitem__ replaces it, or its observers
        // would be lost.
        PyChartScope existing = value instanceof PyChartScope ? this.getSubScope(key.toString()) : null;

        super.__setitem__(key, value);
        // Observers hear of the new value before the old subscope's observers move over, so those
        // moved observers are notified separately inside transferObservers.
        notifyObservers(key, value);
        if (existing != null && existing != value) {
            transferObservers((PyChartScope) value, existing);
        }
    }

    protected void transferObservers(final PyChartScope newScope, final PyChartScope existing) {
        if (newScope == null || existing == null) {
            return;
        }
        // Depth first: the observers of matching nested subscopes, by key, move before this
        // level's own.
        for (Map.Entry<PyObject, PyObject> e : newScope.getMap().entrySet()) {
            PyObject k = e.getKey();
            PyObject v = e.getValue();
            if (v instanceof PyChartScope) {
                PyChartScope ex = existing.getSubScope(k.toString());
                // make sure that any registered scope observers get transferred to
                // the new subscope and its sub-subscopes.  These could be listeners
                // on variables that might still be active and therefore still need to be notified,
                // otherwise they'll never get GC'd
                if (ex != null) {
                    transferObservers((PyChartScope) v, ex);
                }
            }
        }
        // if the entire subscope is being overwritten, as in when repeat step restarts,
        // then any of the observers registered on the old scope should be moved to the new scope,
        // and the new scope notified that these observers were moved (they'll need to then attach to
        // the new scope object they expect to be in the parent scope's keyspace)
        if (existing.observers != null && !existing.observers.isEmpty()) {
            // The empty key tells moved observers that the whole scope was replaced and they must
            // re-attach.
            newScope.observers.addAll(existing.observers);
            newScope.notifyObservers("", newScope);
        }
    }

    @Override
    public PyObject __findattr_ex__(String name) {
        // Real attributes and methods come first, so a variable named like a dict method, for
        // example "keys", is only reachable by item access.
        PyObject superRet = super.__findattr_ex__(name);
        if (superRet != null) {
            return superRet;
        }
        return getMap().get(Py.newStringOrUnicode(name));
    }

    public void __setattr__(String name, PyObject value) {
        // Attribute assignment goes through __setitem__, so it wraps dictionaries and notifies
        // observers too.
        __setitem__(Py.newStringOrUnicode(name), value);
    }

    @Override
    public void __set__(PyObject obj, PyObject value) {
        super.__set__(obj, value);
    }

    protected void notifyObservers(PyObject key, PyObject value) {
        notifyObservers(key.asString(), value);
    }

    protected void notifyObservers(String key, PyObject value) {
        if (observers != null) {
            for (ScopeObserver o : observers) {
                o.observe(key, value);
            }
        }
    }

    /**
     * Returns a copy of this scope with a serializable parent scope and without callable values
     */
    public PyDictionary createSerializableVersion() {
        // The copy is shallow; only the parent is replaced by its own serializable version,
        // recursively up the chain.
        PyDictionary copy = copy();
        PyObject parentScope = __finditem__(Py.java2py(ChartScopeVariables.Parent));
        if (parentScope instanceof PyChartScope) {
            copy.put(ChartScopeVariables.Parent, ((PyChartScope) parentScope).createSerializableVersion());
        }
        // Only callables at this level are removed; callables inside nested subscopes stay.
        for (Iterator<Map.Entry<PyObject, PyObject>> iter = copy.getMap().entrySet().iterator(); iter.hasNext(); ) {
            if (iter.next().getValue().isCallable()) {
                iter.remove();
            }
        }
        return copy;
    }

    /**
     * Will create a deep snapshot of this PyChartScope, including any sub-scopes. This is suitable for seeding simulations
     *
     * @return A JSON representation of the state of this PyChartScope, its sub-scopes, and variables
     * @throws Exception
     */
    public JSONObject createSnapshot() throws Exception {
        final JSONObject json = new JSONObject();
        for (final Map.Entry<PyObject, PyObject> entry : this.getMap().entrySet()) {
            final String key = entry.getKey().toString();
            final PyObject value = entry.getValue();
            // A null Optional means "skip this key", which differs from a JSON null value.
            final Optional<Object> jsonValue = toJson(value);
            if (jsonValue != null) {
                // fromNullable may give absent, for example when __tojava__ returns null, and
                // get() then throws.
                json.put(key, jsonValue.get());
            }
        }
        return json;
    }

    /*
     * Helper function that takes in a PyObject and returns the equivalent JSON representation while recursively
     *      walking the objects contained within. This method will return null if the value cannot be turned into a JSON
     */
    protected Optional<Object> toJson(PyObject value) throws Exception {
        Object jsonValue;

        // Regardless of type, if PyObject value is None, it will be null
        if (value == null || value instanceof PyNone) {
            jsonValue = JSONObject.NULL;
        }
        // Walk PyChartScopes/PyDictionaries
        else if (value instanceof PyChartScope) {
            jsonValue = ((PyChartScope) value).createSnapshot();
        }
        // Skip loading any methods, as later we will not want to def s in the jython to seed scope variables
        else if (value.isCallable()) {
            // Intentionally return null to ensure that fn( ... ) blocks are not added as global to the scope of a
            // simulation
            return null;
        }
        // Recurse through all the contained elements of a list
        else if (value instanceof PyList) {
            JSONArray arry = new JSONArray();
            final PyList ppl = (PyList) value;
            for (final PyObject elem : ppl.getArray()) {
                final Optional<Object> eJ = toJson(elem);
                if (eJ != null) {
                    arry.put(eJ.get());
                }
            }
            jsonValue = arry;
        }
        // Special case check for PyObject instances, as these usually are the result of a __todict__, as a way to
        //      prepare a java class to be represented as a json. Thus, instead of defaulting to the classes of the
        //      client-side deserialization (which could be absent), look for the method to_JSON explicitly, which
        //      the subclasses should implement. This method is expected to return a string which is just the built
        //      json str of the subclass
        else if (value instanceof PyInstance || (value instanceof PyObject)) {
            final PyObject toJson = value.__findattr__("to_JSON".intern());
            if (toJson != null && toJson.isCallable()) {
                final String val = toJson.__call__().toString();
                // to_JSON must return a JSON object string; an array or malformed text throws
                // JSONException.
                jsonValue = new JSONObject(val);
                final PyObject pyClass = value.fastGetClass();
                final String cls = pyClass instanceof PyClass ? ((PyClass) pyClass).__name__ : pyClass.toString();
                ((JSONObject) jsonValue).put("__type__", cls);
            } else {
                // At this point, we've encountered some arbitrary python object, so fall back to jython's
                //      internal java->py->java conversion
                jsonValue = value.__tojava__(Object.class);
            }
        }
        // Fall back to jython's internal conversion
        else {
            jsonValue = value.__tojava__(Object.class);
        }
        return Optional.fromNullable(jsonValue);
    }

    /*
     * For now, we don't want to allow an arbitrary python object to be seeded into a PyScope, as really all
     *      variables should correspondingly be handled in the PyScope or provided by the classpath of the
     *      python engine the chart may be executed within
     */
    public void insert(JSONObject json) {
        // Nested objects become subscopes and arrays become PyLists; array items are not walked
        // further, so objects inside arrays are converted by Py.java2py as they are.
        Iterator itr = json.keys();
        while (itr.hasNext()) {
            final String key = itr.next().toString();
            Object v = json.opt(key);
            if (v instanceof JSONObject) {
                final PyChartScope sub = new PyChartScope();
                sub.insert((JSONObject) v);
                v = sub;
            } else if (v instanceof JSONArray) {
                JSONArray jsa = (JSONArray) v;
                PyObject[] objs = new PyObject[jsa.length()];
                for (int i = 0; i < jsa.length(); i++) {
                    try {
                        objs[i] = Py.java2py(jsa.get(i));
                    } catch (JSONException ex) {
                        // An unreadable element leaves a null slot in the array passed to PyList.
                        objs[i] = null;
                    }
                }
                v = new PyList(objs);
            } else if (JSONObject.NULL.equals(v)) {
                v = Py.None;
            }
            setVariable(key, v);
        }
    }


    public HashMap<Object, Object> getSerializableMap() {
        HashMap<Object, Object> chartScopeMap = new HashMap<>();
        for (Map.Entry<PyObject, PyObject> entry : getMap().entrySet()) {
            // abortCause is stored as its string form; other values are kept as PyObjects,
            // untouched.
            if ("abortCause".equals(entry.getKey().toString())) {
                chartScopeMap.put(entry.getKey(), entry.getValue().toString());
            } else {
                chartScopeMap.put(entry.getKey(), entry.getValue());
            }
        }
        return chartScopeMap;
    }


}
