package com.garvozo.sfc.util;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.sfc.ChartInstance;
import com.garvozo.sfc.api.PyChartScope;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.json.JSONObject;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyObject;

/**
 * PyFunctionalChartScope wraps a {@link PyChartScope} and {@link ChartInstance}
 * to provide access to new 'virtual' scope variables.
 * These variables are computed each time they are accessed.
 *
 * @deprecated Use {@link PyChartScope} directly
 */
@Deprecated(since = "8.1.43")
public class PyFunctionalChartScope extends PyChartScope
{
    private static final long serialVersionUID = 8388980542453075942L;

    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build(PyFunctionalChartScope.class);

    /**
     * Functions and instance are transient, so after deserialization only the plain map remains.
     * Also, readObject does not rebuild these fields, so functions stays null afterwards.
     */
    private transient final Map<String, Function<ChartInstance, Object>> functions;
    private transient ChartInstance chartInstance;

    public PyFunctionalChartScope()
    {
        this(null);
    }

    public PyFunctionalChartScope(ChartInstance instance )
    {
        this( instance, new HashMap<>() );
    }

    public PyFunctionalChartScope(ChartInstance instance, Map<PyObject, PyObject> scopeMap )
    {
        super( scopeMap );
        functions = new HashMap<>();
        // A null instance is allowed; functional variables stay hidden until setChartInstance is
        // called.
        chartInstance = instance;
    }

    /**
     * Associate this virtual variable to an arbitrary function.
     * You still need to set the ChartInstance object using
     * {@link #setChartInstance}.
     *
     * This variable is not available as a 'normal' entry in
     * this Map. You do not call {@code pySetUniqueItem} or {@code pySetItem}
     * to set the value, calling those functions instead updates the
     * underlying map, but will be superseded by this virtual variable.
     *
     * If you call these functions, the prior object will be
     * displayed when accessing through the normal map, but
     * the function result is displayed when using the scope
     * as a Python object through the 'scope.variable' calls.
     *
     * @param name is how this variable is named in the embedded Map.
     * @param function must return your desired object.
     *
     */
    public void setFunctionalVariable(String name, Function<ChartInstance, Object> function)
    {
        functions.put(name, function);
    }


    /**
     * Sets the chart instance that is passed to all functional variables.
     * @param chartInstance is the chart instance used by the functional variables.
     */
    public void setChartInstance( ChartInstance chartInstance )
    {
        this.chartInstance = chartInstance;
    }

    /**
     * This function is called when attempting to access the contents of the
     * scope as a Python object's attributes.
     *
     * <pre>
     *     Python example:
     *     >>> class MyObject:
     *     ...   def __findattr_ex__(self, name):
     *     ...     return "attr_" + name
     *     ...
     *     >>> o = MyObject()
     *     >>> o.foo
     *     'attr_foo'
     *     >>> o.bar
     *     'attr_bar'
     * </pre>
     *
     * If a chart instance is set and the variable name matches
     * a functional variable, the function result is returned.
     * Otherwise the variable is returned from the original map.
     *
     * @param name of variable to locate
     * @return value associated with the given name.
     */
    @Override
    public PyObject __findattr_ex__( String name )
    {
        // With no chart instance, a functional name falls back to the stored map value, so a plain
        // entry under the same name shows through.
        Function<ChartInstance, Object> funct = Objects.isNull(chartInstance) ? null : functions.get( name );

        // The function runs on every attribute access; nothing is cached.
        return Objects.isNull( funct ) ? super.__findattr_ex__( name ) : Py.java2py( funct.apply( chartInstance ) );
    }

    /**
     * Returns a copy of the current scope, including any functional variables.
     *
     * @return PyFunctionalChartScope containing a copy.
     */
    @Override
    public PyDictionary copy()
    {
        // The new copy is built on the map returned by getMap, and the same function objects are
        // shared, not duplicated.
        PyFunctionalChartScope copy = new PyFunctionalChartScope( chartInstance, super.getMap() );
        functions.forEach(copy::setFunctionalVariable);
        return copy;
    }

    /**
     * This function is called when using the <b>in</b> Python function
     * to determine if the key is found in the scope.
     *<pre>
     *     Python example
     *     >>> if key in scope:
     *</pre>
     *
     * @param key is the key to find in the scope
     * @return true if found, false otherwise
     */
    @Override
    public boolean hasKey(Object key)
    {
        // Keys are matched as strings against function names. This ignores whether an instance is
        // set, so a key can report as present while attribute access still reads the stored map.
        return (functions != null && functions.containsKey(TypeUtilities.toString(key))) || super.hasKey(key);
    }

    /**
     * Adds the current values of the functional variables to the snapshot
     * of the underlying scope.
     * @return JSONObject containing serialized scope data.
     */
    @Override
    public JSONObject createSnapshot() throws Exception
    {
        JSONObject json = super.createSnapshot();
        for (Map.Entry<String, Function<ChartInstance, Object>> e : functions.entrySet()) {
            String k = e.getKey();
            // The value is converted as attribute access converts it, so plain text such as a
            // path stays a string.
            PyObject v = Py.java2py(e.getValue().apply(chartInstance));
            Optional<Object> value = toJson(v);
            // Values that toJson cannot convert are left out rather than written as null. A
            // present value replaces any stored entry with the same key.
            if (value.isPresent())
            {
                json.put(k, value.get());
            }
        }
        return json;
    }

    @Override
    public HashMap<Object, Object> getSerializableMap()
    {
        HashMap<Object, Object> res = super.getSerializableMap();
        // Each function is applied with the current instance, which may be null, and its result
        // overwrites any stored entry of the same name.
        functions.forEach( (k, v) -> res.put(k, v.apply(chartInstance)));
        return res;
    }

    private void readObject( ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Runs after default deserialization. Since functions is transient and null at this point,
        // the __findattr_ex__ calls in the log statement throw when chartInstance is set; with
        // chartInstance null, which a freshly deserialized object has, they read the stored map
        // values.
        in.defaultReadObject();
        LOGGER.warnf("Deserialized deprecated %s object for SFC(chartPath=%s, instanceId=%s) which could affect functionality. " +
            "SFC most likely persisted from an older version of Ignition. It is recommended to restart the SFC to correct this behavior.",
                getClass().getName(), __findattr_ex__("chartPath"), __findattr_ex__("instanceId"));
    }
}
