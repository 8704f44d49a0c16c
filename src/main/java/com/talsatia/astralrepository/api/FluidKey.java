package com.talsatia.astralrepository.api;

import java.util.Objects;

public final class FluidKey implements ResourceKey {
    private final com.talsatia.astralrepository.platform.fluids.FluidStack sample;
    /**
     * Hash is fixed at construction from fluid and tag, so isFluidEqual must never call two keys
     * equal when their fluid or tag differ.
     */
    private final int hash;

    public FluidKey(com.talsatia.astralrepository.platform.fluids.FluidStack stack) {
        if (Objects.requireNonNull(stack).isEmpty()) throw new IllegalArgumentException("Empty fluid identity");
        this.sample = new com.talsatia.astralrepository.platform.fluids.FluidStack(stack, 1);
        this.hash = Objects.hash(sample.getFluid(), sample.getTag());
    }

    /**
     * Returns a copy so callers cannot change the stored sample.
     */
    public com.talsatia.astralrepository.platform.fluids.FluidStack sample() { return sample.copy(); }
    @Override public net.minecraft.resources.Identifier id() { return net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(sample.getFluid()); }
    @Override public net.minecraft.resources.Identifier type() { return ResourceKinds.FLUID; }
    @Override public boolean equals(Object other) {
        return other instanceof FluidKey key && sample.isFluidEqual(key.sample);
    }
    @Override public int hashCode() { return hash; }
}
