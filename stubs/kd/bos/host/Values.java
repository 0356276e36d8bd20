// Stand-in for the host platform: value conversions shared by data objects, rows and queries.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {

    private Values() {
    }

    public static Long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString()).longValue();
    }

    public static Integer toInteger(Object v) {
        Long asLong = toLong(v);
        return asLong == null ? null : asLong.intValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        return "".equals(v) ? null : new BigDecimal(v.toString());
    }

    public static Boolean toBoolean(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        return "true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString());
    }

    public static String toStr(Object v) {
        if (v instanceof Date) {
            return format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : v.toString();
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String s = v.toString();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /** Converts a value to a field's type; null type leaves it as it is. */
    public static Object to(Class<?> type, Object v) {
        if (v == null || type == null || type.isInstance(v)) {
            return v;
        }
        if (type == Long.class) {
            return toLong(v);
        }
        if (type == Integer.class) {
            return toInteger(v);
        }
        if (type == BigDecimal.class) {
            return v instanceof Number || v instanceof String ? toBigDecimal(v) : v;
        }
        if (type == Boolean.class) {
            return toBoolean(v);
        }
        if (type == Date.class) {
            return toDate(v);
        }
        return type == String.class && !(v instanceof DynamicObject) ? toStr(v) : v;
    }

    /** Compares two values: numbers by value, dates by time, anything else by text. */
    public static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(normal(a)).compareTo(toBigDecimal(normal(b)));
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        return toStr(a).compareTo(toStr(b));
    }

    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Collection || b instanceof Collection) {
            return false;
        }
        return compare(a, b) == 0;
    }

    private static Object normal(Object n) {
        return n instanceof Double || n instanceof Float ? new BigDecimal(n.toString()) : n;
    }
}
