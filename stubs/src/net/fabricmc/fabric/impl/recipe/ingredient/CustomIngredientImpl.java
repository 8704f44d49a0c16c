/* Stand-in for the host (Fabric), not the real class: only the members the mod calls, doing the plainest real work. */
package net.fabricmc.fabric.impl.recipe.ingredient;

import java.util.stream.Stream;

import net.fabricmc.fabric.api.recipe.v1.ingredient.CustomIngredient;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** A vanilla ingredient that hands matching to a custom one. */
public class CustomIngredientImpl extends Ingredient {
    private final CustomIngredient custom;

    public CustomIngredientImpl(CustomIngredient custom) {
        super(HolderSet.direct(custom.getMatchingItems().toList()));
        this.custom = custom;
    }

    @Override public CustomIngredient getCustomIngredient() { return custom; }
    @Override public Stream<Holder<Item>> items() { return custom.getMatchingItems(); }
    @Override public boolean test(ItemStack stack) { return custom.test(stack); }
}
