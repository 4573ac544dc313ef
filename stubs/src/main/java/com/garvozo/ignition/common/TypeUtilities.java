// Stand-in for the host platform's type coercion helpers: the members the module calls.
package com.garvozo.ignition.common;

import java.awt.Color;
import java.awt.Font;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PyObject;

public class TypeUtilities {

    private TypeUtilities() {
    }

    /**
     * Turns a value into the given type. Strings are parsed, numbers and booleans converted; null
     * is false as a boolean; anything that cannot be turned into the type throws
     * ClassCastException.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object coerce(Object value, Class<?> type) throws ClassCastException {
        if (value instanceof PyObject py && !PyObject.class.isAssignableFrom(type)) {
            value = py.__tojava__(Object.class);
        }
        if (value == null && (type == Boolean.class || type == boolean.class)) {
            return Boolean.FALSE;
        }
        if (type == null || value == null) {
            if (value == null && type != null && type.isPrimitive()) {
                throw new ClassCastException("Cannot coerce null into " + type.getSimpleName());
            }
            return value;
        }
        Class<?> target = wrap(type);
        if (target.isInstance(value)) {
            return value;
        }
        try {
            if (target == String.class) {
                return toString(value);
            } else if (target == Boolean.class) {
                return toBool(value);
            } else if (Number.class.isAssignableFrom(target)) {
                return toNumber(value, target);
            } else if (target == UUID.class) {
                return UUID.fromString(value.toString().trim());
            } else if (target == Color.class) {
                return toColor(value.toString());
            } else if (target == Font.class) {
                return Font.decode(value.toString());
            } else if (target == Date.class && value instanceof Number n) {
                return new Date(n.longValue());
            } else if (target.isEnum()) {
                return Enum.valueOf((Class<Enum>) target, value.toString().trim());
            }
        } catch (ClassCastException e) {
            throw e;
        } catch (RuntimeException e) {
            ClassCastException cce = new ClassCastException(
                String.format("Cannot coerce '%s' into %s", value, type.getSimpleName()));
            cce.initCause(e);
            throw cce;
        }
        throw new ClassCastException(String.format("Cannot coerce '%s' (%s) into %s", value,
            value.getClass().getSimpleName(), type.getSimpleName()));
    }

    @SuppressWarnings("unchecked")
    public static <T> T coerceGeneric(Object value, Class<T> type) throws ClassCastException {
        return (T) coerce(value, type);
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) return Boolean.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return Character.class;
    }

    private static Object toNumber(Object value, Class<?> target) {
        Number n = toNumber(value);
        if (target == Integer.class) return n.intValue();
        if (target == Long.class) return n.longValue();
        if (target == Double.class) return n.doubleValue();
        if (target == Float.class) return n.floatValue();
        if (target == Short.class) return n.shortValue();
        if (target == Byte.class) return n.byteValue();
        if (target == BigDecimal.class) return new BigDecimal(n.toString());
        if (target == BigInteger.class) return BigInteger.valueOf(n.longValue());
        return n;
    }

    /** Numbers stay as they are, booleans are 1 or 0, strings are parsed (integer first). */
    public static Number toNumber(Object value) throws ClassCastException {
        if (value instanceof Number n) {
            return n;
        } else if (value instanceof Boolean b) {
            return b ? 1 : 0;
        } else if (value == null) {
            throw new ClassCastException("Cannot coerce null into a number");
        }
        String s = value.toString().trim();
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException e2) {
                throw new ClassCastException("Cannot coerce '" + s + "' into a number");
            }
        }
    }

    public static boolean isNumber(Class<?> type) {
        return Number.class.isAssignableFrom(wrap(type)) && type != Character.class;
    }

    public static Integer toInteger(Object value) throws ClassCastException {
        return value == null ? null : toNumber(value).intValue();
    }

    public static Long toLong(Object value) throws ClassCastException {
        return value == null ? null : toNumber(value).longValue();
    }

    /** Booleans as they are; numbers are true when not zero; strings "true"/"false" or a number. */
    public static Boolean toBool(Object value) throws ClassCastException {
        if (value == null) {
            return null;
        } else if (value instanceof Boolean b) {
            return b;
        } else if (value instanceof Number n) {
            return n.doubleValue() != 0;
        }
        String s = value.toString().trim();
        if ("true".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s)) {
            return true;
        } else if ("false".equalsIgnoreCase(s) || "off".equalsIgnoreCase(s) || "no".equalsIgnoreCase(s)) {
            return false;
        }
        return toNumber(s).doubleValue() != 0;
    }

    /** "#RRGGBB" or "#RRGGBBAA". */
    public static Color toColor(String s) throws ClassCastException {
        String hex = StringUtils.removeStart(s.trim(), "#");
        try {
            if (hex.length() == 6) {
                return new Color(Integer.parseInt(hex, 16));
            } else if (hex.length() == 8) {
                long rgba = Long.parseLong(hex, 16);
                return new Color((int) (rgba >> 24) & 0xFF, (int) (rgba >> 16) & 0xFF, (int) (rgba >> 8) & 0xFF,
                    (int) rgba & 0xFF);
            }
        } catch (NumberFormatException e) {
            // falls through to the ClassCastException
        }
        throw new ClassCastException("Not a color: " + s);
    }

    /** The text form that coerce reads back. */
    public static String toString(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Color c) {
            return c.getAlpha() == 255
                ? String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue())
                : String.format("#%02X%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
        } else if (value instanceof Font f) {
            String style = f.isBold() && f.isItalic() ? "BOLDITALIC" : f.isBold() ? "BOLD" : f.isItalic() ? "ITALIC" : "PLAIN";
            return f.getName() + "-" + style + "-" + f.getSize();
        } else if (value instanceof Enum<?> e) {
            return e.name();
        }
        return value.toString();
    }

    public static boolean isNullOrEmpty(Object value) {
        if (value == null) return true;
        if (value instanceof String s) return s.isEmpty();
        if (value instanceof Collection<?> c) return c.isEmpty();
        if (value instanceof Map<?, ?> m) return m.isEmpty();
        return false;
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
