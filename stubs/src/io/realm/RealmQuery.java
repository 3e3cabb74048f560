// Stand-in for the Realm database library (io.realm), whose native code cannot load on the JVM.
// Conditions on field names, evaluated by reflection over the candidate objects. and binds tighter
// than or(); not() negates the next condition or group. Single-letter methods are the obfuscated
// names the app's code calls.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmQuery<E> {

    private static final class Group {
        final List<List<Predicate<Object>>> alternatives = new ArrayList<>();
        boolean negateNext;

        Group() {
            alternatives.add(new ArrayList<Predicate<Object>>());
        }

        boolean test(Object o) {
            for (List<Predicate<Object>> all : alternatives) {
                boolean ok = true;
                for (Predicate<Object> p : all) {
                    if (!p.test(o)) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    return true;
                }
            }
            return false;
        }
    }

    private final Class<?> clazz;
    private final Supplier<? extends List<?>> source;
    private final Deque<Group> groups = new ArrayDeque<>();
    private String[] sortFields = new String[0];
    private Sort[] sortOrders = new Sort[0];

    RealmQuery(Class<?> clazz, Supplier<? extends List<?>> source) {
        this.clazz = clazz;
        this.source = source;
        groups.push(new Group());
    }

    private void add(Predicate<Object> p) {
        Group g = groups.peek();
        if (g.negateNext) {
            p = p.negate();
            g.negateNext = false;
        }
        g.alternatives.get(g.alternatives.size() - 1).add(p);
    }

    private RealmQuery<E> on(final String fieldName, final Predicate<Object> valueTest) {
        if (clazz != null) {
            RealmStore.field(clazz, fieldName); // fails early on an unknown field
        }
        add(o -> valueTest.test(RealmStore.get(RealmStore.field(o.getClass(), fieldName), o)));
        return this;
    }

    private RealmQuery<E> eq(String fieldName, Object value) {
        return on(fieldName, v -> RealmStore.same(v, value));
    }

    private RealmQuery<E> ne(String fieldName, Object value) {
        return on(fieldName, v -> !RealmStore.same(v, value));
    }

    private RealmQuery<E> inValues(String fieldName, Object[] values) {
        final List<Object> list = values == null ? new ArrayList<Object>() : Arrays.asList(values);
        return on(fieldName, v -> {
            for (Object x : list) {
                if (RealmStore.same(v, x)) {
                    return true;
                }
            }
            return false;
        });
    }

    private RealmQuery<E> cmp(String fieldName, Object value, int lowest, int highest) {
        return on(fieldName, v -> {
            if (v == null || value == null) {
                return false;
            }
            int c = Integer.signum(RealmStore.compare(v, value));
            return c >= lowest && c <= highest;
        });
    }

    public RealmQuery<E> equalTo(String fieldName, String value) { return eq(fieldName, value); }
    public RealmQuery<E> equalTo(String fieldName, Integer value) { return eq(fieldName, value); }
    public RealmQuery<E> equalTo(String fieldName, Long value) { return eq(fieldName, value); }
    public RealmQuery<E> equalTo(String fieldName, Short value) { return eq(fieldName, value); }
    public RealmQuery<E> equalTo(String fieldName, Byte value) { return eq(fieldName, value); }
    public RealmQuery<E> equalTo(String fieldName, Double value) { return eq(fieldName, value); }
    public RealmQuery<E> equalTo(String fieldName, Float value) { return eq(fieldName, value); }
    public RealmQuery<E> equalTo(String fieldName, Boolean value) { return eq(fieldName, value); }
    public RealmQuery<E> equalTo(String fieldName, Date value) { return eq(fieldName, value); }

    public RealmQuery<E> notEqualTo(String fieldName, String value) { return ne(fieldName, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Integer value) { return ne(fieldName, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Long value) { return ne(fieldName, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Short value) { return ne(fieldName, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Byte value) { return ne(fieldName, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Double value) { return ne(fieldName, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Float value) { return ne(fieldName, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) { return ne(fieldName, value); }
    public RealmQuery<E> notEqualTo(String fieldName, Date value) { return ne(fieldName, value); }

    /** An empty array matches nothing. */
    public RealmQuery<E> in(String fieldName, String[] values) { return inValues(fieldName, values); }
    public RealmQuery<E> in(String fieldName, Integer[] values) { return inValues(fieldName, values); }
    public RealmQuery<E> in(String fieldName, Long[] values) { return inValues(fieldName, values); }

    public RealmQuery<E> isNull(String fieldName) { return eq(fieldName, null); }
    public RealmQuery<E> isNotNull(String fieldName) { return ne(fieldName, null); }

    public RealmQuery<E> greaterThan(String fieldName, int value) { return cmp(fieldName, value, 1, 1); }
    public RealmQuery<E> greaterThan(String fieldName, long value) { return cmp(fieldName, value, 1, 1); }
    public RealmQuery<E> greaterThan(String fieldName, double value) { return cmp(fieldName, value, 1, 1); }
    public RealmQuery<E> greaterThan(String fieldName, Date value) { return cmp(fieldName, value, 1, 1); }
    public RealmQuery<E> lessThan(String fieldName, int value) { return cmp(fieldName, value, -1, -1); }
    public RealmQuery<E> lessThan(String fieldName, long value) { return cmp(fieldName, value, -1, -1); }
    public RealmQuery<E> lessThan(String fieldName, double value) { return cmp(fieldName, value, -1, -1); }
    public RealmQuery<E> lessThan(String fieldName, Date value) { return cmp(fieldName, value, -1, -1); }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new UnsupportedOperationException("endGroup() without a matching beginGroup()");
        }
        add(groups.pop()::test);
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().alternatives.add(new ArrayList<Predicate<Object>>());
        return this;
    }

    public RealmQuery<E> not() {
        groups.peek().negateNext = true;
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(new String[] {fieldName}, new Sort[] {Sort.ASCENDING});
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[] {fieldName}, new Sort[] {sortOrder});
    }

    public RealmQuery<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return sort(new String[] {fieldName1, fieldName2}, new Sort[] {sortOrder1, sortOrder2});
    }

    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        if (clazz != null) {
            for (String name : fieldNames) {
                RealmStore.field(clazz, name);
            }
        }
        this.sortFields = fieldNames.clone();
        this.sortOrders = sortOrders.clone();
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        if (groups.size() != 1) {
            throw new UnsupportedOperationException("Missing endGroup() for a beginGroup().");
        }
        Group root = groups.peek();
        List<E> out = new ArrayList<>();
        for (Object o : source.get()) {
            if (o != null && !(o instanceof RealmObject && !((RealmObject) o).isValid()) && root.test(o)) {
                out.add((E) o);
            }
        }
        Comparator<Object> order = null;
        for (int i = 0; i < sortFields.length; i++) {
            final String name = sortFields[i];
            Comparator<Object> byField = (a, b) -> RealmStore.compare(
                    RealmStore.get(RealmStore.field(a.getClass(), name), a),
                    RealmStore.get(RealmStore.field(b.getClass(), name), b));
            if (sortOrders[i] == Sort.DESCENDING) {
                byField = byField.reversed();
            }
            order = order == null ? byField : order.thenComparing(byField);
        }
        if (order != null) {
            out.sort(order);
        }
        return new RealmResults<>(out);
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    public long count() {
        return findAll().size();
    }

    // ---- obfuscated names used by the app ------------------------------------------------------

    /** equalTo(String, String) */
    public RealmQuery<E> a(String fieldName, String value) { return equalTo(fieldName, value); }

    /** in(String, String[]) */
    public RealmQuery<E> a(String fieldName, String[] values) { return in(fieldName, values); }

    /** in(String, Integer[]) */
    public RealmQuery<E> a(String fieldName, Integer[] values) { return in(fieldName, values); }

    /** beginGroup() */
    public RealmQuery<E> a() { return beginGroup(); }

    /** endGroup() */
    public RealmQuery<E> b() { return endGroup(); }

    /** not() */
    public RealmQuery<E> c() { return not(); }

    /** findFirst() */
    public E f() { return findFirst(); }
}
