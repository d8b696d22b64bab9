// Part of the Firebase Realtime Database stand-in: turns the app's values into the stored tree and
// back, the way Firebase maps them. The tree holds Boolean, Long, Double, String and sorted maps of
// children (never empty, never holding null); lists are stored as maps keyed "0", "1", ...
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts between app values and the stored tree in both directions. toNode turns primitives,
 * maps, collections and bean properties into TreeMaps sorted by KEY_ORDER, dropping nulls and
 * empty maps and storing the given time for TIMESTAMP. fromNode first flattens a node through
 * toRaw, then convert fits it to the wanted type, building beans with a no-argument constructor
 * and their setters or fields. Each class's property lookup is built once and cached in BEANS.
 */
final class ValueMapper {

    /**
     * Firebase key order: keys that read as 32-bit integers first, by value, then the rest as
     * strings.
     */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = asInt(a), ib = asInt(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private static Integer asInt(String key) {
        if (key.isEmpty() || key.length() > 11) return null;
        if (key.length() > 1 && (key.charAt(0) == '0' || key.startsWith("-0"))) return null;
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static TreeMap<String, Object> newMap() {
        return new TreeMap<>(KEY_ORDER);
    }

    // ---- writing ----

    static Object toNode(Object value, long now) {
        if (value == null) return null;
        if (value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value instanceof Float || value instanceof Double) return number(((Number) value).doubleValue());
        if (value instanceof Character) return value.toString();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Map) {
            if (value.equals(ServerValue.TIMESTAMP)) return now;
            TreeMap<String, Object> map = newMap();
            // Any key is turned into a string with String.valueOf here, whereas Firebase rejects a
            // map whose keys are not strings with a DatabaseException.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                put(map, String.valueOf(e.getKey()), toNode(e.getValue(), now));
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Collection) {
            TreeMap<String, Object> map = newMap();
            int i = 0;
            for (Object o : (Collection<?>) value) put(map, String.valueOf(i++), toNode(o, now));
            return map.isEmpty() ? null : map;
        }
        // Firebase throws DatabaseException for an array, but this stub throws
        // IllegalArgumentException, both here and for arrays when reading.
        if (value.getClass().isArray())
            throw new IllegalArgumentException("Serializing Arrays is not supported, please use Lists instead");

        TreeMap<String, Object> map = newMap();
        for (Map.Entry<String, Object> e : beanOf(value.getClass()).read(value).entrySet())
            put(map, e.getKey(), toNode(e.getValue(), now));
        return map.isEmpty() ? null : map;
    }

    private static void put(TreeMap<String, Object> map, String key, Object node) {
        if (node != null) map.put(key, node);
    }

    /** Whole doubles are kept as Long, as Firebase gives them back. */
    static Object number(double d) {
        if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.007199254740992E15) return (long) d;
        return d;
    }

    // ---- reading ----

    /** The plain value: maps become HashMaps, or ArrayLists when their keys are list indexes. */
    static Object toRaw(Object node) {
        if (!(node instanceof TreeMap)) return node;
        TreeMap<?, ?> map = (TreeMap<?, ?>) node;

        int max = -1;
        boolean list = true;
        for (Object k : map.keySet()) {
            Integer i = asInt((String) k);
            if (i == null || i < 0) {
                list = false;
                break;
            }
            max = Math.max(max, i);
        }
        // As Firebase does, a map counts as a list when more than half of its indexes are used
        if (list && max < 2 * map.size()) {
            List<Object> result = new ArrayList<>();
            for (int i = 0; i <= max; i++) result.add(toRaw(map.get(String.valueOf(i))));
            return result;
        }

        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) result.put((String) e.getKey(), toRaw(e.getValue()));
        return result;
    }

    @SuppressWarnings("unchecked")
    static <T> T fromNode(Object node, Class<T> type) {
        return (T) convert(toRaw(node), type);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object raw, Type type) {
        if (raw == null) return null;

        Class<?> cls = rawClass(type);
        if (cls == Object.class) return raw;

        if (cls == String.class) {
            if (raw instanceof String) return raw;
            throw failed(raw, cls);
        }
        if (cls == Boolean.class || cls == boolean.class) {
            if (raw instanceof Boolean) return raw;
            throw failed(raw, cls);
        }
        if (Number.class.isAssignableFrom(box(cls))) {
            if (!(raw instanceof Number)) throw failed(raw, cls);
            Number n = (Number) raw;
            Class<?> b = box(cls);
            if (b == Integer.class) return n.intValue();
            if (b == Long.class) return n.longValue();
            if (b == Double.class) return n.doubleValue();
            if (b == Float.class) return n.floatValue();
            if (b == Short.class) return n.shortValue();
            if (b == Byte.class) return n.byteValue();
            throw failed(raw, cls);
        }
        if (cls.isEnum()) {
            if (raw instanceof String) return Enum.valueOf((Class<Enum>) cls, (String) raw);
            throw failed(raw, cls);
        }
        if (List.class.isAssignableFrom(cls) || cls == Collection.class) {
            if (!(raw instanceof List)) throw failed(raw, cls);
            Type el = typeArg(type, 0);
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) raw) list.add(convert(o, el));
            return list;
        }
        if (Map.class.isAssignableFrom(cls)) {
            Type el = typeArg(type, 1);
            Map<String, Object> map = new HashMap<>();
            if (raw instanceof List) {
                List<?> l = (List<?>) raw;
                for (int i = 0; i < l.size(); i++) if (l.get(i) != null) map.put(String.valueOf(i), convert(l.get(i), el));
            } else if (raw instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) raw).entrySet()) map.put((String) e.getKey(), convert(e.getValue(), el));
            } else throw failed(raw, cls);
            return map;
        }
        if (cls.isArray())
            throw new IllegalArgumentException("Deserializing to arrays is not supported, use Lists instead");

        Map<String, Object> fields;
        if (raw instanceof Map) fields = (Map<String, Object>) raw;
        else if (raw instanceof List) {
            fields = new HashMap<>();
            List<?> l = (List<?>) raw;
            for (int i = 0; i < l.size(); i++) if (l.get(i) != null) fields.put(String.valueOf(i), l.get(i));
        } else throw failed(raw, cls);
        return beanOf(cls).create(fields);
    }

    /**
     * Conversion failures are IllegalStateException here, whereas Firebase throws
     * DatabaseException with a message of this form, so code that catches DatabaseException will
     * not catch these.
     */
    private static RuntimeException failed(Object raw, Class<?> cls) {
        return new IllegalStateException("Failed to convert value of type " + raw.getClass().getName() + " to " + cls.getName());
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) type).getRawType();
        return Object.class;
    }

    private static Type typeArg(Type type, int i) {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (args.length > i) return args[i];
        }
        return Object.class;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        if (c == boolean.class) return Boolean.class;
        return c;
    }

    // ---- classes ----

    private static final Map<Class<?>, Bean> BEANS = new HashMap<>();

    private static synchronized Bean beanOf(Class<?> cls) {
        Bean b = BEANS.get(cls);
        if (b == null) BEANS.put(cls, b = new Bean(cls));
        return b;
    }

    /**
     * A class's properties: public getters and public fields are written; public setters, public
     * fields and the fields (of any access) named after a getter are read back.
     */
    private static final class Bean {
        final Class<?> cls;
        final Map<String, Method> getters = new LinkedHashMap<>();
        final Map<String, Field> readFields = new LinkedHashMap<>();
        final Map<String, Method> setters = new HashMap<>();
        final Map<String, Field> fields = new HashMap<>();

        Bean(Class<?> cls) {
            this.cls = cls;
            for (Method m : cls.getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) continue;
                if (m.isAnnotationPresent(Exclude.class)) continue;
                String name = m.getName();
                if (m.getParameterTypes().length == 0 && m.getReturnType() != void.class) {
                    String p = name.startsWith("get") ? prop(name.substring(3))
                            : name.startsWith("is") && m.getReturnType() == boolean.class ? prop(name.substring(2)) : null;
                    if (p != null && !p.isEmpty()) getters.put(p, m);
                } else if (m.getParameterTypes().length == 1 && name.startsWith("set") && name.length() > 3)
                    setters.put(prop(name.substring(3)), m);
            }
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) continue;
                    String p = f.getName();
                    if (f.isAnnotationPresent(Exclude.class)) {
                        getters.remove(p);
                        setters.remove(p);
                        continue;
                    }
                    if (Modifier.isPublic(mod) && !getters.containsKey(p)) readFields.put(p, f);
                    if ((Modifier.isPublic(mod) || getters.containsKey(p)) && !fields.containsKey(p)) {
                        f.setAccessible(true);
                        fields.put(p, f);
                    }
                }
        }

        /** "ID" gives "id", "Title" gives "title". */
        private static String prop(String s) {
            int i = 0;
            while (i < s.length() && Character.isUpperCase(s.charAt(i))) i++;
            if (i > 1 && i < s.length()) i--;
            return s.substring(0, i).toLowerCase() + s.substring(i);
        }

        Map<String, Object> read(Object o) {
            Map<String, Object> values = new LinkedHashMap<>();
            try {
                for (Map.Entry<String, Method> e : getters.entrySet()) values.put(e.getKey(), e.getValue().invoke(o));
                for (Map.Entry<String, Field> e : readFields.entrySet()) values.put(e.getKey(), e.getValue().get(o));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not serialize " + cls.getName(), e);
            }
            return values;
        }

        Object create(Map<String, Object> values) {
            try {
                Constructor<?> c = cls.getDeclaredConstructor();
                c.setAccessible(true);
                Object o = c.newInstance();
                for (Map.Entry<String, Object> e : values.entrySet()) {
                    Method setter = setters.get(e.getKey());
                    Field field = fields.get(e.getKey());
                    if (setter != null)
                        setter.invoke(o, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                    else if (field != null) {
                        Object v = convert(e.getValue(), field.getGenericType());
                        if (v != null || !field.getType().isPrimitive()) field.set(o, v);
                    }
                }
                return o;
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException("Class " + cls.getName() + " does not define a no-argument constructor", e);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not deserialize " + cls.getName(), e);
            }
        }
    }
}
