package com.talsatia.astralrepository.platform.fluids;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** A Fabric fluid variant and an amount in millibuckets. */
public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(FluidVariant.blank(), 0);

    private final FluidVariant variant;
    private int amount;

    public FluidStack(FluidVariant variant, int amount) {
        this.variant = variant;
        this.amount = amount;
    }

    public FluidStack(Fluid fluid, int amount) {
        this(FluidVariant.of(fluid), amount);
    }

    /** The same fluid and components as the given stack, with another amount. */
    public FluidStack(FluidStack stack, int amount) {
        this(stack.variant, amount);
    }

    public FluidVariant variant() { return variant; }
    public Fluid getFluid() { return isEmpty() ? Fluids.EMPTY : variant.getFluid(); }
    public int getAmount() { return isEmpty() ? 0 : amount; }
    public boolean isEmpty() { return variant.isBlank() || amount <= 0; }
    /** Takes the amount off this stack. */
    public void shrink(int amount) { this.amount -= amount; }

    /** The components beside the fluid; with the fluid, what makes two stacks the same fluid. */
    public DataComponentPatch getTag() { return variant.getComponents(); }

    public boolean isFluidEqual(FluidStack other) { return variant.equals(other.variant); }

    public static boolean isSameFluidSameComponents(FluidStack first, FluidStack second) {
        return first.isFluidEqual(second);
    }

    public FluidStack copy() { return copyWithAmount(amount); }
    public FluidStack copyWithAmount(int amount) { return new FluidStack(variant, amount); }

    @Override public String toString() { return getAmount() + " mB " + getFluid(); }
}
