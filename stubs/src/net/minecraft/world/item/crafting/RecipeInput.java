/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.crafting;

/** What a recipe is matched against. */
public interface RecipeInput {
    net.minecraft.world.item.ItemStack getItem(int index);

    int size();
}
