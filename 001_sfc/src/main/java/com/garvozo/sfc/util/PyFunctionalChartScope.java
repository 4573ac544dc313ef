package com.garvozo.sfc.util;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.sfc.ChartInstance;
import com.garvozo.sfc.api.PyChartScope;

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
 * Extension of the chart scope class to support calling functions as if they were static values.
 * The functions are called when evaluating expressions to pull in late bound values.
 */
public class PyFunctionalChartScope extends PyChartScope {
    private final transient Map<String, Function<ChartInstance, Object>> functions = new HashMap<>();

    private transient ChartInstance chartInstance;

    public PyFunctionalChartScope() {
        this(null);
    }

    public PyFunctionalChartScope(ChartInstance chartInstance) {
        this(chartInstance, new HashMap<>());
    }

    public PyFunctionalChartScope(ChartInstance chartInstance, Map<PyObject, PyObject> map) {
        super(map);
        this.chartInstance = chartInstance;
    }

    /**
     * Registers a function capable of resolving a value from the chart instance.
     *
     * @param name     the name of the variable
     * @param function the function that will resolve the value
     */
    public void setFunctionalVariable(String name, Function<ChartInstance, Object> function) {
        this.functions.put(name, function);
    }

    /**
     * Sets the current chart instance to use functions against.
     *
     * @param chartInstance the instance
     */
    public void setChartInstance(ChartInstance chartInstance) {
        this.chartInstance = chartInstance;
    }

    @Override
    public PyObject __findattr_ex__(String name) {
        // Functions are ignored until a chart instance is set, and plain attribute lookup is used
        // instead. A registered function shadows any stored entry with the same name.
        Function<ChartInstance, Object> function = Objects.isNull(chartInstance) ? null : functions.get(name);

        return Objects.isNull(function)
            ? super.__findattr_ex__(name)
            : Py.java2py(function.apply(chartInstance));
    }

    @Override
    public PyDictionary copy() {
        // The copy shares the same chart instance and function objects but copies the stored map.
        PyFunctionalChartScope other = new PyFunctionalChartScope(chartInstance, getMap());
        this.functions.forEach(other::setFunctionalVariable);
        return other;
    }

    @Override
    public boolean hasKey(Object key) {
        // Keys are compared by their string form, so non-string keys match a function only through
        // TypeUtilities.toString.
        return functions.containsKey(TypeUtilities.toString(key)) || super.hasKey(key);
    }

    @Override
    public JSONObject createSnapshot() throws Exception {
        JSONObject json = super.createSnapshot();

        for (Map.Entry<String, Function<ChartInstance, Object>> entry : functions.entrySet()) {
            String key = entry.getKey();
            // The function result is converted as attribute access converts it, so plain text
            // such as a path stays a string.
            PyObject value = Py.java2py(entry.getValue().apply(chartInstance));

            Optional<Object> jsonValue = toJson(value).toJavaUtil();
            // Values with no JSON form are left out of the snapshot rather than stored as null.
            if (jsonValue.isPresent()) {
                json.put(key, jsonValue.get());
            }
        }

        return json;
    }

    @Override
    public HashMap<Object, Object> getSerializableMap() {
        HashMap<Object, Object> res = super.getSerializableMap();
        // Function values are computed at serialization time and override any stored entry with
        // the same name. This runs even when chartInstance is null, in which case the functions
        // receive null.
        functions.forEach((name, function) -> res.put(name, function.apply(chartInstance)));
        return res;
    }
}
