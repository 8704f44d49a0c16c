package com.talsatia.astralrepository.port;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;

/** Recipe members whose shape differs between game versions. */
public final class RecipeCompat {
    private RecipeCompat() {
    }

    /**
     * The ingredients the recipe book places: a shaped recipe's cells row by row with its empty
     * cells, any other recipe's ingredients in order. A special recipe places none.
     */
    public static List<Optional<Ingredient>> ingredients(Recipe<?> recipe) {
        if (recipe instanceof ShapedRecipe shaped) return shaped.getIngredients();
        return recipe.placementInfo().ingredients().stream().map(Optional::of).toList();
    }
}
