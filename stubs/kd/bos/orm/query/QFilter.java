// Stand-in for the host platform's query filter: a condition on a dotted path, joined with and/or.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.host.Values;

public class QFilter {

    private final String property;
    private final String operator;
    private final Object value;
    private final List<Object[]> nested = new ArrayList<>();

    public QFilter(String property, String operator, Object value) {
        this.property = property;
        this.operator = operator.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nested.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nested.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Every path this filter and the ones joined to it read. */
    public List<String> paths() {
        List<String> paths = new ArrayList<>();
        paths.add(property);
        nested.forEach(n -> paths.addAll(((QFilter) n[1]).paths()));
        return paths;
    }

    /** Evaluates left to right: a.and(b).or(c) is (a and b) or c. */
    public boolean test(Function<String, Object> valueOf) {
        boolean result = testThis(valueOf.apply(property));
        for (Object[] n : nested) {
            boolean next = ((QFilter) n[1]).test(valueOf);
            result = "and".equals(n[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testThis(Object actual) {
        switch (operator) {
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case "=":
                return Values.same(actual, value);
            case "<>":
            case "!=":
                return !Values.same(actual, value);
            default:
                // Any other operator, including like, is compared as <= here, unlike the platform,
                // where like matches a text pattern.
                if (actual == null || value == null) {
                    return false;
                }
                int c = Values.compare(actual, value);
                return ">".equals(operator) ? c > 0 : ">=".equals(operator) ? c >= 0 : "<".equals(operator) ? c < 0 : c <= 0;
        }
    }

    private boolean in(Object actual) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().anyMatch(v -> Values.same(actual, v));
        }
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                if (Values.same(actual, Array.get(value, i))) {
                    return true;
                }
            }
            return false;
        }
        return Values.same(actual, value);
    }
}
