// Platform stand-in: a filter over the fields of one flat row (=, !=, <>, in, <=), joined by and.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    /** With of(), the value names a second field of the same row. */
    private boolean valueIsField;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** "a = b": compares two fields of the same row. */
    public static QFilter of(String expression, Object... params) {
        // The params are ignored here, and the third word is always read as a second field's name,
        // while the platform's QFilter.of fills the expression's ? placeholders from params.
        String[] parts = expression.trim().split("\\s+");
        QFilter filter = new QFilter(parts[0], parts[1], parts[2]);
        filter.valueIsField = true;
        return filter;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Adds the names of the fields that this filter reads. */
    public void collectFields(Set<String> names) {
        names.add(property);
        if (valueIsField) {
            names.add((String) value);
        }
        ands.forEach(filter -> filter.collectFields(names));
    }

    public boolean test(DynamicObject row) {
        Object left = row.get(property);
        Object right = valueIsField ? row.get((String) value) : value;
        boolean result;
        switch (cp) {
            case "=":
                result = same(left, right);
                break;
            case "!=":
            case "<>":
                result = !same(left, right);
                break;
            case "in":
                Collection<?> options = right instanceof Collection ? (Collection<?>) right
                        : Arrays.asList((Object[]) right);
                result = options.stream().anyMatch(option -> same(left, option));
                break;
            case "<=":
                result = compare(left, right) <= 0;
                break;
            default:
                // Operators such as >, >= or like, which the platform's QFilter accepts, throw
                // here.
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
        return result && ands.stream().allMatch(filter -> filter.test(row));
    }

    private static boolean same(Object left, Object right) {
        return compare(left, right) == 0;
    }

    /** A reference compares by its id; null compares as 0, false or "" beside the other side. */
    private static int compare(Object left, Object right) {
        left = left instanceof DynamicObject ? ((DynamicObject) left).get("id") : left;
        right = right instanceof DynamicObject ? ((DynamicObject) right).get("id") : right;
        if (left instanceof Date || right instanceof Date) {
            return DynamicObject.toDate(left).compareTo(DynamicObject.toDate(right));
        }
        if (left instanceof Number || right instanceof Number || left instanceof Boolean
                || right instanceof Boolean) {
            try {
                return DynamicObject.toBigDecimal(bool(left)).compareTo(DynamicObject.toBigDecimal(bool(right)));
            } catch (NumberFormatException e) {
                return String.valueOf(left).compareTo(String.valueOf(right));
            }
        }
        return String.valueOf(left == null ? "" : left).compareTo(String.valueOf(right == null ? "" : right));
    }

    private static Object bool(Object value) {
        return "true".equals(value) ? Boolean.TRUE : "false".equals(value) ? Boolean.FALSE : value;
    }
}
