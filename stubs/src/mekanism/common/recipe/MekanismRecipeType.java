/* Stand-in for Mekanism (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package mekanism.common.recipe;

import java.util.List;

import mekanism.api.recipes.SawmillRecipe;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/** A recipe type of Mekanism's, registered among the game's recipe types. */
public final class MekanismRecipeType<R extends Recipe<?>> implements RecipeType<R>, IMekanismRecipeTypeProvider {
    public static final MekanismRecipeType<SawmillRecipe> SAWING = register("sawing");

    private final Identifier id;

    private MekanismRecipeType(Identifier id) { this.id = id; }

    private static <R extends Recipe<?>> MekanismRecipeType<R> register(String path) {
        Identifier id = Identifier.fromNamespaceAndPath("mekanism", path);
        return Registry.register(BuiltInRegistries.RECIPE_TYPE, id, new MekanismRecipeType<>(id));
    }

    @Override public Identifier getRegistryName() { return id; }

    /** The server's recipes of this type, in the order they were loaded. */
    @Override public List<? extends Recipe<?>> getRecipes(Level level) {
        return level.getServer().getRecipeManager().getRecipes().stream().map(holder -> holder.value()).filter(recipe -> recipe.getType() == this).toList();
    }

    @Override public String toString() { return id.toString(); }
}
