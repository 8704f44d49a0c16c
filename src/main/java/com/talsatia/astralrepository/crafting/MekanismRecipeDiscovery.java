/*
 * Uses reflection to find Mekanism recipe types, collect their recipes and describe each recipe's
 * input ingredients, without compiling against the Mekanism API. recipes gathers provider objects
 * from the recipe type registry and from caller-supplied handlers, then asks each provider for its
 * recipes and keys them as Entry records. inputs scans a recipe's public getters for input
 * ingredients and wraps each one in an Input, whose amount and accepts calls go through methods
 * cached per ingredient class. hasMethod, invoke and callCompatible are the shared reflection
 * helpers; they turn reflective failures into IllegalStateException, and they log and rethrow
 * linkage errors.
 */
package com.talsatia.astralrepository.crafting;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.core.registries.BuiltInRegistries;

/** Discovers Mekanism recipes and their explicit inputs through reflection. */
public final class MekanismRecipeDiscovery {
    private record IngredientMethods(Method amount, Method accepts) {}

    /**
     * Resolved once per concrete ingredient class. The interface is loaded through that class's
     * own loader, and the false argument skips static initialization; the Object parameter types
     * match the erased generic signatures.
     */
    private static final ClassValue<IngredientMethods> INGREDIENT_METHODS = new ClassValue<>() {
        @Override protected IngredientMethods computeValue(Class<?> type) {
            try {
                Class<?> api = Class.forName(
                        "mekanism.api.recipes.ingredients.InputIngredient", false, type.getClassLoader());
                return new IngredientMethods(
                        api.getMethod("getNeededAmount", Object.class),
                        api.getMethod("testType", Object.class));
            } catch (ReflectiveOperationException unavailable) {
                throw new IllegalStateException(
                        "Unsupported native input ingredient contract", unavailable);
            }
        }
    };

    public record Entry(String type, String id, Object recipe) {
    }

    /**
     * name is the getter that produced the ingredient, resource is the kind derived from the first
     * representation ("unknown" when there are none), and representations is an immutable copy.
     */
    public record Input(String name, String resource, Object ingredient, List<?> representations) {
        /** Required per-use quantity of the ingredient for the given sample. */
        public long amount(Object sample) {
            // The reflective result must be a Number; it is widened to long.
            return ((Number) apply(INGREDIENT_METHODS.get(ingredient.getClass()).amount(), ingredient, sample))
                    .longValue();
        }

        /** Whether the ingredient accepts the sample, after checking the resource type matches. */
        public boolean accepts(Object sample) {
            // The type gate checks only the first representation, in both directions, so a
            // subclass on either side passes. For example, an ItemStack sample against a fluid
            // representation returns false without calling testType. With no representations the
            // gate is skipped.
            if (!representations.isEmpty()) {
                Object reference = representations.get(0);
                boolean compatibleType = reference.getClass().isInstance(sample)
                        || sample.getClass().isInstance(reference);
                if (!compatibleType) return false;
            }
            // A null or non-Boolean result counts as rejection.
            return Boolean.TRUE.equals(apply(
                    INGREDIENT_METHODS.get(ingredient.getClass()).accepts(), ingredient, sample));
        }
    }

    /**
     * InvocationTargetException is a ReflectiveOperationException, so exceptions thrown inside the
     * ingredient's own method are wrapped here too.
     */
    private static Object apply(Method method, Object ingredient, Object sample) {
        try {
            return method.invoke(ingredient, sample);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(
                    "Native input ingredient rejected its resource contract", failure);
        }
    }

    private MekanismRecipeDiscovery() {
    }

    public static List<Entry> recipes(ServerLevel level) {
        return recipes(level, List.of());
    }

    public static List<Entry> recipes(ServerLevel level, List<?> handlers) {
        Map<String, Entry> result = new LinkedHashMap<>();
        // An identity set is used, so an object reached through both the registry and a handler is
        // kept once, whatever its equals does.
        Set<Object> providers = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object type : BuiltInRegistries.RECIPE_TYPE) {
            if (implementsContract(type.getClass(), "mekanism.common.recipe.IMekanismRecipeTypeProvider")) {
                providers.add(type);
            }
        }
        for (Object handler : handlers) {
            if (hasMethod(handler, "getRecipeType")) {
                providers.add(invoke(handler, "getRecipeType"));
            }
        }
        for (Object type : providers) {
            // Handler-supplied types are rechecked here because the registry loop was the only
            // filter applied so far.
            if (!implementsContract(type.getClass(), "mekanism.common.recipe.IMekanismRecipeTypeProvider")) {
                continue;
            }
            // A RuntimeException from one provider is logged and that provider is skipped, so the
            // others still contribute. Errors propagate.
            try {
                String name = invoke(type, "getRegistryName").toString();
                // getRecipes is looked up with exactly Level as its parameter type, and elements
                // that are not Recipe are ignored.
                for (Object holder : (List<?>) invoke(type, "getRecipes", new Class[]{Level.class}, level)) {
                    if (holder instanceof Recipe<?> recipe) {
                        // Keys take the form "registryName/recipeId", and the first entry stored
                        // for a key wins.
                        result.putIfAbsent(name + "/" + recipe.getId(),
                                new Entry(name, recipe.getId().toString(), recipe));
                    }
                }
            } catch (RuntimeException unavailable) {
                CraftingService.LOGGER.warn("Mekanism recipe provider unavailable: {}", type, unavailable);
            }
        }
        return List.copyOf(result.values());
    }

    public static List<Input> inputs(Object recipe) {
        List<Input> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Sorting by kind rank and then by name gives a stable order, since getMethods returns
        // methods in no set order.
        for (Method method : Arrays.stream(recipe.getClass().getMethods())
                .sorted(Comparator.comparingInt((Method candidate) -> inputOrder(
                        candidate.getName())).thenComparing(Method::getName)).toList()) {
            // Only public, non-bridge, zero-argument get methods whose declared return type is or
            // extends InputIngredient are kept; skipping bridge methods drops covariant
            // duplicates.
            if (method.isBridge() || method.getParameterCount() != 0
                    || !method.getName().startsWith("get")
                    || !implementsContract(method.getReturnType(),
                    "mekanism.api.recipes.ingredients.InputIngredient")) {
                continue;
            }
            String name = method.getName();
            // A Raw getter is skipped when the same name without the suffix exists. For example,
            // getInputRaw is dropped if getInput is present.
            if (name.endsWith("Raw") && hasMethod(recipe, name.substring(0,
                    name.length() - 3))) {
                continue;
            }
            // On a two-way recipe the fluid input counts only when the fluid-to-chemical flag is
            // true. If neither flag method exists, the input is kept.
            if (name.equals("getFluidInput")) {
                String direction = hasMethod(recipe, "hasFluidToChemical")
                        ? "hasFluidToChemical"
                        : hasMethod(recipe, "hasFluidToGas") ? "hasFluidToGas" : null;
                if (direction != null && !Boolean.TRUE.equals(invoke(recipe, direction))) {
                    continue;
                }
            }
            // This mirrors the fluid case: a chemical or gas input counts only when the
            // reverse-direction flag is true, or when no flag method exists.
            if (name.equals("getChemicalInput") || name.equals("getGasInput")) {
                String direction = hasMethod(recipe, "hasChemicalToFluid")
                        ? "hasChemicalToFluid"
                        : hasMethod(recipe, "hasGasToFluid") ? "hasGasToFluid" : null;
                if (direction != null && !Boolean.TRUE.equals(invoke(recipe, direction))) {
                    continue;
                }
            }
            Object ingredient = invoke(recipe, method.getName());
            // A null ingredient is skipped before seen.add runs, so a null getter does not mark
            // its name as seen.
            if (ingredient == null || !seen.add(method.getName())) continue;
            List<?> representations = (List<?>) invoke(ingredient, "getRepresentations");
            String kind = representations.isEmpty() ? "unknown"
                    : resource(representations.get(0));
            result.add(new Input(method.getName(), kind, ingredient, List.copyOf(representations)));
        }
        return List.copyOf(result);
    }

    /**
     * The checks run in order and the first match wins. getItemInput ranks 0, getFluidInput 1,
     * getChemicalInput 2 and getRightInput 3. getExtraItem ranks 0 because "Item" is checked
     * first, and names that match nothing also rank 0.
     */
    private static int inputOrder(String name) {
        if (name.contains("Main") || name.contains("Left")
                || name.contains("Solid") || name.contains("Item")) return 0;
        if (name.contains("Fluid")) return 1;
        if (name.contains("Chemical") || name.contains("Gas")
                || name.contains("Infusion")) return 2;
        return name.contains("Extra") || name.contains("Right") ? 3 : 0;
    }

    public static List<ItemStack> itemOutputs(Object recipe, String method) {
        // A missing method or a result that is not a List gives an empty list.
        if (!hasMethod(recipe, method)) return List.of();
        Object result = invoke(recipe, method);
        if (result instanceof List<?> values) {
            // Non-stack elements and empty stacks are dropped, and each kept stack is copied
            // through copy.
            return values.stream().filter(ItemStack.class::isInstance)
                    .map(ItemStack.class::cast).filter(stack -> !stack.isEmpty())
                    .map(ItemStack::copy).toList();
        }
        return List.of();
    }

    /**
     * The kind is decided from the runtime class name, so fluid and chemical classes are
     * recognised without being loaded from this code.
     */
    public static String resource(Object sample) {
        if (sample instanceof ItemStack) return "item";
        String name = sample.getClass().getName();
        if (name.contains(".fluids.") && name.endsWith("FluidStack")) return "fluid";
        if (name.startsWith("mekanism.api.chemical.")) return "chemical";
        return "unknown";
    }

    /**
     * Walks interfaces and superclasses recursively, comparing fully qualified names; the walk
     * ends on the null superclass of Object and of interfaces.
     */
    public static boolean implementsContract(Class<?> type, String name) {
        if (type == null) return false;
        if (type.getName().equals(name)) return true;
        for (Class<?> api : type.getInterfaces()) {
            if (implementsContract(api, name)) return true;
        }
        return implementsContract(type.getSuperclass(), name);
    }

    /**
     * Only public zero-argument methods are found, including inherited ones.
     */
    public static boolean hasMethod(Object value, String name) {
        try {
            value.getClass().getMethod(name);
            return true;
        } catch (NoSuchMethodException absent) {
            return false;
        } catch (LinkageError invalidServerSignature) {
            CraftingService.LOGGER.error("Mekanism server signature lookup failed: {}.{}",
                    value.getClass().getName(), name, invalidServerSignature);
            throw invalidServerSignature;
        }
    }

    public static Object invoke(Object target, String method) {
        return invoke(target, method, new Class<?>[0]);
    }

    public static Object invoke(Object target, String name, Class<?>[] types, Object... args) {
        try {
            // getMethod finds public methods only; setAccessible still lets the call through when
            // the declaring class itself is not public.
            Method method = target.getClass().getMethod(name, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (ReflectiveOperationException failure) {
            // Lookup failures and exceptions thrown by the target method both surface as
            // IllegalStateException naming the class and the method.
            throw new IllegalStateException(
                    "Unsupported Mekanism contract " + target.getClass().getName() + "." + name,
                    failure);
        } catch (LinkageError invalidServerSignature) {
            CraftingService.LOGGER.error("Mekanism server invocation lookup failed: {}.{}",
                    target.getClass().getName(), name, invalidServerSignature);
            throw invalidServerSignature;
        }
    }

    /** Invokes the first public method whose parameter types accept the given arguments. */
    public static Object callCompatible(Object target, String name, Object... args) {
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length
                    || method.isBridge()) continue;
            Class<?>[] types = method.getParameterTypes();
            boolean match = true;
            for (int i = 0; i < args.length; i++) {
                // A null argument matches any parameter type, and a primitive parameter matches its
                // boxed argument. The first match in getMethods order is used.
                if (args[i] != null && !MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])) {
                    match = false;
                    break;
                }
            }
            // invoke looks the method up again by the matched parameter types, so the same
            // overload is the one called.
            if (match) return invoke(target, name, types, args);
        }
        // Reached when no overload has a matching name, argument count and argument types.
        throw new IllegalStateException("Missing Mekanism method " + name
                + " on " + target.getClass().getName());
    }
}
