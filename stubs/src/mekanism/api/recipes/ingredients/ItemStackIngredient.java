/* Stand-in for Mekanism (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package mekanism.api.recipes.ingredients;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** Some count of the items an ingredient accepts. */
public record ItemStackIngredient(Ingredient ingredient, int amount) implements InputIngredient<ItemStack> {
    @Override public boolean testType(ItemStack stack) { return ingredient.test(stack); }

    /** Whether the stack is an item it accepts, at least as many as needed. */
    public boolean test(ItemStack stack) { return testType(stack) && stack.getCount() >= amount; }

    @Override public long getNeededAmount(ItemStack stack) { return testType(stack) ? amount : 0; }

    @Override public List<ItemStack> getRepresentations() { return ingredient.items().map(item -> new ItemStack(item.value(), amount)).toList(); }
}
