/*
 * Converts a chart scope to and from a protobuf message by going through a PyDictionary and the
 * dictionary serializer. Writing copies each entry as-is, except abortCause, which is stored as
 * its string form. Reading rebuilds activeSteps as nested PyChartScope objects and copies every
 * other entry unchanged.
 */
package com.garvozo.sfc.distributed.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.gateway.gan.protoserializers.PyDictionarySerializer;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.sfc.api.PyChartScope;
import com.garvozo.sfc.rpc.proto.gen.PyChartScopeProto;

import org.python.core.PyDictionary;

public class PyChartScopeSerializer
    implements ProtobufSerializable<PyChartScope, PyChartScopeProto.PyChartScopePB> {

    private final PyDictionarySerializer dictSerializer = new PyDictionarySerializer();

    @Override
    public PyChartScopeProto.PyChartScopePB getProtoMsgInstance() {
        return PyChartScopeProto.PyChartScopePB.getDefaultInstance();
    }

    @Override
    public PyChartScopeProto.PyChartScopePB toProtobufMessage(PyChartScope chartScope) throws ProtobufSerializationException {
        var dictionary = new PyDictionary();
        for (var entry : chartScope.getMap().entrySet()) {
            // Keys are matched by their toString. The abortCause value is replaced by its
            // toString, so after a round trip it comes back as a string and not as the original
            // object.
            if ("abortCause".equals(entry.getKey().toString())) {
                dictionary.put(entry.getKey(), entry.getValue().toString());
            } else {
                dictionary.put(entry.getKey(), entry.getValue());
            }
        }

        return PyChartScopeProto.PyChartScopePB.newBuilder()
            .setScope(dictSerializer.toProtobufMessage(dictionary))
            .build();
    }

    @Override
    public PyChartScope fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        var pb = (PyChartScopeProto.PyChartScopePB) theMessage;
        var dict = dictSerializer.fromProtobufMessage(pb.getScope());

        var scope = new PyChartScope();
        for (var entry : dict.getMap().entrySet()) {
            // The activeSteps value and each step within it must deserialize as PyDictionary, or
            // the casts throw ClassCastException. For example, activeSteps {stepA: {x: 1}} becomes
            // a PyChartScope mapping stepA to a PyChartScope holding x = 1.
            if ("activeSteps".equals(entry.getKey().toString())) {
                var activeStepsScope = new PyChartScope();

                var activeSteps = (PyDictionary) entry.getValue();
                for (var activeStepEntry : activeSteps.getMap().entrySet()) {
                    var activeStep = (PyDictionary) activeStepEntry.getValue();

                    var stepScope = new PyChartScope();
                    for (var stepVariable : activeStep.getMap().entrySet()) {
                        stepScope.put(stepVariable.getKey(), stepVariable.getValue());
                    }

                    activeStepsScope.put(activeStepEntry.getKey(),stepScope);
                }

                scope.put(entry.getKey(), activeStepsScope);
            } else {
                // Every entry other than activeSteps keeps the value the dictionary serializer
                // produced, including nested dictionaries.
                scope.put(entry.getKey(), entry.getValue());
            }
        }

        return scope;
    }
}
