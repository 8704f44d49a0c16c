/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.crafting;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** A furnace's recipe. */
public class SmeltingRecipe extends AbstractCookingRecipe {
    public SmeltingRecipe(Identifier id, Ingredient input, ItemStack result, float experience, int cookingTime) {
        super(id, input, result, experience, cookingTime);
    }

    @Override public RecipeType<SmeltingRecipe> getType() { return RecipeType.SMELTING; }
}
