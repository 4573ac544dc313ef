// Stand-in for the host platform's comparison operator, written and read by its symbol.
package com.garvozo.ignition.common;

public enum ComparisonOperator {
    Equal("="),
    NotEqual("!="),
    LessThan("<"),
    LessThanOrEqual("<="),
    GreaterThan(">"),
    GreaterThanOrEqual(">=");

    private final String symbol;

    ComparisonOperator(String symbol) {
        this.symbol = symbol;
    }

    /** The operator for a symbol or a constant name, or null. */
    public static ComparisonOperator fromString(String s) {
        String t = s == null ? "" : s.trim();
        for (ComparisonOperator op : values()) {
            if (op.symbol.equals(t) || op.name().equalsIgnoreCase(t)) {
                return op;
            }
        }
        return null;
    }

    public boolean evaluate(Number a, Number b) {
        return test(Double.compare(a.doubleValue(), b.doubleValue()));
    }

    public boolean evaluate(String a, String b) {
        if (a == null || b == null) {
            return this == Equal ? a == b : this == NotEqual && a != b;
        }
        return test(a.compareTo(b));
    }

    private boolean test(int c) {
        switch (this) {
            case Equal: return c == 0;
            case NotEqual: return c != 0;
            case LessThan: return c < 0;
            case LessThanOrEqual: return c <= 0;
            case GreaterThan: return c > 0;
            default: return c >= 0;
        }
    }

    @Override
    public String toString() {
        return symbol;
    }
}
