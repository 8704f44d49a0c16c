package com.talsatia.astralrepository.api;

import com.talsatia.astralrepository.platform.Backport;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Matching identity only; the sample is kept at a count of one. */
public final class ItemKey implements ResourceKey {
    private final ItemStack sample;
    private final int hash;

    public ItemKey(ItemStack stack) {
        if (Objects.requireNonNull(stack).isEmpty()) throw new IllegalArgumentException("Empty item identity");
        this.sample = stack.copyWithCount(1);
        // Backport.itemHash must agree with isSameItemSameComponents in equals: any two samples treated as
        // equal must hash the same.
        this.hash = Backport.itemHash(sample);
    }

    public ItemStack sample() { return sample.copy(); }
    public Item item() { return sample.getItem(); }
    public boolean matches(ItemStack stack) {
        // Empty stacks never match, whatever the sample.
        return !stack.isEmpty() && ItemStack.isSameItemSameComponents(sample, stack);
    }
    @Override public Identifier id() { return BuiltInRegistries.ITEM.getKey(sample.getItem()); }
    @Override public Identifier type() { return ResourceKinds.ITEM; }
    @Override public boolean equals(Object other) {
        return other instanceof ItemKey key && ItemStack.isSameItemSameComponents(sample, key.sample);
    }
    @Override public int hashCode() { return hash; }
    @Override public String toString() { return id().toString(); }
}
