/*
 * Wraps a non-empty FluidStack as a resource key, storing a one-unit sample so that keys are
 * compared by fluid identity rather than amount.
 */
package com.talsatia.astralrepository.api;

import com.talsatia.astralrepository.platform.fluids.FluidStack;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class FluidKey implements ResourceKey {
    private final FluidStack sample;
    private final int hash;

    public FluidKey(FluidStack stack) {
        if (Objects.requireNonNull(stack).isEmpty()) throw new IllegalArgumentException("Empty fluid identity");
        this.sample = new FluidStack(stack, 1);
        // The hash is computed once, from fluid and tag; keys that isFluidEqual treats as equal
        // must agree on both for hashing to stay consistent.
        this.hash = Objects.hash(sample.getFluid(), sample.getTag());
    }

    /**
     * Hands out a copy so caller edits leave the stored sample untouched.
     */
    public FluidStack sample() { return sample.copy(); }
    @Override public Identifier id() { return BuiltInRegistries.FLUID.getKey(sample.getFluid()); }
    @Override public Identifier type() { return ResourceKinds.FLUID; }
    @Override public boolean equals(Object other) {
        return other instanceof FluidKey key && sample.isFluidEqual(key.sample);
    }
    @Override public int hashCode() { return hash; }
}
