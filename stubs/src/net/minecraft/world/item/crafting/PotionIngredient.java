/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** The bottle side of brewing. */
public final class PotionIngredient {
    /** Whether the stack can go into a brewing stand's bottle slots. */
    public static boolean isPotionInput(ItemStack stack, RecipeManager recipes) {
        return recipes.propertySet(RecipePropertySet.BREWING_INPUTS).test(stack);
    }

    private PotionIngredient() {}
}
