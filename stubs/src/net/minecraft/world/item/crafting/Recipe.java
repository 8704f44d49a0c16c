/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.crafting;

import net.minecraft.resources.Identifier;

public interface Recipe<T extends RecipeInput> {
    Identifier getId();

    PlacementInfo placementInfo();

    default boolean isSpecial() { return false; }

    RecipeType<? extends Recipe<T>> getType();

    boolean matches(T input, net.minecraft.world.level.Level level);

    /** The result made from the input. */
    net.minecraft.world.item.ItemStack assemble(T input);
}
