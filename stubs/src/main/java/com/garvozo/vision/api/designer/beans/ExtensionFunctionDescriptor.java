// Stand-in for the host platform's description of a component's extension function: name, return type, text, arguments, default body.
package com.garvozo.vision.api.designer.beans;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExtensionFunctionDescriptor {
    private final String name;
    private final Class<?> returnType;
    private final String description;
    private final Map<String, String> args;
    private final String defaultImpl;

    private ExtensionFunctionDescriptor(Builder b) {
        this.name = b.name;
        this.returnType = b.returnType;
        this.description = b.description;
        this.args = Collections.unmodifiableMap(new LinkedHashMap<>(b.args));
        this.defaultImpl = b.defaultImpl;
    }

    public static Builder newFunction(String name) {
        return new Builder(name);
    }

    public String getName() {
        return name;
    }

    public Class<?> getReturnType() {
        return returnType;
    }

    public String getDescription() {
        return description;
    }

    /** The arguments after "self" in order, name to description. */
    public Map<String, String> getArgs() {
        return args;
    }

    public String getDefaultImpl() {
        return defaultImpl;
    }

    public static class Builder {
        private final String name;
        private Class<?> returnType = Void.class;
        private String description = "";
        private final Map<String, String> args = new LinkedHashMap<>();
        private String defaultImpl = "pass";

        private Builder(String name) {
            this.name = name;
        }

        public Builder returns(Class<?> type) {
            returnType = type;
            return this;
        }

        public Builder description(String text) {
            description = text;
            return this;
        }

        public Builder arg(String argName, String argDescription) {
            args.put(argName, argDescription);
            return this;
        }

        public Builder defaultImpl(String body) {
            defaultImpl = body;
            return this;
        }

        public ExtensionFunctionDescriptor build() {
            return new ExtensionFunctionDescriptor(this);
        }
    }
}
