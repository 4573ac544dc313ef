// Stand-in for the host platform's parse context: resolves {path} references and functions.
package com.garvozo.ignition.common.expressions;

public interface ExpressionParseContext {
    Expression createBoundExpression(String path) throws RuntimeException;

    FunctionFactory getFunctionFactory();
}
