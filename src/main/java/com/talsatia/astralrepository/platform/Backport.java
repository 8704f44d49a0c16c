package com.talsatia.astralrepository.platform;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;

/** Helpers the mod's code uses in place of host methods it was written against. */
public final class Backport {
    private Backport() {}

    /**
     * Hash of item and components, so two stacks that isSameItemSameComponents calls equal hash the
     * same; every empty stack hashes to 0.
     */
    public static int itemHash(ItemStack stack) {
        return stack.isEmpty() ? 0 : Objects.hash(stack.getItem(), stack.getComponentsPatch());
    }

    public static double clamp(double value, double min, double max) {
        return Math.clamp(value, min, max);
    }
}
