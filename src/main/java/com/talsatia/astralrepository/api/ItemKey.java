package com.talsatia.astralrepository.api;

import com.talsatia.astralrepository.platform.Backport;

import java.util.Objects;

/** Matching identity only; the sample is kept at a count of one. */
public final class ItemKey implements ResourceKey {
    private final net.minecraft.world.item.ItemStack sample;
    private final int hash;

    public ItemKey(net.minecraft.world.item.ItemStack stack) {
        if (Objects.requireNonNull(stack).isEmpty()) throw new IllegalArgumentException("Empty item identity");
        this.sample = stack.copyWithCount(1);
        // Backport.itemHash must agree with isSameItemSameComponents in equals: any two samples treated as
        // equal must hash the same.
        this.hash = Backport.itemHash(sample);
    }

    public net.minecraft.world.item.ItemStack sample() { return sample.copy(); }
    public net.minecraft.world.item.Item item() { return sample.getItem(); }
    public boolean matches(net.minecraft.world.item.ItemStack stack) {
        // Empty stacks never match, whatever the sample.
        return !stack.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(sample, stack);
    }
    @Override public net.minecraft.resources.Identifier id() { return net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(sample.getItem()); }
    @Override public net.minecraft.resources.Identifier type() { return ResourceKinds.ITEM; }
    @Override public boolean equals(Object other) {
        return other instanceof ItemKey key && net.minecraft.world.item.ItemStack.isSameItemSameComponents(sample, key.sample);
    }
    @Override public int hashCode() { return hash; }
    @Override public String toString() { return id().toString(); }
}
