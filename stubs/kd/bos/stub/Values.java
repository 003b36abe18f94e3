// Part of the platform stand-in (not a platform class): how the in-memory store compares field values
// with filter values. A reference compares by its id, numbers by value, an unset field as the
// platform's default (0, false, empty text).
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {

    private Values() {
    }

    /** The plain value of a field: a reference's id, a text's value. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }

    public static boolean matches(Object actual, String cp, Object expected) {
        Object a = plain(actual);
        switch (cp) {
            case "=":
                return equal(a, expected);
            case "in":
                return in(a, expected);
            case "<":
                return compare(a, expected) < 0;
            case "<=":
                return compare(a, expected) <= 0;
            default:
                // Only the =, in, < and <= operators are handled here, and any other operator
                // throws; the platform's QFilter also accepts operators such as >, >=, != and
                // like.
                throw new IllegalArgumentException("QFilter operator not supported by the stand-in: " + cp);
        }
    }

    private static boolean in(Object a, Object expected) {
        Collection<?> options;
        if (expected instanceof Collection) {
            options = (Collection<?>) expected;
        } else if (expected instanceof Object[]) {
            options = Arrays.asList((Object[]) expected);
        } else {
            return equal(a, expected);
        }
        for (Object option : options) {
            if (equal(a, option)) {
                return true;
            }
        }
        return false;
    }

    private static boolean equal(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || isDefault(other);
        }
        if (isNumeric(a) && isNumeric(b)) {
            return num(a).compareTo(num(b)) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null && b == null) {
            return 0;
        }
        if (a instanceof Date || b instanceof Date) {
            if (a == null || b == null) {
                return a == null ? -1 : 1;
            }
            return ((Date) a).compareTo((Date) b);
        }
        if ((a == null || isNumeric(a)) && (b == null || isNumeric(b))) {
            return num(a).compareTo(num(b));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean isDefault(Object v) {
        if (v instanceof String) {
            return ((String) v).trim().isEmpty();
        }
        if (v instanceof Boolean) {
            return !(Boolean) v;
        }
        if (v instanceof Number) {
            return num(v).signum() == 0;
        }
        return false;
    }

    private static boolean isNumeric(Object v) {
        if (v instanceof Number || v instanceof Boolean) {
            return true;
        }
        if (v instanceof String) {
            try {
                new BigDecimal(((String) v).trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    public static BigDecimal num(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }
}
