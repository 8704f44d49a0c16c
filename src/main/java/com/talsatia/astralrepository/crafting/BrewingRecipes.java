/*
 * Builds and caches the brewing combinations the level's recipes allow, each with a stable id.
 * build goes through every registered item as a bare stack, plus every potion for each potion
 * item, keeps those accepted as inputs or reagents, and records each pair whose recipe changes the
 * input. entries reuses that cached catalogue and adds pairs only for stock items outside it, so
 * stored items with unusual components still get recipes. The remaining helpers wrap the level's
 * brewing recipe lookups used here and by the brewing adapter.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.port.NbtCodecs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.crafting.BrewingInput;
import net.minecraft.world.item.crafting.PotionIngredient;
import net.minecraft.world.item.crafting.RecipePropertySet;
import net.minecraft.world.item.crafting.RecipeType;

public final class BrewingRecipes {
    /**
     * One brewing step: one input stack, one reagent stack, and the result the recipe assembles.
     */
    public record Entry(Identifier id, ItemStack input, ItemStack reagent, ItemStack output) {}

    /**
     * Base input and reagent tables keyed by item identity including components, plus every valid
     * pairing of the two.
     */
    private record Catalogue(
            Map<ItemKey, ItemStack> inputs,
            Map<ItemKey, ItemStack> reagents,
            List<Entry> entries) {}

    /**
     * Catalogues are keyed by the level's brewing input property set. A key not equal to any
     * cached key builds a new catalogue, and an entry is dropped once its key is no longer
     * reachable elsewhere.
     */
    private static final Map<Object, Catalogue> BASE = new WeakHashMap<>();

    public static List<Entry> entries(ServerLevel level, Collection<ItemStack> stock) {
        Object key = cacheKey(level);
        Catalogue base = BASE.computeIfAbsent(key, ignored -> build(level));

        Map<ItemKey, ItemStack> inputs = new LinkedHashMap<>();
        Map<ItemKey, ItemStack> reagents = new LinkedHashMap<>();
        for (ItemStack stack : stock) {
            if (stack.isEmpty()) continue;
            ItemKey identity = new ItemKey(stack);
            // Stock is matched against the base tables by ItemKey, so a stack whose components
            // differ from every catalogued variant counts as new; the copies kept have count 1.
            if (!base.inputs().containsKey(identity) && isInput(level, stack))
                inputs.put(identity, stack.copyWithCount(1));
            if (!base.reagents().containsKey(identity) && isIngredient(level, stack))
                reagents.put(identity, stack.copyWithCount(1));
        }
        // When stock adds nothing, the cached list is returned without copying.
        if (inputs.isEmpty() && reagents.isEmpty()) return base.entries();

        // Keep the cached base entries, then add only combinations that involve
        // at least one input or reagent missing from the base catalogue.
        List<Entry> entries = new ArrayList<>(base.entries());
        // New inputs pair with all reagents, both base and new, while base inputs pair only with
        // new reagents; no base-by-base pair is rebuilt and each new-by-new pair appears once.
        for (ItemStack input : inputs.values()) {
            for (ItemStack reagent : base.reagents().values()) add(level, entries, input, reagent);
            for (ItemStack reagent : reagents.values()) add(level, entries, input, reagent);
        }
        for (ItemStack input : base.inputs().values())
            for (ItemStack reagent : reagents.values()) add(level, entries, input, reagent);
        return List.copyOf(entries);
    }

    private static Catalogue build(ServerLevel level) {
        Map<ItemKey, ItemStack> inputs = new LinkedHashMap<>();
        Map<ItemKey, ItemStack> reagents = new LinkedHashMap<>();

        for (Item item : BuiltInRegistries.ITEM) {
            ItemStack bare = new ItemStack(item);
            if (isIngredient(level, bare)) reagents.put(new ItemKey(bare), bare);
            if (isInput(level, bare)) inputs.put(new ItemKey(bare), bare);
            if (item instanceof PotionItem) {
                // Every registered potion in this bottle type is a possible input.
                for (Holder.Reference<Potion> potion : BuiltInRegistries.POTION.listElements().toList()) {
                    ItemStack bottle = PotionContents.createItemStack(item, potion);
                    inputs.put(new ItemKey(bottle), bottle);
                }
            }
        }

        List<Entry> entries = new ArrayList<>();
        for (ItemStack input : inputs.values())
            for (ItemStack reagent : reagents.values()) add(level, entries, input, reagent);
        return new Catalogue(Map.copyOf(inputs), Map.copyOf(reagents), List.copyOf(entries));
    }

    private static void add(ServerLevel level, List<Entry> out, ItemStack input, ItemStack reagent) {
        // A missing recipe, an empty result, or a result identical to the input produces no entry.
        if (!hasMix(level, input, reagent)) return;
        ItemStack output = mix(level, reagent, input.copy());
        if (output.isEmpty() || ItemStack.isSameItemSameComponents(input, output)) return;

        // The id comes from the NBT of the input and the reagent through a name-based UUID, so the
        // same pair gets the same id in every build. With the dashes removed, it reads
        // astral_repository:brewing/ followed by 32 hex digits.
        String fingerprint = NbtCodecs.save(input, level.registryAccess())
                + "\n" + NbtCodecs.save(reagent, level.registryAccess());
        Identifier id = Identifier.fromNamespaceAndPath("astral_repository", "brewing/"
                + UUID.nameUUIDFromBytes(fingerprint.getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", ""));
        out.add(new Entry(id, input.copy(), reagent.copy(), output.copy()));
    }

    private static Object cacheKey(ServerLevel level) {
        // The brewing input property set doubles as the cache key for the catalogue.
        return level.recipeAccess().propertySet(RecipePropertySet.BREWING_INPUTS);
    }

    static boolean isInput(ServerLevel level, ItemStack stack) {
        return PotionIngredient.isPotionInput(stack, level.recipeAccess());
    }

    static boolean isIngredient(ServerLevel level, ItemStack stack) {
        return level.recipeAccess().propertySet(RecipePropertySet.BREWING_REAGENTS).test(stack);
    }

    static boolean hasMix(ServerLevel level, ItemStack input, ItemStack reagent) {
        return level.recipeAccess().getRecipeFor(
                RecipeType.BREWING, new BrewingInput(input, reagent), level).isPresent();
    }

    /**
     * The argument order is reagent, then input. With no matching recipe the result is a copy of
     * the input, which callers reject by comparing it with the input or with the expected output.
     */
    static ItemStack mix(ServerLevel level, ItemStack reagent, ItemStack input) {
        BrewingInput brewingInput = new BrewingInput(input, reagent);
        return level.recipeAccess().getRecipeFor(RecipeType.BREWING, brewingInput, level)
                .map(holder -> holder.value().assemble(brewingInput))
                .orElseGet(input::copy);
    }

    private BrewingRecipes() {}
}
