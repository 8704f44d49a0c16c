/*
 * Finds and invokes methods and fields on foreign classes by name. Candidates come from
 * NativeBytecode's class-file view, are filtered through NativeMinecraftCalls' runtime-name
 * mapping, and are bound as MethodHandles or VarHandles. Results are cached per class in
 * ClassValue maps, keyed by method name plus argument runtime classes, or by field name. Misses
 * are cached too, as empty Optionals. call converts numeric arguments to the bound parameter type
 * before invoking. The remaining helpers turn native values into lists, longs and item stacks, and
 * build recipe ingredients from stock samples plus displayed stacks.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** Shared cached native-model invocation helpers. */
public final class NativeBackendReflection {
    private NativeBackendReflection() {
    }

    /**
     * Null arguments are keyed as Void.class. Calls with the same name but different argument
     * runtime classes are therefore resolved and cached separately.
     */
    private record Signature(String name, List<Class<?>> arguments) {
    }

    /**
     * The parameter types come from the matched descriptor and drive the numeric conversion in
     * call.
     */
    private record Call(MethodHandle handle, Class<?>[] parameters, boolean isStatic) {
    }

    private record Access(VarHandle handle, boolean isStatic) {
    }

    /**
     * Entries are never removed, so a failed resolution stays cached for as long as the class is
     * live.
     */
    private static final ClassValue<Map<Signature, Optional<Call>>> METHODS = new ClassValue<>() {
        @Override
        protected Map<Signature, Optional<Call>> computeValue(Class<?> ignored) {
            return new ConcurrentHashMap<>();
        }
    };

    private static final ClassValue<Map<String, Optional<Access>>> FIELDS = new ClassValue<>() {
        @Override
        protected Map<String, Optional<Access>> computeValue(Class<?> ignored) {
            return new ConcurrentHashMap<>();
        }
    };

    /**
     * Collects the names of the class and, transitively, all its superclasses and interfaces. It
     * recurses through the same ClassValue, so shared ancestors are computed only once.
     */
    private static final ClassValue<Set<String>> CONTRACTS = new ClassValue<>() {
        @Override
        protected Set<String> computeValue(Class<?> type) {
            Set<String> names = new HashSet<>();
            names.add(type.getName());
            if (type.getSuperclass() != null) {
                names.addAll(get(type.getSuperclass()));
            }
            for (Class<?> implemented : type.getInterfaces()) {
                names.addAll(get(implemented));
            }
            return Set.copyOf(names);
        }
    };

    static boolean contract(Object value, String name) {
        return value != null && contract(value.getClass(), name);
    }

    static boolean contract(Class<?> type, String name) {
        return type != null && CONTRACTS.get(type).contains(name);
    }

    static Class<?> optionalClass(String name) {
        try {
            // Loads with this class's loader without initializing, and returns null when the class
            // is absent or cannot be linked.
            return Class.forName(name, false, NativeBackendReflection.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError unavailable) {
            return null;
        }
    }


    static boolean has(Object value, String name, Object... arguments) {
        return value != null && method(value, name, arguments).isPresent();
    }

    /**
     * Returns null instead of throwing when no matching method resolves.
     */
    static Object optional(Object value, String name, Object... arguments) {
        return value != null && has(value, name, arguments) ? call(value, name, arguments) : null;
    }

    /** Invokes with fixed arity, converting number arguments to the parameter's numeric type. */
    public static Object call(Object value, String name, Object... arguments) {
        // Throws IllegalStateException, naming the type and method, when no declared or inherited
        // method matches the argument count and types.
        Call call = method(value, name, arguments).orElseThrow(() -> new IllegalStateException(
                "Missing native API " + type(value).getName() + "." + name));
        List<Object> converted = new ArrayList<>();
        // Instance methods take the receiver as the first invocation argument, and static ones
        // take none.
        if (!call.isStatic()) converted.add(value);
        for (int index = 0; index < arguments.length; index++) {
            Object argument = arguments[index];
            Class<?> target = call.parameters()[index];
            // Only int, long, float, double, short and byte targets are converted, with Number
            // narrowing. For example, 5L passed to an int parameter becomes 5, and larger values
            // truncate.
            if (argument instanceof Number number) {
                if (target == int.class || target == Integer.class) argument = number.intValue();
                else if (target == long.class || target == Long.class) argument = number.longValue();
                else if (target == float.class || target == Float.class) argument = number.floatValue();
                else if (target == double.class || target == Double.class) argument = number.doubleValue();
                else if (target == short.class || target == Short.class) argument = number.shortValue();
                else if (target == byte.class || target == Byte.class) argument = number.byteValue();
            }
            converted.add(argument);
        }
        try {
            // asFixedArity makes a trailing array parameter receive the array as one argument
            // instead of spreading it.
            return call.handle().asFixedArity().invokeWithArguments(converted);
        } catch (RuntimeException | Error failure) {
            throw failure;
        } catch (Throwable failure) {
            throw new IllegalStateException("Native API failed: " + type(value).getName() + "." + name, failure);
        }
    }

    private static Class<?> type(Object value) {
        // Passing a Class means the class itself is searched, instead of the Class object's own
        // type.
        return value instanceof Class<?> type ? type : value.getClass();
    }

    private static Optional<Call> method(Object value, String name, Object... arguments) {
        Class<?> type = type(value);
        Signature signature = new Signature(name, Arrays.stream(arguments)
                .map(argument -> argument == null ? Void.class : argument.getClass()).toList());
        // find runs at most once per class and signature. Its recursion does not touch this map,
        // so computeIfAbsent does not re-enter it.
        return METHODS.get(type).computeIfAbsent(signature, ignored -> find(type, name, arguments, new HashSet<>()));
    }

    /**
     * Searches depth-first: the class's declared methods in class-file order, then the superclass
     * chain, then the interfaces. The first match is taken, with no ranking of overloads. Object
     * is never searched, and the visited set stops an interface reached by several paths from
     * being scanned twice.
     */
    private static Optional<Call> find(Class<?> type, String name, Object[] arguments, Set<Class<?>> visited) {
        if (type == null || type == Object.class || !visited.add(type)) return Optional.empty();
        List<NativeBytecode.Method> declared;
        try {
            declared = NativeBytecode.inspect(type).methods();
        } catch (RuntimeException hiddenClass) {
            // A class whose bytes cannot be inspected counts as declaring nothing, so the search
            // still continues into its supertypes.
            declared = List.of();
        }
        Set<String> runtimeNames = NativeMinecraftCalls.runtimeNames(type, name);
        for (NativeBytecode.Method candidate : declared) {
            if (!runtimeNames.contains(candidate.name())) continue;
            try {
                MethodType method = MethodType.fromMethodDescriptorString(candidate.descriptor(), type.getClassLoader());
                if (method.parameterCount() != arguments.length) continue;
                boolean matches = true;
                for (int index = 0; index < arguments.length; index++) {
                    Class<?> target = method.parameterType(index);
                    Object argument = arguments[index];
                    // A null argument matches any reference parameter. A non-null one must be an
                    // instance of the boxed parameter type, or else be a Number passed to a
                    // numeric parameter. For example, a Long argument matches an int parameter,
                    // and call later narrows it.
                    if (argument == null ? target.isPrimitive()
                            : !boxed(target).isInstance(argument)
                            && !(argument instanceof Number && Number.class.isAssignableFrom(boxed(target)))) {
                        matches = false;
                        break;
                    }
                }
                if (!matches) continue;
                boolean isStatic = (candidate.access() & Modifier.STATIC) != 0;
                MethodHandle handle;
                try {
                    // A private lookup is tried first. If the module does not open the class, a
                    // public lookup is used, which finds only public members. Any other failure
                    // just skips this candidate.
                    MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(type, MethodHandles.lookup());
                    handle = isStatic
                            ? lookup.findStatic(type, candidate.name(), method)
                            : lookup.findVirtual(type, candidate.name(), method);
                } catch (IllegalAccessException inaccessibleModule) {
                    MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                    handle = isStatic
                            ? lookup.findStatic(type, candidate.name(), method)
                            : lookup.findVirtual(type, candidate.name(), method);
                }
                return Optional.of(new Call(handle, method.parameterArray(), isStatic));
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        Optional<Call> parent = find(type.getSuperclass(), name, arguments, visited);
        if (parent.isPresent()) return parent;
        for (Class<?> implemented : type.getInterfaces()) {
            Optional<Call> candidate = find(implemented, name, arguments, visited);
            if (candidate.isPresent()) return candidate;
        }
        return Optional.empty();
    }

    private static Class<?> boxed(Class<?> type) {
        // char and void are not mapped and come back unchanged, so isInstance rejects every
        // argument for them.
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return type;
    }

    static Object field(Object value, String name) {
        if (value == null) return null;
        // Walks superclasses but not interfaces. The first class that declares the name decides
        // the result: if binding its field fails, empty is cached without looking further up.
        Optional<Access> field = FIELDS.get(type(value)).computeIfAbsent(name, ignored -> {
            for (Class<?> current = type(value); current != null && current != Object.class; current = current.getSuperclass()) {
                for (NativeBytecode.Field candidate : NativeBytecode.inspect(current).fields()) {
                    if (!candidate.name().equals(name)) continue;
                    try {
                        // Wraps the field descriptor as a no-argument method descriptor so the
                        // standard parser can produce the field's class.
                        Class<?> fieldType = MethodType.fromMethodDescriptorString("()" + candidate.descriptor(), current.getClassLoader()).returnType();
                        MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(current, MethodHandles.lookup());
                        boolean isStatic = (candidate.access() & Modifier.STATIC) != 0;
                        return Optional.of(new Access(isStatic
                                ? lookup.findStaticVarHandle(current, name, fieldType)
                                : lookup.findVarHandle(current, name, fieldType), isStatic));
                    } catch (ReflectiveOperationException | LinkageError unavailable) {
                        return Optional.empty();
                    }
                }
            }
            return Optional.empty();
        });
        // Static fields are read without a receiver, and instance fields from the given value.
        return field.isEmpty() ? null : field.get().isStatic()
                ? field.get().handle().get()
                : field.get().handle().get(value);
    }

    /**
     * Unwraps an Optional recursively and copies collections, which List.copyOf rejects if they
     * hold null elements. Arrays, primitive ones included, become lists of boxed elements. Any
     * other value becomes a one-element list.
     */
    static List<?> list(Object value) {
        if (value == null) return List.of();
        if (value instanceof Optional<?> optional) return optional.map(NativeBackendReflection::list).orElseGet(List::of);
        if (value instanceof Collection<?> values) return List.copyOf(values);
        if (value.getClass().isArray()) {
            List<Object> copies = new ArrayList<>();
            for (int index = 0; index < Array.getLength(value); index++) copies.add(Array.get(value, index));
            return List.copyOf(copies);
        }
        return List.of(value);
    }

    static long number(Object value, long fallback) {
        // Values that are not Numbers yield the fallback, and fractional values are truncated by
        // longValue.
        return value instanceof Number number ? number.longValue() : fallback;
    }

    static ItemStack item(Object value) {
        // A given ItemStack is copied so the caller can change it freely. Any other value's
        // no-argument create result is used only when it is an ItemStack, and otherwise EMPTY is
        // returned.
        if (value instanceof ItemStack stack) return stack.copy();
        Object created = optional(value, "create");
        return created instanceof ItemStack createdStack ? createdStack : ItemStack.EMPTY;
    }

    record ItemStock(NativeStockSamples samples) {}

    static ItemStock itemStock(Map<ResourceKey, Long> stock) {
        return new ItemStock(new NativeStockSamples(stock));
    }

    /** Binds every stocked or displayed item that the ingredient accepts. */
    static CraftRecipe.Ingredient<ResourceKey> ingredient(Ingredient ingredient, long count, ItemStock stock) {
        // Stock matches come first, then displayed stacks. The LinkedHashSet keeps first-seen
        // order and drops a displayed item that is already stocked.
        Set<ResourceKey> alternatives = new LinkedHashSet<>(stock.samples().matching(ingredient));
        for (ItemStack display : stock.samples().representations(ingredient)) {
            // Each displayed stack must be non-empty and pass the ingredient's own test before it
            // becomes an alternative.
            if (!display.isEmpty() && ingredient.test(display)) alternatives.add(new ItemKey(display));
        }
        // Throws when neither the stock nor the displayed stacks give any alternative.
        if (alternatives.isEmpty()) {
            throw new IllegalArgumentException("Native ingredient has no registered alternatives");
        }
        return new CraftRecipe.Ingredient<>(List.copyOf(alternatives), count, VanillaProcessingAdapter.ingredientTag(ingredient));
    }
}
