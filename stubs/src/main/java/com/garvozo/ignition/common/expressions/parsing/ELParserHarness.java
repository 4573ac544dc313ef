// Stand-in for the host platform's expression-language parser: a hand-written recursive-descent parser.
package com.garvozo.ignition.common.expressions.parsing;

import com.garvozo.ignition.common.expressions.ConstantExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.functions.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ELParserHarness {
    /** Operator tokens, longest first so that "<=" wins over "<". */
    private static final List<String> OPS = List.of("==", "!=", "<>", "<=", ">=", "&&", "||",
        "=", "<", ">", "+", "-", "*", "/", "%", "!", "(", ")", ",");
    /** Binary operators by precedence, lowest first. */
    private static final List<List<String>> LEVELS = List.of(List.of("||"), List.of("&&"),
        List.of("=", "!=", "<", ">", "<=", ">="), List.of("+", "-"), List.of("*", "/", "%"));
    private static final Pattern NUMBER = Pattern.compile("\\d*\\.?\\d+([eE][+-]?\\d+)?");

    public ELParserHarness() {
    }

    /** Parses the expression; every syntax error is an ExpressionException naming the (0-based) position. */
    public Expression parse(String expression, ExpressionParseContext context) throws ExpressionException {
        if (expression == null || expression.isBlank()) {
            throw new ExpressionException("Empty expression at position 0");
        }
        return new Parser(expression, context).parseAll();
    }

    private enum Kind { NUM, STR, IDENT, PATH, OP, EOF }

    private record Token(Kind kind, String text, Object value, int pos) {
        String describe() {
            return switch (kind) {
                case EOF -> "end of expression";
                case PATH -> "'{" + text + "}'";
                default -> "'" + text + "'";
            };
        }
    }

    private static final class Parser {
        private final String src;
        private final ExpressionParseContext context;
        private final List<Token> tokens = new ArrayList<>();
        private int index;

        Parser(String src, ExpressionParseContext context) throws ExpressionException {
            this.src = src;
            this.context = context;
            tokenize();
        }

        Expression parseAll() throws ExpressionException {
            Expression result = binary(0);
            Token t = peek();
            if (t.kind != Kind.EOF) {
                throw error("Unexpected " + t.describe(), t.pos);
            }
            return result;
        }

        private ExpressionException error(String message, int pos) {
            return new ExpressionException(message + " at position " + pos);
        }

        private void tokenize() throws ExpressionException {
            int n = src.length();
            int i = 0;
            while (i < n) {
                char c = src.charAt(i);
                int start = i;
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(src.charAt(i + 1)))) {
                    i = number(i);
                } else if (c == '"' || c == '\'') {
                    i = string(i, c);
                } else if (c == '{') {
                    int end = src.indexOf('}', i + 1);
                    if (end < 0) {
                        throw error("Unterminated path reference '{'", i);
                    }
                    String path = src.substring(i + 1, end).trim();
                    if (path.isEmpty()) {
                        throw error("Empty path reference", i);
                    }
                    tokens.add(new Token(Kind.PATH, path, null, i));
                    i = end + 1;
                } else if (Character.isLetter(c) || c == '_') {
                    while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || src.charAt(i) == '_' || src.charAt(i) == '.')) {
                        i++;
                    }
                    String word = src.substring(start, i);
                    String op = switch (word.toLowerCase(Locale.ROOT)) {
                        case "and" -> "&&";
                        case "or" -> "||";
                        case "not" -> "!";
                        default -> null;
                    };
                    tokens.add(op == null ? new Token(Kind.IDENT, word, null, start) : new Token(Kind.OP, op, null, start));
                } else {
                    String op = OPS.stream().filter(o -> src.startsWith(o, start)).findFirst().orElse(null);
                    if (op == null) {
                        throw error("Unexpected character '" + c + "'", i);
                    }
                    String normal = op.equals("==") ? "=" : op.equals("<>") ? "!=" : op;
                    tokens.add(new Token(Kind.OP, normal, null, start));
                    i += op.length();
                }
            }
            tokens.add(new Token(Kind.EOF, "", null, n));
        }

        private int number(int i) {
            Matcher m = NUMBER.matcher(src).region(i, src.length());
            m.lookingAt();
            String text = m.group();
            Object value;
            if (text.contains(".") || text.contains("e") || text.contains("E")) {
                value = Double.parseDouble(text);
            } else {
                try {
                    long l = Long.parseLong(text);
                    value = l == (int) l ? Integer.valueOf((int) l) : (Object) l;
                } catch (NumberFormatException e) {
                    value = Double.parseDouble(text);
                }
            }
            tokens.add(new Token(Kind.NUM, text, value, i));
            return m.end();
        }

        private int string(int i, char quote) throws ExpressionException {
            int n = src.length();
            int start = i++;
            StringBuilder sb = new StringBuilder();
            while (i < n) {
                char c = src.charAt(i++);
                if (c == quote) {
                    tokens.add(new Token(Kind.STR, src.substring(start, i), sb.toString(), start));
                    return i;
                } else if (c == '\\' && i < n) {
                    char e = src.charAt(i++);
                    switch (e) {
                        case 'n' -> sb.append('\n');
                        case 't' -> sb.append('\t');
                        case 'r' -> sb.append('\r');
                        case 'b' -> sb.append('\b');
                        case 'f' -> sb.append('\f');
                        case 'u' -> {
                            String hex = src.substring(i, Math.min(i + 4, n));
                            if (!hex.matches("[0-9a-fA-F]{4}")) {
                                throw error("Invalid unicode escape", i - 2);
                            }
                            sb.append((char) Integer.parseInt(hex, 16));
                            i += 4;
                        }
                        default -> sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            throw error("Unterminated string", start);
        }

        private Token peek() {
            return tokens.get(index);
        }

        private boolean accept(String op) {
            Token t = peek();
            if (t.kind == Kind.OP && t.text.equals(op)) {
                index++;
                return true;
            }
            return false;
        }

        private void expect(String op, Token opener) throws ExpressionException {
            if (!accept(op)) {
                Token t = peek();
                throw error("Expected '" + op + "' to close '" + opener.text + "' at position " + opener.pos
                    + " but found " + t.describe(), t.pos);
            }
        }

        private Expression binary(int level) throws ExpressionException {
            if (level == LEVELS.size()) {
                return unary();
            }
            Expression left = binary(level + 1);
            for (Token t = peek(); t.kind == Kind.OP && LEVELS.get(level).contains(t.text); t = peek()) {
                index++;
                left = new Nodes.Binary(t.text, left, binary(level + 1));
            }
            return left;
        }

        private Expression unary() throws ExpressionException {
            Token t = peek();
            if (t.kind == Kind.OP && (t.text.equals("-") || t.text.equals("!"))) {
                index++;
                return new Nodes.Unary(t.text, unary());
            }
            return primary();
        }

        private Expression primary() throws ExpressionException {
            Token t = tokens.get(index++);
            switch (t.kind) {
                case NUM, STR:
                    return new ConstantExpression(t.value);
                case PATH:
                    return bound(t);
                case IDENT:
                    String word = t.text.toLowerCase(Locale.ROOT);
                    if (word.equals("true") || word.equals("false")) {
                        return new ConstantExpression(Boolean.valueOf(word));
                    } else if (word.equals("null")) {
                        return new ConstantExpression(null);
                    } else if (peek().kind == Kind.OP && peek().text.equals("(")) {
                        return call(t);
                    }
                    throw error("Unexpected identifier '" + t.text + "'", t.pos);
                default:
                    if (t.text.equals("(")) {
                        Expression inner = binary(0);
                        expect(")", t);
                        return inner;
                    }
                    throw error("Unexpected " + t.describe(), t.pos);
            }
        }

        private Expression bound(Token t) throws ExpressionException {
            Expression e;
            try {
                e = context.createBoundExpression(t.text);
            } catch (RuntimeException ex) {
                throw new ExpressionException("Cannot resolve {" + t.text + "} at position " + t.pos + ": " + ex.getMessage(), ex);
            }
            if (e == null) {
                throw error("Cannot resolve {" + t.text + "}", t.pos);
            }
            return e;
        }

        private Expression call(Token name) throws ExpressionException {
            Token open = tokens.get(index++);
            List<Expression> args = new ArrayList<>();
            if (!accept(")")) {
                do {
                    args.add(binary(0));
                } while (accept(","));
                expect(")", open);
            }
            Function function = context.getFunctionFactory() == null ? null
                : context.getFunctionFactory().getFunction(name.text);
            if (function == null) {
                throw new ExpressionException("Unknown function: " + name.text);
            }
            Expression[] array = args.toArray(new Expression[0]);
            function.initArgs(array);
            return new Nodes.Call(name.text, function, array);
        }
    }
}
