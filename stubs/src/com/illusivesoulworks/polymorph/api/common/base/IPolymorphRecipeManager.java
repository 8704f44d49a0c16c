/* Stand-in for Polymorph (another mod, reached by reflection), not the real class: only the members the mod calls, doing the plainest real work. */
package com.illusivesoulworks.polymorph.api.common.base;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public interface IPolymorphRecipeManager {
    /** The recipe the player's craft gives: the player's pick when it matches, else the game's first match. */
    <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getPlayerRecipe(AbstractContainerMenu menu,
            RecipeType<T> type, I input, Level level, Player player);
}
