/* Stand-in for the host (Fabric), not the real class: only the members the mod calls, doing the plainest real work. */
package net.fabricmc.fabric.api.recipe.v1.ingredient;

import java.util.stream.Stream;

import net.fabricmc.fabric.impl.recipe.ingredient.CustomIngredientImpl;
import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** An ingredient with its own matching rule. */
public interface CustomIngredient {
    boolean test(ItemStack stack);

    /** The items that can match; a stack of one of them may still fail the test. */
    Stream<Holder<Item>> getMatchingItems();

    boolean requiresTesting();

    /** The vanilla ingredient that stands for this one in recipes. */
    default Ingredient toVanilla() { return new CustomIngredientImpl(this); }
}
