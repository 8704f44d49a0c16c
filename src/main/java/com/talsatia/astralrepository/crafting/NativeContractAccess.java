/*
 * Helpers for reaching members of objects that are handled loosely, by name. Calls and field reads
 * by name go through NativeBackendReflection, while construct and fields use NativeBytecode's
 * class-file view to choose constructors and field names. hierarchy supplies the type order that
 * fields and contract search, and unwrap, list and number turn loosely typed results into plain
 * values.
 */
package com.talsatia.astralrepository.crafting;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

final class NativeContractAccess {
    private NativeContractAccess() {
    }

    static Object call(Object target, String name, Object... arguments) {
        return NativeBackendReflection.optional(target, name, arguments);
    }

    /**
     * Returns the first non-null result, trying names in the order given. It returns null when
     * every call yields null or no names are passed.
     */
    static Object value(Object target, String... names) {
        for (String name : names) {
            Object value = call(target, name);
            if (value != null) return value;
        }
        return null;
    }

    /**
     * Peels Optional and Supplier layers: an Optional holding a Supplier of "x" yields "x", and an
     * empty Optional yields null. The identity set stops cycles, so a Supplier that returns itself
     * is returned as is.
     */
    static Object unwrap(Object value) {
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        while (value != null && seen.add(value)) {
            if (value instanceof Optional<?> optional) {
                value = optional.orElse(null);
                continue;
            }
            if (value instanceof Supplier<?> supplier) {
                value = supplier.get();
                continue;
            }
            return value;
        }
        return value;
    }

    static Object field(Object target, String name) {
        return NativeBackendReflection.field(target, name);
    }

    static Object staticField(Class<?> type, String name) {
        return NativeBackendReflection.field(type, name);
    }

    static Object staticCall(Class<?> type, String name, Object... arguments) {
        return NativeBackendReflection.optional(type, name, arguments);
    }

    static Object construct(Class<?> type, Object... arguments) {
        // Candidates are the class's own <init> methods in class-file order, and the first one
        // whose parameter count and types fit is invoked.
        for (NativeBytecode.Method method : NativeBytecode.inspect(type).methods()) {
            if (!method.name().equals("<init>")) continue;
            try {
                MethodType signature = MethodType.fromMethodDescriptorString(
                        method.descriptor(), type.getClassLoader());
                if (signature.parameterCount() != arguments.length) continue;
                boolean matches = true;
                for (int index = 0; index < arguments.length; index++) {
                    Class<?> parameter = signature.parameterType(index);
                    // A null argument fits any parameter. Others must be instances of the boxed
                    // parameter type with no widening, so a Short does not fit an int.
                    if (arguments[index] != null && !boxed(parameter).isInstance(arguments[index])) {
                        matches = false;
                    }
                }
                if (!matches) continue;
                return MethodHandles.privateLookupIn(type, MethodHandles.lookup())
                        .findConstructor(type, signature)
                        .invokeWithArguments(arguments);
            } catch (Throwable failure) {
                throw new IllegalStateException(type.getName() + " native input constructor", failure);
            }
        }
        throw new IllegalArgumentException("No matching native input constructor: " + type.getName());
    }

    static List<Object> fields(Object target, Predicate<NativeBytecode.Field> predicate) {
        List<Object> result = new ArrayList<>();
        // Fields are read from the target's class first, then from each further type in hierarchy
        // order.
        for (Class<?> type : hierarchy(target.getClass())) {
            for (NativeBytecode.Field field : NativeBytecode.inspect(type).fields()) {
                // Only instance fields are read. Interfaces in the hierarchy therefore add
                // nothing, and null values are dropped.
                if ((field.access() & Modifier.STATIC) == 0 && predicate.test(field)) {
                    Object value = field(target, field.name());
                    if (value != null) result.add(value);
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Depth-first, with each superclass before the type's own interfaces, duplicates dropped and
     * Object left out. For B extends A implements I, where A implements J, the order is B, A, J,
     * I.
     */
    static List<Class<?>> hierarchy(Class<?> root) {
        LinkedHashSet<Class<?>> result = new LinkedHashSet<>();
        collect(root, result);
        return List.copyOf(result);
    }

    private static void collect(Class<?> type, Set<Class<?>> result) {
        if (type == null || type == Object.class || !result.add(type)) return;
        collect(type.getSuperclass(), result);
        for (Class<?> contract : type.getInterfaces()) collect(contract, result);
    }

    static boolean contract(Object value, String name) {
        // Compares binary names, so name need not be loadable here; a null value gives false.
        return value != null && hierarchy(value.getClass()).stream()
                .anyMatch(type -> type.getName().equals(name));
    }

    static Class<?> optional(String name) {
        try {
            // Loads the class without initializing it, through this class's loader; an absent or
            // unlinkable class yields null.
            return Class.forName(name, false, NativeContractAccess.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError absent) {
            return null;
        }
    }

    static List<?> list(Object value) {
        return NativeBackendReflection.list(value);
    }

    static long number(Object value, long fallback) {
        // Non-numbers and null give fallback, and longValue truncates fractions, so 2.9 gives 2.
        return value instanceof Number number ? number.longValue() : fallback;
    }

    /**
     * Maps primitives to wrapper classes so that isInstance can test boxed arguments; void, the
     * only primitive left, maps to Void.
     */
    private static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }
}
