/*
 * Builds a new instance of a class from a map of column values, and folds equal objects of a list
 * together, both by reflection through AccessibleHelp. fromMap walks the instance fields,
 * superclass fields first; a field of a common type reads one map entry and passes it through
 * convert, while any other field is built by a SetFieldStrategy and copied into a fresh list, set
 * or map. merge groups a list's objects by the values of their common fields and pours the
 * collections and maps of later duplicates into the first.
 */
package shz;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import shz.core.AccessibleHelp;
import shz.core.TimeHelp;
import shz.core.ToList;

/**
 * Builds objects from rows.
 */
public final class ToObject {
    private ToObject() {
    }

    /**
     * How the fields that one column does not hold are filled: collections, maps and other
     * objects. Each function takes the field, then the key function and the element (key and
     * value) classes.
     */
    public abstract static class SetFieldStrategy implements Cloneable {
        public abstract Function<Field, BiFunction<Function<Field, String>, Class<?>, Collection<?>>> supCollection();

        public abstract Function<Field, BiFunction<Function<Field, String>, Class<?>[], Map<?, ?>>> supMap();

        public abstract Function<Field, BiFunction<Function<Field, String>, Class<?>, Object>> supObject();

        @Override
        public SetFieldStrategy clone() {
            try {
                // Object.clone gives a shallow copy, so the copy shares whatever fields a subclass
                // holds.
                return (SetFieldStrategy) super.clone();
            } catch (CloneNotSupportedException e) {
                throw PRException.of(e);
            }
        }
    }

    /**
     * A new cls whose common fields take map.get(key(field)) through valTrans, converted to the
     * field's type; fields whose key the map lacks stay unset. The other fields come from the
     * strategy, or stay unset without one.
     */
    public static <T> T fromMap(Class<? extends T> cls, Map<String, ?> map, Function<Field, String> key, Function<Object, Object> valTrans, SetFieldStrategy strategy) {
        T t;
        try {
            // Needs a no-argument constructor; a missing one, or one that throws, becomes a
            // PRException.
            t = cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw PRException.of(e);
        }
        for (Field field : AccessibleHelp.fields(cls)) {
            Class<?> type = field.getType();
            Object value;
            if (AccessibleHelp.isCommon(type)) {
                String k = key.apply(field);
                // containsKey rather than a null check on get, so a key present with a null value
                // still sets a reference field to null.
                if (!map.containsKey(k)) continue;
                value = convert(valTrans == null ? map.get(k) : valTrans.apply(map.get(k)), type);
                // Setting null on a primitive field would throw, so the field keeps its default
                // instead, such as 0 for an int.
                if (value == null && type.isPrimitive()) continue;
            } else if (strategy == null) continue;
            else if (Collection.class.isAssignableFrom(type)) {
                // typeArgument(field, 0) is the element class: List<Item> gives Item, a raw List
                // gives Object.
                Collection<?> elements = strategy.supCollection().apply(field).apply(key, typeArgument(field, 0));
                // A Set field gets a LinkedHashSet keeping the supplier's order, any other
                // collection field an ArrayList; either way a new collection, not the supplier's.
                value = Set.class.isAssignableFrom(type) ? new LinkedHashSet<>(elements) : new ArrayList<>(elements);
            } else if (Map.class.isAssignableFrom(type))
                value = new HashMap<>(strategy.supMap().apply(field).apply(key, new Class<?>[]{typeArgument(field, 0), typeArgument(field, 1)}));
            else value = strategy.supObject().apply(field).apply(key, type);
            AccessibleHelp.setField(field, t, value);
        }
        return t;
    }

    private static Class<?> typeArgument(Field field, int i) {
        Type[] types = AccessibleHelp.getTypes(field);
        // A missing argument, a wildcard or a type variable all come out as Object.
        return types == null || types.length <= i ? Object.class : AccessibleHelp.typeToClass(types[i]);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Class<?> type) {
        // For a primitive type isInstance is false even for its wrapper, so a boxed Integer bound
        // for an int field goes on to the branches below.
        if (value == null || type.isInstance(value)) return value;
        if (type == String.class) return value.toString();
        // A Number is narrowed with its own accessor, so 3.9 for an int gives 3; text is parsed,
        // so "3.9" for an int throws NumberFormatException, which is not wrapped.
        if (value instanceof Number || value instanceof String) {
            String s = value.toString();
            if (type == Long.class || type == long.class) return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(s);
            if (type == Integer.class || type == int.class) return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(s);
            if (type == Short.class || type == short.class) return value instanceof Number ? ((Number) value).shortValue() : Short.valueOf(s);
            if (type == Byte.class || type == byte.class) return value instanceof Number ? ((Number) value).byteValue() : Byte.valueOf(s);
            if (type == Double.class || type == double.class) return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(s);
            if (type == Float.class || type == float.class) return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(s);
            if (type == BigDecimal.class) return new BigDecimal(s);
            if (type == BigInteger.class) return new BigDecimal(s).toBigInteger();
            // From a number, any nonzero value is true, so 2 gives true; from text,
            // Boolean.valueOf gives true only for "true", ignoring case.
            if (type == Boolean.class || type == boolean.class) return value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.valueOf(s);
            // Empty text gives null, so fromMap leaves a primitive char field unset.
            if (type == Character.class || type == char.class) return s.isEmpty() ? null : s.charAt(0);
            if (type.isEnum()) return Enum.valueOf((Class<Enum>) type, s);
        }
        if (value instanceof Date) {
            if (type == LocalDateTime.class) return TimeHelp.toLdt(value);
            if (type == LocalDate.class) return TimeHelp.toLdt(value).toLocalDate();
            // java.sql.Time gives its own local time; any other Date goes through the default
            // zone.
            if (type == LocalTime.class) return value instanceof Time ? ((Time) value).toLocalTime() : TimeHelp.toLdt(value).toLocalTime();
            if (type == Instant.class) return Instant.ofEpochMilli(((Date) value).getTime());
        }
        // isAssignableFrom(Timestamp.class) holds for Timestamp and java.util.Date fields alike.
        if (value instanceof LocalDateTime && type.isAssignableFrom(Timestamp.class)) return Timestamp.valueOf((LocalDateTime) value);
        // Anything unmatched ends here, such as text bound for a date field.
        throw new PRException("cannot convert " + value.getClass().getName() + " to " + type.getName());
    }

    /**
     * Merges in place the objects equal in all their common fields: the later ones add their
     * collection elements and map entries to the first one and leave the list.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> void merge(List<T> list) {
        if (list.size() < 2) return;
        // Fields are read from the first element's class and used on every element, so each must
        // be an instance of it.
        List<Field> fields = AccessibleHelp.fields(list.get(0).getClass());
        List<Field> commons = ToList.collect(fields.stream().filter(f -> AccessibleHelp.isCommon(f.getType())));
        // Keys are lists of common field values in field order; List equality compares element by
        // element, nulls included.
        Map<List<Object>, T> firsts = new HashMap<>();
        for (Iterator<T> it = list.iterator(); it.hasNext(); ) {
            T t = it.next();
            List<Object> key = ToList.collect(commons.stream().map(f -> AccessibleHelp.getField(f, t)));
            // putIfAbsent returns null for the first object of its key, which stays in the list
            // unchanged.
            T first = firsts.putIfAbsent(key, t);
            if (first == null) continue;
            for (Field field : fields) {
                Object value = AccessibleHelp.getField(field, t);
                Object target = AccessibleHelp.getField(field, first);
                if (value == null) continue;
                // When the first object's field is null, it takes the later object's collection or
                // map itself, and both then share it; common and other fields of the first are
                // left as they are.
                if (target == null && (value instanceof Collection || value instanceof Map)) AccessibleHelp.setField(field, first, value);
                else if (value instanceof Collection) ((Collection) target).addAll((Collection) value);
                else if (value instanceof Map) ((Map) target).putAll((Map) value);
            }
            // Removing through the iterator keeps the loop valid; the list must support removal.
            it.remove();
        }
    }
}
