/*
 * PyFunctionalChartScope layers named supplier functions over the PyChartScope map. Attribute
 * lookup, key checks, snapshots and serializable maps check the suppliers first and evaluate them
 * at read time, falling back to the inherited map otherwise. Copies are built from getMap() and
 * re-register each supplier. Proto encoding writes the current "state" and "running" values into
 * the map before encoding it, and decoding rebuilds a scope from that map alone.
 */
package com.garvozo.sfc.api;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.rpc.proto.ObjectSerializers;
import com.garvozo.ignition.common.rpc.proto.ProtoSerializationException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyObject;

/**
 * Scope that extends the basic PyChartScope with the ability to "set" supplier functions. These are
 * set and gotten just like regular variables, but the values are always dynamic from the supplier functions.
 * Calling the get function on a supplier function variable will return Py.java2py(supplier.get()).
 *
 * Currently, this is only being used for state and running functional variables.
 */
public class PyFunctionalChartScope extends PyChartScope {

    /**
     * Suppliers are evaluated on each read, so no supplier result is stored here; transient keeps
     * them out of Java serialization.
     */
    private final transient Map<String, Supplier<Object>> suppliers = new HashMap<>();

    public PyFunctionalChartScope() {
        this(new HashMap<>());
    }

    public PyFunctionalChartScope(Map<PyObject, PyObject> map) {
        super(map);
    }

    public void setFunctionalVariable(String name, Supplier<Object> supplier) {
        suppliers.put(name, supplier);
    }

    @Override
    public PyObject __findattr_ex__(String name) {
        Supplier<Object> supplier = suppliers.get(name);
        // A supplier registered under a name shadows any map entry with the same name, and its
        // result is converted with Py.java2py on every access.
        return Objects.isNull(supplier) ? super.__findattr_ex__(name) : Py.java2py(supplier.get());
    }

    @Override
    public PyDictionary copy() {
        PyFunctionalChartScope other = new PyFunctionalChartScope(getMap());
        suppliers.forEach(other::setFunctionalVariable);
        return other;
    }

    @Override
    public boolean hasKey(Object key) {
        // Supplier names are matched against the key's string form; otherwise the inherited map
        // decides.
        return suppliers.containsKey(TypeUtilities.toString(key)) || super.hasKey(key);
    }

    @Override
    public JSONObject createSnapshot() throws Exception {
        JSONObject json = super.createSnapshot();

        for (Map.Entry<String, Supplier<Object>> entry : suppliers.entrySet()) {
            String key = entry.getKey();
            // The supplier's value is converted as attribute access converts it, so plain text
            // stays a string.
            PyObject value = Py.java2py(entry.getValue().get());

            // Values that toJson cannot convert are left out, and a supplier key overwrites a
            // same-named entry already placed by the superclass snapshot.
            Optional<Object> jsonValue = super.toJson(value);

            if (jsonValue.isPresent()) {
                json.put(key, jsonValue.get());
            }
        }

        return json;
    }

    @Override
    public HashMap<Object, Object> getSerializableMap() {
        HashMap<Object, Object> res = super.getSerializableMap();
        // Supplier results go in as unconverted Java objects and replace any same-named map entry.
        suppliers.forEach((name, supplier) -> res.put(name, supplier.get()));

        return res;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PyFunctionalChartScope that)) return false;
        if (!super.equals(o)) return false;
        // Suppliers are compared with their own equals, so scopes with equal maps but different
        // supplier objects are unequal.
        return suppliers.equals(that.suppliers);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + suppliers.hashCode();
        return result;
    }

    public static class ProtoSerializationDelegate extends ObjectSerializers.UnsafeObjectProtoSerializer<PyFunctionalChartScope> {

        private final ObjectSerializers.UnsafeObjectProtoSerializer<Map> mapSerializer = ObjectSerializers.forUnsafeObject(Map.class);

        public ProtoSerializationDelegate() {
            super(PyFunctionalChartScope.class);
        }

        @Override
        public PyFunctionalChartScope decode(byte[] serialized) throws ProtoSerializationException {
            // The decoded scope has no suppliers; "state" and "running" come back as ordinary map
            // entries.
            return new PyFunctionalChartScope(mapSerializer.decode(serialized));
        }

        @Override
        public byte[] encode(PyFunctionalChartScope object) throws ProtoSerializationException {
            var map = object.getMap();

            // Both "state" and "running" suppliers must be registered, yielding an Integer and a
            // boolean, or these casts and lookups throw.
            map.put(Py.newString("state"), Py.newInteger((Integer) object.suppliers.get("state").get()));
            map.put(Py.newString("running"), Py.newBoolean((boolean)object.suppliers.get("running").get()));
            return mapSerializer.encode(map);
        }
    }

}
