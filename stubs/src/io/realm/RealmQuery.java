// Stand-in for the Realm database library (io.realm), whose native code cannot load on the JVM.
// Conditions on field names, evaluated by reflection over the candidate objects; all of them must
// hold. not() negates the next condition or group.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmQuery<E> {

    private static final class Group {
        final List<Predicate<Object>> all = new ArrayList<>();
        boolean negateNext;

        boolean test(Object o) {
            for (Predicate<Object> p : all) {
                if (!p.test(o)) {
                    return false;
                }
            }
            return true;
        }
    }

    private final Class<?> clazz;
    private final Supplier<? extends List<?>> source;
    private final Deque<Group> groups = new ArrayDeque<>();
    private String sortField;
    private Sort sortOrder;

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
        g.all.add(p);
    }

    private RealmQuery<E> on(final String fieldName, final Predicate<Object> valueTest) {
        // Queries from RealmList.where() pass no class, so an unknown field name is reported only
        // when an object is tested, and not at all on an empty list; real Realm rejects it when
        // the condition is added.
        if (clazz != null) {
            RealmStore.field(clazz, fieldName); // fails early on an unknown field
        }
        add(o -> valueTest.test(RealmStore.get(RealmStore.field(o.getClass(), fieldName), o)));
        return this;
    }

    private RealmQuery<E> eq(String fieldName, Object value) {
        return on(fieldName, v -> RealmStore.same(v, value));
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

    public RealmQuery<E> equalTo(String fieldName, String value) { return eq(fieldName, value); }
    public RealmQuery<E> equalTo(String fieldName, Integer value) { return eq(fieldName, value); }

    /** An empty array matches nothing. */
    public RealmQuery<E> in(String fieldName, String[] values) { return inValues(fieldName, values); }
    public RealmQuery<E> in(String fieldName, Integer[] values) { return inValues(fieldName, values); }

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

    public RealmQuery<E> not() {
        groups.peek().negateNext = true;
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        if (clazz != null) {
            RealmStore.field(clazz, fieldName);
        }
        this.sortField = fieldName;
        this.sortOrder = sortOrder;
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
        if (sortField != null) {
            final String name = sortField;
            Comparator<Object> order = (a, b) -> RealmStore.compare(
                    RealmStore.get(RealmStore.field(a.getClass(), name), a),
                    RealmStore.get(RealmStore.field(b.getClass(), name), b));
            if (sortOrder == Sort.DESCENDING) {
                order = order.reversed();
            }
            out.sort(order);
        }
        // The result list is fixed at the moment findAll runs, whereas real Realm query results
        // update themselves as the data changes.
        return new RealmResults<>(out);
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }
}
