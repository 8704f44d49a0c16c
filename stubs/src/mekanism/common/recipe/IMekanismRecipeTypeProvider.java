/* Stand-in for Mekanism (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package mekanism.common.recipe;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;

/** A Mekanism recipe type: its id and the recipes of it the level's server loaded. */
public interface IMekanismRecipeTypeProvider {
    Identifier getRegistryName();

    List<? extends Recipe<?>> getRecipes(Level level);
}
