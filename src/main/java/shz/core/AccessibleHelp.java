package shz.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import shz.PRException;

public final class AccessibleHelp {
    private AccessibleHelp() {
    }

    /**
     * The instance fields of cls and its superclasses, superclass fields first, made accessible.
     * A null class has none.
     */
    public static List<Field> fields(Class<?> cls) {
        return fields(cls, f -> true, Integer.MAX_VALUE);
    }

    /**
     * The first limit of those fields that the predicate accepts.
     */
    public static List<Field> fields(Class<?> cls, Predicate<Field> predicate, int limit) {
        if (cls == null || cls == Object.class) return new ArrayList<>();
        List<Field> fields = fields(cls.getSuperclass(), predicate, limit);
        for (Field field : cls.getDeclaredFields()) {
            if (fields.size() >= limit) break;
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || !predicate.test(field)) continue;
            field.setAccessible(true);
            fields.add(field);
        }
        return fields;
    }

    public static Object getField(Field field, Object obj) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw PRException.of(e);
        }
    }

    public static void setField(Field field, Object obj, Object value) {
        try {
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw PRException.of(e);
        }
    }

    /**
     * The type arguments of a generic field: List&lt;Item&gt; gives Item; null when it has none.
     */
    public static Type[] getTypes(Field field) {
        Type type = field.getGenericType();
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
    }

    public static Class<?> typeToClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) type).getRawType();
        return Object.class;
    }

    /**
     * Whether one column holds a value of cls: primitives and their wrappers, text, numbers,
     * dates and times, and enums.
     */
    public static boolean isCommon(Class<?> cls) {
        return cls.isPrimitive() || cls == Boolean.class || cls == Character.class || cls.isEnum()
                || CharSequence.class.isAssignableFrom(cls) || Number.class.isAssignableFrom(cls)
                || Date.class.isAssignableFrom(cls) || Temporal.class.isAssignableFrom(cls);
    }
}
