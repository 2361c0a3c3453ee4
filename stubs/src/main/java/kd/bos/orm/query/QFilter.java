// Stand-in for the host platform's QFilter: a condition on a property path, chained left to right.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> chain = new ArrayList<>();
    private final List<Boolean> isAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            chain.add(filter);
            isAnd.add(true);
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        chain.add(filter);
        isAnd.add(false);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (int i = 0; i < chain.size(); i++) {
            result = isAnd.get(i) ? result && chain.get(i).test(row) : result || chain.get(i).test(row);
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        Object actual = row.get(property);
        Collection<?> actuals = actual instanceof Collection ? (Collection<?>) actual : Collections.singleton(actual);
        Set<String> expected = new HashSet<>();
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singleton(value);
        for (Object v : values) {
            expected.add(normal(v));
        }
        boolean any = false;
        for (Object a : actuals) {
            if (a == null && (property.equals("id") || property.endsWith(".id"))) {
                a = 0L;
            }
            any |= expected.contains(normal(a));
        }
        // Any operator other than "=" and "in" counts here as "matches none of the values", so
        // ">", "<", "like" and "!=" all act as "not equal to any". The platform's QFilter applies
        // each named operator as such.
        return "=".equals(cp) || "in".equals(cp) ? any : !any;
    }

    private static String normal(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).get("id");
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return String.valueOf(((Date) v).getTime());
        }
        return v == null ? null : v.toString();
    }
}
