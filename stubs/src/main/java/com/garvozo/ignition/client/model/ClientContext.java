// Stand-in for the host platform's client context: the client's modules, executor, scripting, expression functions and deserialization.
package com.garvozo.ignition.client.model;

import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.expressions.DefaultFunctionFactory;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;

import org.slf4j.Logger;

public interface ClientContext extends CommonContext {
    /** The client hook of the module, or null when the module is not in this client. */
    Object getModule(String moduleId);

    ExecutionManager getExecutionManager();

    /** The client's script manager (system.* of the client scope). */
    ScriptManager getScriptManager();

    /** The functions expressions typed in this client may call: the host's built-in ones. */
    default FunctionFactory getExpressionFunctionFactory() {
        return DefaultFunctionFactory.getSharedInstance();
    }

    /** The first object of what the gateway serialized with XMLSerializer; a failure is logged and thrown. */
    default Object deserialize(byte[] bytes, Logger log) throws SerializationException {
        try {
            return new XMLDeserializer().deserialize(bytes).getRootObjects().get(0);
        } catch (SerializationException | RuntimeException e) {
            log.error("Unable to deserialize {} bytes from the gateway", bytes == null ? 0 : bytes.length, e);
            throw e;
        }
    }
}
