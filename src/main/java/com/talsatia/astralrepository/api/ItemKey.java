package com.talsatia.astralrepository.api;

import com.talsatia.astralrepository.platform.Backport;

import java.util.Objects;

/** Matching identity only; the sample is kept at a count of one. */
public final class ItemKey implements ResourceKey {
    private final net.minecraft.class_1799 sample;
    private final int hash;

    public ItemKey(net.minecraft.class_1799 stack) {
        if (Objects.requireNonNull(stack).method_7960()) throw new IllegalArgumentException("Empty item identity");
        this.sample = stack.method_46651(1);
        // Backport.itemHash must agree with method_31577 in equals: any two samples treated as
        // equal must hash the same.
        this.hash = Backport.itemHash(sample);
    }

    public net.minecraft.class_1799 sample() { return sample.method_7972(); }
    public net.minecraft.class_1792 item() { return sample.method_7909(); }
    public boolean matches(net.minecraft.class_1799 stack) {
        // Empty stacks never match, whatever the sample.
        return !stack.method_7960() && net.minecraft.class_1799.method_31577(sample, stack);
    }
    @Override public net.minecraft.class_2960 id() { return net.minecraft.class_7923.field_41178.method_10221(sample.method_7909()); }
    @Override public net.minecraft.class_2960 type() { return ResourceKinds.ITEM; }
    @Override public boolean equals(Object other) {
        return other instanceof ItemKey key && net.minecraft.class_1799.method_31577(sample, key.sample);
    }
    @Override public int hashCode() { return hash; }
    @Override public String toString() { return id().toString(); }
}
