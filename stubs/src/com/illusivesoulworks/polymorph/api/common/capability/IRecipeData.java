/* Stand-in for Polymorph (another mod, reached by reflection), not the real class: only the members the mod calls, doing the plainest real work. */
package com.illusivesoulworks.polymorph.api.common.capability;

import java.util.Optional;

import net.minecraft.world.item.crafting.RecipeHolder;

/** The recipe a player or a machine has picked among those that match. */
public interface IRecipeData {
    void selectRecipe(RecipeHolder<?> recipe);

    Optional<RecipeHolder<?>> getSelectedRecipe();
}
