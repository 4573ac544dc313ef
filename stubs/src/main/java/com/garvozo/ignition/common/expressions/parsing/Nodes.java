// Stand-in for the host platform's expression-language nodes: the operators and function calls ELParserHarness builds.
package com.garvozo.ignition.common.expressions.parsing;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

final class Nodes {
    private static final List<String> COMPARISONS = List.of("=", "!=", "<", ">", "<=", ">=");

    private Nodes() {
    }

    @FunctionalInterface
    interface Compute {
        Object get() throws ExpressionException;
    }

    /** A node with child expressions: connects, starts and stops them along with itself. */
    abstract static class Composite extends AbstractExpression {
        final Expression[] children;

        Composite(Expression... children) {
            this.children = children;
        }

        @Override
        public void connect(CommonContext context, InteractionListener updateListener) {
            super.connect(context, updateListener);
            for (Expression child : children) {
                child.connect(context, () -> {
                    if (this.updateListener != null) {
                        this.updateListener.childInteractionUpdated();
                    }
                });
            }
        }

        @Override
        public void startup() {
            for (Expression child : children) {
                child.startup();
            }
        }

        @Override
        public void shutdown() {
            for (Expression child : children) {
                child.shutdown();
            }
        }

        @Override
        public void disconnect() {
            super.disconnect();
            for (Expression child : children) {
                child.disconnect();
            }
        }
    }

    static final class Unary extends Composite {
        private final String op;

        Unary(String op, Expression operand) {
            super(operand);
            this.op = op;
        }

        @Override
        public QualifiedValue execute() throws ExpressionException {
            QualifiedValue v = children[0].execute();
            return result(v.getQuality(), () -> v.getValue() == null ? null
                : op.equals("!") ? (Object) !truth(v.getValue()) : arith("*", -1, v.getValue()));
        }

        @Override
        public Class<?> getType() {
            return op.equals("!") ? Boolean.class : Number.class;
        }

        @Override
        public String getOpName() {
            return op;
        }

        @Override
        public String toString() {
            return op + children[0];
        }
    }

    static final class Binary extends Composite {
        private final String op;
        private final boolean logic;

        Binary(String op, Expression left, Expression right) {
            super(left, right);
            this.op = op;
            this.logic = op.equals("&&") || op.equals("||");
        }

        @Override
        public QualifiedValue execute() throws ExpressionException {
            QualifiedValue l = children[0].execute();
            boolean or = op.equals("||");
            if (logic && l.getQuality().isGood() && truth(l.getValue()) == or) {
                return new BasicQualifiedValue(or, QualityCode.Good);
            }
            QualifiedValue r = children[1].execute();
            return result(worst(l.getQuality(), r.getQuality()), () -> apply(l.getValue(), r.getValue()));
        }

        private Object apply(Object a, Object b) throws ExpressionException {
            if (logic) {
                return op.equals("&&") ? truth(a) && truth(b) : truth(a) || truth(b);
            } else if (COMPARISONS.contains(op)) {
                return compare(op, a, b);
            }
            return arith(op, a, b);
        }

        @Override
        public Class<?> getType() {
            if (logic || COMPARISONS.contains(op)) {
                return Boolean.class;
            }
            Class<?> a = children[0].getType();
            Class<?> b = children[1].getType();
            if (!op.equals("+") || Number.class.isAssignableFrom(a) && Number.class.isAssignableFrom(b)) {
                return Number.class;
            }
            return a == String.class || b == String.class ? String.class : Object.class;
        }

        @Override
        public String getOpName() {
            return op;
        }

        @Override
        public String toString() {
            return "(" + children[0] + " " + op + " " + children[1] + ")";
        }
    }

    static final class Call extends Composite {
        private final String name;
        private final Function function;

        Call(String name, Function function, Expression[] args) {
            super(args);
            this.name = name;
            this.function = function;
        }

        @Override
        public QualifiedValue execute() throws ExpressionException {
            try {
                QualifiedValue v = function.execute(children);
                return v == null ? new BasicQualifiedValue(null) : v;
            } catch (ClassCastException e) {
                throw new ExpressionException(name + "(): " + e.getMessage(), e);
            }
        }

        @Override
        public Class<?> getType() {
            return function.getType();
        }

        @Override
        public String getOpName() {
            return name;
        }

        @Override
        public String toString() {
            return name + Arrays.stream(children).map(String::valueOf).collect(Collectors.joining(", ", "(", ")"));
        }
    }

    /** The computed value with the given quality; when the quality is not Good, a failed computation gives null. */
    static QualifiedValue result(QualityCode quality, Compute compute) throws ExpressionException {
        try {
            return new BasicQualifiedValue(compute.get(), quality);
        } catch (ExpressionException | ClassCastException | ArithmeticException e) {
            if (!quality.isGood()) {
                return new BasicQualifiedValue(null, quality);
            }
            throw e instanceof ExpressionException ee ? ee : new ExpressionException(e.getMessage(), e);
        }
    }

    static QualityCode worst(QualityCode a, QualityCode b) {
        return a.ordinal() >= b.ordinal() ? a : b;
    }

    static boolean truth(Object v) throws ExpressionException {
        try {
            return Boolean.TRUE.equals(TypeUtilities.toBool(v));
        } catch (ClassCastException e) {
            throw new ExpressionException("Not a boolean: '" + v + "'", e);
        }
    }

    static boolean integral(Number n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }

    /** + - * / % ; null gives null, + joins when a side is a String, integral operands stay integral. */
    static Object arith(String op, Object a, Object b) throws ExpressionException {
        if (a == null || b == null) {
            return null;
        } else if (op.equals("+") && (a instanceof String || b instanceof String)) {
            return TypeUtilities.toString(a) + TypeUtilities.toString(b);
        }
        Number x = TypeUtilities.toNumber(a);
        Number y = TypeUtilities.toNumber(b);
        if ((op.equals("/") || op.equals("%")) && y.doubleValue() == 0) {
            throw new ExpressionException("Division by zero: " + a + " " + op + " " + b);
        }
        if (integral(x) && integral(y)) {
            long l = x.longValue();
            long r = y.longValue();
            try {
                long v = switch (op) {
                    case "+" -> Math.addExact(l, r);
                    case "-" -> Math.subtractExact(l, r);
                    case "*" -> Math.multiplyExact(l, r);
                    case "/" -> l / r;
                    default -> l % r;
                };
                if (!(x instanceof Long) && !(y instanceof Long) && v == (int) v) {
                    return (int) v;
                }
                return v;
            } catch (ArithmeticException overflow) {
                // falls back to double arithmetic
            }
        }
        double l = x.doubleValue();
        double r = y.doubleValue();
        return switch (op) {
            case "+" -> l + r;
            case "-" -> l - r;
            case "*" -> l * r;
            case "/" -> l / r;
            default -> l % r;
        };
    }

    static boolean compare(String op, Object a, Object b) {
        if (op.equals("=") || op.equals("!=")) {
            boolean equal = a == null || b == null ? a == b : a.getClass() == b.getClass() ? a.equals(b) : order(a, b) == 0;
            return equal == op.equals("=");
        } else if (a == null || b == null) {
            return false;
        }
        int c = order(a, b);
        return switch (op) {
            case "<" -> c < 0;
            case ">" -> c > 0;
            case "<=" -> c <= 0;
            default -> c >= 0;
        };
    }

    /** Numbers (and text read as a number against one) numerically, same-class Comparables natively, else text. */
    @SuppressWarnings("unchecked")
    private static int order(Object a, Object b) {
        Number x = asNumber(a, b);
        Number y = asNumber(b, a);
        if (x != null && y != null) {
            return integral(x) && integral(y) ? Long.compare(x.longValue(), y.longValue())
                : Double.compare(x.doubleValue() + 0.0, y.doubleValue() + 0.0);
        } else if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return TypeUtilities.toString(a).compareTo(TypeUtilities.toString(b));
    }

    private static Number asNumber(Object v, Object other) {
        if (v instanceof Number n) {
            return n;
        } else if (other instanceof Number) {
            try {
                return TypeUtilities.toNumber(v);
            } catch (ClassCastException e) {
                return null;
            }
        }
        return null;
    }
}
