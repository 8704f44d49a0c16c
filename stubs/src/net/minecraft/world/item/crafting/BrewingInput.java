/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** A bottle in a brewing stand and the stand's reagent. */
public record BrewingInput(ItemStack input, ItemStack reagent) implements RecipeInput {
    @Override public ItemStack getItem(int index) { return index == 0 ? input : reagent; }
    @Override public int size() { return 2; }
}
