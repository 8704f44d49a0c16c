/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.crafting;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A furnace-like recipe: one ingredient cooked for a time into a result, giving experience. */
public abstract class AbstractCookingRecipe implements Recipe<SingleRecipeInput> {
    private final Identifier id;
    private final Ingredient input;
    private final ItemStack result;
    private final float experience;
    private final int cookingTime;

    protected AbstractCookingRecipe(Identifier id, Ingredient input, ItemStack result, float experience, int cookingTime) {
        this.id = id;
        this.input = input;
        this.result = result;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    @Override public Identifier getId() { return id; }
    @Override public PlacementInfo placementInfo() { return PlacementInfo.create(java.util.List.of(input)); }
    @Override public boolean matches(SingleRecipeInput in, Level level) { return input.test(in.item()); }
    @Override public ItemStack assemble(SingleRecipeInput in) { return result.copy(); }

    public float experience() { return experience; }
    public int cookingTime() { return cookingTime; }
}
