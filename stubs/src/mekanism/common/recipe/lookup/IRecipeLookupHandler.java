/* Stand-in for Mekanism (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package mekanism.common.recipe.lookup;

import mekanism.common.recipe.IMekanismRecipeTypeProvider;

/** A machine that looks up its recipes in one recipe type. */
public interface IRecipeLookupHandler {
    IMekanismRecipeTypeProvider getRecipeType();
}
