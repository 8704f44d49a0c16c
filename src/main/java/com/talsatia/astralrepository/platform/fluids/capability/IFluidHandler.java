package com.talsatia.astralrepository.platform.fluids.capability;

import com.talsatia.astralrepository.platform.fluids.FluidStack;

/** Fluid tanks in millibuckets, in the shape NeoForge gives them. */
public interface IFluidHandler {
    int getTanks();

    FluidStack getFluidInTank(int tank);

    int getTankCapacity(int tank);

    boolean isFluidValid(int tank, FluidStack stack);

    /** Returns the amount filled. */
    int fill(FluidStack stack, FluidAction action);

    /** Drains the given fluid; returns what was drained. */
    FluidStack drain(FluidStack stack, FluidAction action);

    /** Drains any fluid; returns what was drained. */
    FluidStack drain(int amount, FluidAction action);

    enum FluidAction {
        EXECUTE, SIMULATE;

        public boolean execute() { return this == EXECUTE; }
        public boolean simulate() { return this == SIMULATE; }
    }
}
