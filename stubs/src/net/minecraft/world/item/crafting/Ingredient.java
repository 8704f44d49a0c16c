/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.recipe.v1.ingredient.FabricIngredient;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Matches a stack whose item is one of a set. */
public class Ingredient implements Predicate<ItemStack>, FabricIngredient {
    private final HolderSet<Item> values;

    protected Ingredient(HolderSet<Item> values) { this.values = values; }

    public static Ingredient of(Item... items) {
        return new Ingredient(HolderSet.direct(Arrays.stream(items).map(BuiltInRegistries.ITEM::wrapAsHolder).toList()));
    }


    public Stream<Holder<Item>> items() { return values.stream(); }

    /** The items it matches: listed, or a tag's. */
    public HolderSet<Item> getValues() { return values; }

    public boolean isEmpty() { return values.size() == 0; }

    @Override public boolean test(ItemStack stack) {
        return !stack.isEmpty() && values.stream().anyMatch(holder -> holder.value() == stack.getItem());
    }
}
