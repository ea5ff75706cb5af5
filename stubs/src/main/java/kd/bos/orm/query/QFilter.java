/*
 * Stand-in for the host platform (stubs/): a condition on a property path ("field",
 * "entry.field", "ref.field"), joined with and/or, tested against loaded objects.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nest = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nest.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nest.add(new Object[]{"or", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ')
                .append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value).append(')');
        nest.forEach(n -> sb.append(' ').append(n[0]).append(' ').append(n[1]));
        return sb.toString();
    }

    /** The paths this filter reads. */
    public List<String> getProperties() {
        List<String> paths = new ArrayList<>(Collections.singletonList(property));
        for (Object[] n : nest) {
            paths.addAll(((QFilter) n[1]).getProperties());
        }
        return paths;
    }

    /** Whether the object passes, an entry path taken on the given rows where there are (by entry name), else on any row. */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> rows) {
        boolean result = testSelf(obj, rows);
        for (Object[] n : nest) {
            boolean other = ((QFilter) n[1]).test(obj, rows);
            result = "and".equals(n[0]) ? result && other : result || other;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> rows) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !f.test(obj, rows)) {
                return false;
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject obj, Map<String, DynamicObject> rows) {
        List<Object> found = new ArrayList<>();
        values(obj, property, rows, found);
        for (Object v : found) {
            if (compare(v)) {
                return true;
            }
        }
        return found.isEmpty() && compare(null);
    }

    /** The values at a path: all rows of an entry unless one is given. */
    public static void values(DynamicObject obj, String path, Map<String, DynamicObject> rows, List<Object> out) {
        if (obj == null) {
            out.add(null);
            return;
        }
        if (obj.getDynamicObjectType().getProperty(path) != null || !path.contains(".")) {
            out.add(obj.getRaw(path));
            return;
        }
        int dot = path.indexOf('.');
        String head = path.substring(0, dot);
        if (head.equals(obj.getDynamicObjectType().getName()) && obj.getDynamicObjectType().getParentColumn() == null) {
            // the entity's own number names its header: "er_dailyreimbursebill.costcompany"
            values(obj, path.substring(dot + 1), rows, out);
            return;
        }
        Object v = obj.get(head);
        if (v instanceof DynamicObjectCollection) {
            DynamicObject row = rows == null ? null : rows.get(head);
            for (DynamicObject r : row != null ? Collections.singletonList(row) : (DynamicObjectCollection) v) {
                values(r, path.substring(dot + 1), rows, out);
            }
        } else {
            values((DynamicObject) v, path.substring(dot + 1), rows, out);
        }
    }

    private boolean compare(Object v) {
        switch (cp) {
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
            case "ftlike":
                // The pattern becomes a Java regular expression, so characters such as '.', '(' or
                // '*' in the value act as regex syntax, unlike SQL LIKE, where only '%' and '_'
                // are special; ftlike, a full-text match on the platform, is taken here as the
                // same plain like.
                return v != null && v.toString().matches(value.toString().replace("%", ".*").replace("_", "."));
            default:
                break;
        }
        int c = compareTo(v, value);
        switch (cp) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0 && c != Integer.MIN_VALUE;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0 && c != Integer.MIN_VALUE;
            case "<=":
                return c <= 0 && c != Integer.MIN_VALUE;
            default:
                throw new IllegalArgumentException("compare operator " + cp);
        }
    }

    private boolean in(Object v) {
        Collection<?> list = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : value instanceof long[]
                ? Arrays.stream((long[]) value).boxed().toList() : Collections.singletonList(value);
        for (Object o : list) {
            if (compareTo(v, o) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Numbers by value, booleans as '1'/'0', the rest as trimmed text; MIN_VALUE where one is null. */
    private static int compareTo(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (a == null || b == null) {
            return a == b ? 0 : Integer.MIN_VALUE;
        }
        if (a instanceof Boolean) {
            a = (Boolean) a ? "1" : "0";
        }
        if (b instanceof Boolean) {
            b = (Boolean) b ? "1" : "0";
        }
        String sa = a.toString().trim();
        String sb = b.toString().trim();
        if ((a instanceof Number || b instanceof Number) && sa.matches("-?[0-9.]+") && sb.matches("-?[0-9.]+")) {
            return new BigDecimal(sa).compareTo(new BigDecimal(sb));
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return ((java.util.Date) a).compareTo((java.util.Date) b);
        }
        return sa.compareTo(sb);
    }
}
