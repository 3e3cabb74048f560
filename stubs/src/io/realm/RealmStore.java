// Stand-in for the Realm database library (io.realm), whose native code cannot load on the JVM.
// Written for this app: one in-memory store per configuration name, kept for the JVM's lifetime.
// Model objects are plain Java objects; "managed" objects are the very instances held here, read
// and written through their fields by reflection.
package io.realm;

import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Managed objects are the stored instances themselves, so a change to their fields is seen at once
 * by every Realm instance and thread. There is no thread confinement and no isolation of
 * uncommitted writes, whereas real Realm ties managed objects to their thread and shows other
 * instances only committed data.
 */
final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, Meta> METAS = new ConcurrentHashMap<>();

    /** Persisted fields of a model class (own and inherited, up to RealmObject). */
    static final class Meta {
        final List<Field> fields = new ArrayList<>();
        final List<Field> backlinks = new ArrayList<>();
        Field pk;
    }

    private static final class ListState {
        final RealmList<Object> list;
        final List<Object> items;

        ListState(RealmList<Object> list) {
            this.list = list;
            this.items = new ArrayList<>(list);
        }
    }

    private static final class Snapshot {
        final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
        final Map<RealmObject, Object[]> values = new IdentityHashMap<>();
    }

    final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();

    // ---- opening -------------------------------------------------------------------------------

    static synchronized RealmStore open(RealmConfiguration config) {
        String name = config.getRealmFileName();
        return STORES.computeIfAbsent(name, n -> new RealmStore());
    }

    // ---- reflection helpers --------------------------------------------------------------------

    static Meta meta(Class<?> type) {
        Meta cached = METAS.get(type);
        if (cached != null) {
            return cached;
        }
        Meta m = new Meta();
        for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                // Fields marked @Ignore are not skipped, so they are stored, copied and
                // snapshotted like any other field, whereas real Realm leaves them out of the
                // schema.
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
                    continue;
                }
                f.setAccessible(true);
                if (RealmResults.class.isAssignableFrom(f.getType())) {
                    m.backlinks.add(f);
                } else {
                    m.fields.add(f);
                    if (f.isAnnotationPresent(PrimaryKey.class)) {
                        m.pk = f;
                    }
                }
            }
        }
        METAS.put(type, m);
        return m;
    }

    static Field field(Class<?> type, String name) {
        for (Field f : meta(type).fields) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                + type.getSimpleName() + "'.");
    }

    static Object get(Field f, Object target) {
        try {
            return f.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field f, Object target, Object value) {
        try {
            f.set(target, coerce(value, f.getType()));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object coerce(Object value, Class<?> type) {
        if (!(value instanceof Number)) {
            return value;
        }
        Number n = (Number) value;
        if (type == Long.class || type == long.class) return n.longValue();
        if (type == Integer.class || type == int.class) return n.intValue();
        if (type == Short.class || type == short.class) return n.shortValue();
        if (type == Byte.class || type == byte.class) return n.byteValue();
        if (type == Double.class || type == double.class) return n.doubleValue();
        if (type == Float.class || type == float.class) return n.floatValue();
        return value;
    }

    static <T> T newInstance(Class<T> type) {
        try {
            Constructor<T> k = type.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Class " + type.getName()
                    + " needs a constructor without arguments", e);
        }
    }

    static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        return a.equals(b);
    }

    /** Orders values of one field; null sorts first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            boolean floating = a instanceof Double || a instanceof Float
                    || b instanceof Double || b instanceof Float;
            return floating ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue())
                    : Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    // ---- reading -------------------------------------------------------------------------------

    synchronized List<RealmObject> all(Class<?> type) {
        List<RealmObject> table = tables.get(type);
        return table == null ? new ArrayList<RealmObject>() : new ArrayList<>(table);
    }

    private synchronized RealmObject findByKey(Class<?> type, Field pk, Object key) {
        List<RealmObject> table = tables.get(type);
        if (table != null) {
            for (RealmObject o : table) {
                if (same(get(pk, o), key)) {
                    return o;
                }
            }
        }
        return null;
    }

    // ---- writing -------------------------------------------------------------------------------

    void requireWrite() {
        // The check is per thread, not per Realm instance. Because the lock is reentrant and
        // instances are not cached, a second instance on the same thread may write, or begin its
        // own transaction, while the first holds one. Real Realm shares one instance per thread,
        // so such nesting throws there.
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException(
                    "Changing Realm data can only be done from inside a transaction.");
        }
    }

    synchronized <E extends RealmObject> E create(Class<E> type, Object key) {
        requireWrite();
        Field pk = meta(type).pk;
        if (pk == null) {
            throw new IllegalStateException("'" + type.getSimpleName() + "' has no primary key defined.");
        }
        if (findByKey(type, pk, key) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + key);
        }
        E obj = newInstance(type);
        set(pk, obj, key);
        manage(obj);
        return obj;
    }

    /** Deep-copies an object graph in; with update, rows with an existing primary key are updated. */
    synchronized Object copyIn(Object value, boolean update, Map<Object, Object> done) {
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object item : (RealmList<?>) value) {
                list.add(copyIn(item, update, done));
            }
            list.realmStore = this;
            return list;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (!(value instanceof RealmObject)) {
            return value;
        }
        RealmObject source = (RealmObject) value;
        if (source.realmStore == this && !source.realmDeleted) {
            return source;
        }
        if (done.containsKey(source)) {
            return done.get(source);
        }
        requireWrite();
        Class<?> type = source.getClass();
        Meta m = meta(type);
        RealmObject target = null;
        if (m.pk != null) {
            target = findByKey(type, m.pk, get(m.pk, source));
            if (target != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + get(m.pk, source));
            }
        }
        boolean created = target == null;
        if (created) {
            target = (RealmObject) newInstance(type);
        }
        done.put(source, target);
        for (Field f : m.fields) {
            Object copy = copyIn(get(f, source), update, done);
            Object current = get(f, target);
            if (!created && current instanceof RealmList && (copy == null || copy instanceof RealmList)) {
                // keep the managed list instance so references to it see the new contents
                @SuppressWarnings("unchecked") RealmList<Object> live = (RealmList<Object>) current;
                List<Object> items = copy == null ? new ArrayList<>() : new ArrayList<>((RealmList<?>) copy);
                live.clear();
                live.addAll(items);
            } else {
                set(f, target, copy);
            }
        }
        if (created) {
            manage(target);
        }
        return target;
    }

    private void manage(RealmObject obj) {
        obj.realmStore = this;
        obj.realmDeleted = false;
        List<RealmObject> table = tables.get(obj.getClass());
        if (table == null) {
            table = new ArrayList<>();
            tables.put(obj.getClass(), table);
        }
        table.add(obj);
        Meta m = meta(obj.getClass());
        for (Field f : m.fields) {
            if (f.getType() == RealmList.class) {
                RealmList<?> list = (RealmList<?>) get(f, obj);
                if (list == null) {
                    list = new RealmList<>();
                    set(f, obj, list);
                }
                list.realmStore = this;
            }
        }
        for (Field f : m.backlinks) {
            Class<?> source = typeArgument(f.getGenericType());
            Field via = source == null ? null : field(source, f.getAnnotation(LinkingObjects.class).value());
            if (via != null) {
                set(f, obj, backlinks(obj, source, via));
            }
        }
    }

    private static Class<?> typeArgument(Type type) {
        if (type instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                return (Class<?>) arg;
            }
        }
        return null;
    }

    /** Live results: the objects whose field {@code via} currently points at {@code target}. */
    private RealmResults<Object> backlinks(final RealmObject target, final Class<?> source, final Field via) {
        return new RealmResults<>(() -> {
            List<Object> out = new ArrayList<>();
            if (target.realmDeleted) {
                return out;
            }
            for (RealmObject o : all(source)) {
                Object v = get(via, o);
                if (v == target || (v instanceof List && containsSame((List<?>) v, target))) {
                    out.add(o);
                }
            }
            return out;
        });
    }

    private static boolean containsSame(List<?> list, Object target) {
        for (Object o : list) {
            if (o == target) {
                return true;
            }
        }
        return false;
    }

    synchronized void delete(RealmObject obj) {
        requireWrite();
        List<RealmObject> table = tables.get(obj.getClass());
        if (table != null) {
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i) == obj) {
                    table.remove(i);
                    break;
                }
            }
        }
        obj.realmDeleted = true;
        // links to a deleted object become null, and lists drop it
        for (List<RealmObject> t : tables.values()) {
            for (RealmObject o : t) {
                for (Field f : meta(o.getClass()).fields) {
                    Object v = get(f, o);
                    if (v == obj) {
                        set(f, o, null);
                    } else if (v instanceof RealmList) {
                        ((RealmList<?>) v).removeIf(item -> item == obj);
                    }
                }
            }
        }
    }

    /** At commit: unmanaged objects or lists assigned to managed objects are copied in, as Realm's setters do. */
    synchronized void adoptAssigned() {
        // Writes to managed objects are plain field assignments, so they are never checked for an
        // open transaction, unlike real Realm, which throws. An unmanaged value assigned during a
        // transaction also stays that same instance until this pass copies it in.
        Map<Object, Object> done = new IdentityHashMap<>();
        for (List<RealmObject> t : new ArrayList<>(tables.values())) {
            for (RealmObject o : new ArrayList<>(t)) {
                for (Field f : meta(o.getClass()).fields) {
                    Object v = get(f, o);
                    if (v instanceof RealmObject && ((RealmObject) v).realmStore == null) {
                        set(f, o, copyIn(v, meta(v.getClass()).pk != null, done));
                    } else if (v instanceof RealmList) {
                        @SuppressWarnings("unchecked") RealmList<Object> list = (RealmList<Object>) v;
                        for (int i = 0; i < list.size(); i++) {
                            Object item = list.get(i);
                            if (item instanceof RealmObject && ((RealmObject) item).realmStore == null) {
                                list.set(i, copyIn(item, meta(item.getClass()).pk != null, done));
                            }
                        }
                        list.realmStore = this;
                    }
                }
            }
        }
    }

    // ---- transactions --------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    synchronized Object snapshot() {
        Snapshot s = new Snapshot();
        for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) {
            s.tables.put(e.getKey(), new ArrayList<>(e.getValue()));
            for (RealmObject o : e.getValue()) {
                List<Field> fields = meta(o.getClass()).fields;
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    Object v = get(fields.get(i), o);
                    values[i] = v instanceof RealmList ? new ListState((RealmList<Object>) v) : v;
                }
                s.values.put(o, values);
            }
        }
        return s;
    }

    synchronized void restore(Object snapshot) {
        Snapshot s = (Snapshot) snapshot;
        for (List<RealmObject> t : tables.values()) {
            for (RealmObject o : t) {
                if (!s.values.containsKey(o)) {
                    o.realmDeleted = true; // created in the cancelled transaction
                }
            }
        }
        tables.clear();
        tables.putAll(s.tables);
        for (Map.Entry<RealmObject, Object[]> e : s.values.entrySet()) {
            RealmObject o = e.getKey();
            List<Field> fields = meta(o.getClass()).fields;
            for (int i = 0; i < fields.size(); i++) {
                Object v = e.getValue()[i];
                if (v instanceof ListState) {
                    ListState state = (ListState) v;
                    state.list.clear();
                    state.list.addAll(state.items);
                    v = state.list;
                }
                set(fields.get(i), o, v);
            }
            o.realmStore = this;
            o.realmDeleted = false;
        }
    }
}
