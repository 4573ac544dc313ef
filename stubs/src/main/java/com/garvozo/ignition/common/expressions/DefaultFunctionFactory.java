// Stand-in for the host platform's built-in expression functions: a small real set (logic, math, string, casting, date).
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.functions.BaseFunction;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DefaultFunctionFactory implements FunctionFactory {
    private static final DefaultFunctionFactory SHARED = new DefaultFunctionFactory();

    private final Map<String, Function> functions = new LinkedHashMap<>();
    private final Map<String, Set<String>> categories = new LinkedHashMap<>();

    private DefaultFunctionFactory() {
        add("Logic", "if", 3, 3, Object.class, "condition, trueReturn, falseReturn", args -> {
            QualifiedValue c = args[0].execute();
            if (!c.getQuality().isGood()) {
                return new BasicQualifiedValue(null, c.getQuality());
            }
            return args[Boolean.TRUE.equals(TypeUtilities.toBool(c.getValue())) ? 1 : 2].execute();
        });
        add("Math", "abs", 1, 1, Number.class, "number", values(v -> v[0] == null ? null : abs(TypeUtilities.toNumber(v[0]))));
        add("Math", "min", 2, 2, Number.class, "a, b", values(v -> pick(v, true)));
        add("Math", "max", 2, 2, Number.class, "a, b", values(v -> pick(v, false)));
        add("String", "len", 1, 1, Integer.class, "string",
            values(v -> v[0] == null ? 0 : v[0] instanceof Collection<?> c ? c.size() : TypeUtilities.toString(v[0]).length()));
        add("String", "toStr", 1, 2, String.class, "value[, failover]", values(v -> cast(v, TypeUtilities::toString)));
        add("Type Casting", "toInt", 1, 2, Integer.class, "value[, failover]", values(v -> cast(v, x -> {
            Number n = TypeUtilities.toNumber(x);
            return n instanceof Integer || n instanceof Long ? n.intValue() : (int) Math.round(n.doubleValue());
        })));
        add("Type Casting", "toFloat", 1, 2, Double.class, "value[, failover]",
            values(v -> cast(v, x -> TypeUtilities.toNumber(x).doubleValue())));
        // In this stub the optional poll rate is ignored: the date is taken only when the
        // expression is evaluated, and nothing re-evaluates it. The platform's now() re-evaluates
        // on that rate, once a second when no rate is given.
        add("Date and Time", "now", 0, 1, Date.class, "[pollRate]", values(v -> new Date()));
    }

    public static DefaultFunctionFactory getSharedInstance() {
        return SHARED;
    }

    private void add(String category, String name, int minArgs, int maxArgs, Class<?> type, String doc, Body body) {
        functions.put(name, new BaseFunction() {
            @Override
            public void initArgs(Expression[] args) throws ExpressionException {
                if (args.length < minArgs || args.length > maxArgs) {
                    throw new ExpressionException(String.format("Function '%s' expects %s argument(s), got %d", name,
                        minArgs == maxArgs ? minArgs : minArgs + " to " + maxArgs, args.length));
                }
            }

            @Override
            public QualifiedValue execute(Expression[] args) throws ExpressionException {
                return body.apply(args);
            }

            @Override
            public Class<?> getType() {
                return type;
            }

            @Override
            public String getArgDocString() {
                return doc;
            }
        });
        categories.computeIfAbsent(category, k -> new LinkedHashSet<>()).add(name);
    }

    @Override
    public Function getFunction(String name) {
        return functions.get(name);
    }

    @Override
    public Set<String> getFunctionNames() {
        return Collections.unmodifiableSet(functions.keySet());
    }

    @Override
    public Set<String> getCategories() {
        return Collections.unmodifiableSet(categories.keySet());
    }

    @Override
    public Set<String> getFunctionsInCategory(String category) {
        return Collections.unmodifiableSet(categories.getOrDefault(category, Set.of()));
    }

    /** A function body over the argument expressions. */
    @FunctionalInterface
    private interface Body {
        QualifiedValue apply(Expression[] args) throws ExpressionException;
    }

    /** A function body over the argument values. */
    @FunctionalInterface
    private interface ValueBody {
        Object apply(Object[] values) throws ExpressionException;
    }

    /** Evaluates every argument, then the body; the result carries the worst argument quality. */
    private static Body values(ValueBody body) {
        return args -> {
            Object[] values = new Object[args.length];
            QualityCode quality = QualityCode.Good;
            for (int i = 0; i < args.length; i++) {
                QualifiedValue qv = args[i].execute();
                values[i] = qv.getValue();
                quality = qv.getQuality().ordinal() > quality.ordinal() ? qv.getQuality() : quality;
            }
            try {
                return new BasicQualifiedValue(body.apply(values), quality);
            } catch (ExpressionException | ClassCastException e) {
                if (!quality.isGood()) {
                    return new BasicQualifiedValue(null, quality);
                }
                throw e instanceof ExpressionException ee ? ee : new ExpressionException(e.getMessage(), e);
            }
        };
    }

    private static Object abs(Number n) {
        if (n instanceof Integer i) {
            return Math.abs(i);
        } else if (n instanceof Long l) {
            return Math.abs(l);
        }
        return Math.abs(n.doubleValue());
    }

    private static Object pick(Object[] v, boolean min) {
        if (v[0] == null || v[1] == null) {
            return null;
        }
        Number a = TypeUtilities.toNumber(v[0]);
        Number b = TypeUtilities.toNumber(v[1]);
        int c = Double.compare(a.doubleValue(), b.doubleValue());
        return (c <= 0) == min ? a : b;
    }

    /** The cast first value; on null or failure the failover (second argument) if there is one. */
    private static Object cast(Object[] v, java.util.function.Function<Object, Object> cast) {
        try {
            if (v[0] != null) {
                return cast.apply(v[0]);
            }
        } catch (ClassCastException e) {
            if (v.length < 2) {
                throw e;
            }
        }
        return v.length > 1 ? v[1] : null;
    }
}
