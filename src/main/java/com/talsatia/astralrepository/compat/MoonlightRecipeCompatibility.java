/*
 * Reports whether an ingredient is Moonlight's block-type swap ingredient. It only answers yes
 * when the installed moonlight mod reports exactly version 1.21.1-3.7.2; with any other version,
 * or with no Moonlight, every ingredient gets false.
 */
package com.talsatia.astralrepository.compat;

import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.crafting.ICustomIngredient;

public final class MoonlightRecipeCompatibility {
    /**
     * The check compares the runtime class name as a string, so no Moonlight class has to be
     * loaded or linked.
     */
    private static final String IMPLEMENTATION =
            "net.mehvahdjukaar.moonlight.api.resources.recipe.platform.BlockTypeSwapIngredientImpl";
    // Only the exact Moonlight version that was checked is trusted.
    private static final boolean VERIFIED = ModList.get().getModContainerById("moonlight")
            .map(mod -> mod.getModInfo().getVersion().toString().equals("1.21.1-3.7.2"))
            .orElse(false);

    private MoonlightRecipeCompatibility() {
    }

    /**
     * Gives the same answer as isItemOnly and adds no check of its own.
     */
    public static boolean isStableItemOnly(Ingredient ingredient) {
        return isItemOnly(ingredient);
    }

    public static boolean isItemOnly(Ingredient ingredient) {
        if (!VERIFIED) {
            return false;
        }
        // When getCustomIngredient returns null the result is false. A subclass of the
        // implementation also gets false, because only the exact class name matches.
        ICustomIngredient custom = ingredient.getCustomIngredient();
        return custom != null && custom.getClass().getName().equals(IMPLEMENTATION);
    }
}
