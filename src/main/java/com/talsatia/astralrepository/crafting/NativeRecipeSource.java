/*
 * Wraps the vanilla recipe manager and recipe API behind methods that mostly take plain `Object`
 * values and cast them to `Recipe` or `RecipeInput`, so callers can carry recipes and inputs
 * untyped. `entries` lists every loaded recipe as an id/value pair, and `allFor` filters that list
 * by recipe type. Inputs built by `singleInput` or `craftingInput` are meant to go back into
 * `matches`, `assemble` and `remainingItems`. `normalizeDisplay` rebinds potion and enchantment
 * holders that have no registry key to their registered counterparts.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.port.RecipeCompat;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;

public final class NativeRecipeSource {
    private NativeRecipeSource() {
    }

    public record Entry(Identifier id, Recipe<?> value) {
        public RecipeType<?> type() {
            return value.getType();
        }
    }

    /**
     * Builds a fresh list from the recipe manager on every call; `allFor` rebuilds it each time
     * too.
     */
    public static List<Entry> entries(ServerLevel level) {
        return level.getServer().getRecipeManager().getRecipes().stream()
                .map(holder -> new Entry(holder.id().identifier(), holder.value()))
                .toList();
    }

    /**
     * Accepts an Entry as is or unwraps a RecipeHolder; any other value gives null.
     */
    public static Entry entry(Object value) {
        if (value instanceof Entry entry) return entry;
        if (value instanceof RecipeHolder<?> holder) {
            return new Entry(holder.id().identifier(), holder.value());
        }
        return null;
    }

    /**
     * Rewraps an Entry as a RecipeHolder keyed in the recipe registry under the entry's id.
     */
    public static Object nativeHolder(Entry entry) {
        return new RecipeHolder<>(
                ResourceKey.create(Registries.RECIPE, entry.id()), entry.value());
    }

    /**
     * `copyWithCount(1)` makes the input a single item whatever the stack size, and leaves the
     * caller's stack unchanged.
     */
    public static Object singleInput(ItemStack input) {
        return new SingleRecipeInput(input.copyWithCount(1));
    }

    public static Ingredient nativeIngredient(Object value) {
        return value instanceof Ingredient ingredient ? ingredient : null;
    }

    /**
     * Casts without checking, so a value that is not a Recipe throws ClassCastException.
     */
    public static RecipeType<?> type(Object recipe) {
        return ((Recipe<?>) recipe).getType();
    }

    public static Identifier typeKey(Object recipe) {
        return BuiltInRegistries.RECIPE_TYPE.getKey(type(recipe));
    }

    @SuppressWarnings("unchecked")
    public static List<Ingredient> ingredients(Object recipe) {
        // Empty optional slots are dropped, so list positions do not map to grid positions.
        return RecipeCompat.ingredients((Recipe<?>) recipe).stream().flatMap(Optional::stream).toList();
    }

    /**
     * Returns {width, height} for shaped recipes and {0, 0} for every other recipe.
     */
    public static int[] shape(Object recipe) {
        return recipe instanceof ShapedRecipe shaped
                ? new int[]{shaped.getWidth(), shaped.getHeight()}
                : new int[]{0, 0};
    }

    public static ItemStack output(Object recipe, RegistryAccess registries) {
        return RecipeCompat.output((Recipe<?>) recipe, registries);
    }

    /** Replaces unregistered potion and enchantment holders on a copy with their registered counterparts. */
    public static ItemStack normalizeDisplay(ItemStack source, RegistryAccess registries) {
        // Works on a copy; the source stack is never modified.
        ItemStack normalized = source.copy();
        PotionContents potionContents = normalized.get(DataComponents.POTION_CONTENTS);
        // A holder without a registry key is the case to rebind; registered potions are left
        // alone.
        if (potionContents != null && potionContents.potion().isPresent()
                && potionContents.potion().get().unwrapKey().isEmpty()) {
            Potion potion = potionContents.potion().get().value();
            // Matches by reference identity of the Potion value and takes the first registered
            // holder that wraps it.
            var registered = registries.lookupOrThrow(Registries.POTION).listElements()
                    .filter(holder -> holder.value() == potion)
                    .findFirst();
            if (registered.isPresent()) {
                potionContents = potionContents.withPotion(registered.get());
            } else {
                // No registered potion matches; keep its effects as custom effects instead.
                ArrayList<MobEffectInstance> copies = new ArrayList<>();
                // Copies each effect, so the rebuilt contents carry effects but no potion
                // reference.
                potionContents.getAllEffects().forEach(effect -> copies.add(new MobEffectInstance(effect)));
                potionContents = new PotionContents(
                        Optional.empty(),
                        potionContents.customColor(),
                        List.copyOf(copies),
                        potionContents.customName()
                );
            }
            normalized.set(DataComponents.POTION_CONTENTS, potionContents);
        }
        // Plain and stored enchantments go through the same rebinding.
        for (DataComponentType<ItemEnchantments> component : List.of(
                DataComponents.ENCHANTMENTS, DataComponents.STORED_ENCHANTMENTS)) {
            ItemEnchantments enchantments = normalized.get(component);
            if (enchantments == null) continue;
            // The replacement starts with all current entries, so registered holders pass through
            // untouched.
            ItemEnchantments.Mutable replacement = new ItemEnchantments.Mutable(enchantments);
            for (Object2IntMap.Entry<Holder<Enchantment>> entry : enchantments.entrySet()) {
                if (entry.getKey().unwrapKey().isPresent()) continue;
                // Unlike potions, an enchantment with no registered match throws
                // IllegalArgumentException.
                var registered = registries.lookupOrThrow(Registries.ENCHANTMENT).listElements()
                        .filter(holder -> holder.value() == entry.getKey().value())
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("Native display enchantment is not registered"));
                // Removes the keyless holder by identity, then `upgrade` adds the registered one
                // at the higher of the existing and new levels, e.g. an existing level 2 plus a
                // keyless level 3 ends at 3.
                replacement.removeIf(candidate -> candidate == entry.getKey());
                replacement.upgrade(registered, entry.getIntValue());
            }
            normalized.set(component, replacement.toImmutable());
        }
        return normalized;
    }

    public static int cookingTime(Object recipe) {
        // Non-cooking recipes report a cooking time of 1.
        return recipe instanceof AbstractCookingRecipe cooking ? cooking.cookingTime() : 1;
    }

    @SuppressWarnings("unchecked")
    public static boolean matches(Object recipe, Object input, Level level) {
        return ((Recipe<RecipeInput>) recipe).matches((RecipeInput) input, level);
    }

    @SuppressWarnings("unchecked")
    public static ItemStack assemble(Object recipe, Object input, RegistryAccess registries) {
        return ((Recipe<RecipeInput>) recipe).assemble((RecipeInput) input);
    }

    public static Object craftingInput(List<ItemStack> slots) {
        // Always a 3x3 grid built from copies of the given slots.
        return CraftingInput.of(3, 3,
                slots.stream().map(ItemStack::copy).toList());
    }

    @SuppressWarnings("unchecked")
    public static List<ItemStack> remainingItems(Object recipe, Object input) {
        return RecipeCompat.remainders((Recipe<RecipeInput>) recipe, (RecipeInput) input);
    }

    public static List<Entry> allFor(ServerLevel level, Object type) {
        // Compares recipe types by reference.
        return entries(level).stream().filter(entry -> entry.type() == type).toList();
    }
}
