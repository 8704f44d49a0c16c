/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.crafting;

import java.util.List;

/** The ingredients a recipe book places for a recipe; a special recipe has none. */
public final class PlacementInfo {

    private final List<Ingredient> ingredients;

    private PlacementInfo(List<Ingredient> ingredients) { this.ingredients = List.copyOf(ingredients); }

    public static PlacementInfo create(List<Ingredient> ingredients) { return new PlacementInfo(ingredients); }

    public List<Ingredient> ingredients() { return ingredients; }
}
