/*
 * Describes a screen region that accepts dragged ingredients; items must be handled, and fluids
 * are refused unless overridden.
 */
package com.talsatia.astralrepository.client;

import com.talsatia.astralrepository.platform.fluids.FluidStack;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.item.ItemStack;

public interface GhostIngredientScreen {
	Rect2i ingredientArea();

	boolean acceptItem(ItemStack ingredient);

	default boolean acceptFluid(FluidStack ingredient) {
		return false;
	}
}
