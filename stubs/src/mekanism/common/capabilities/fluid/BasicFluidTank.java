/* Stand-in for Mekanism (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package mekanism.common.capabilities.fluid;

import com.talsatia.astralrepository.platform.fluids.FluidStack;

import mekanism.api.fluid.IExtendedFluidTank;

public class BasicFluidTank implements IExtendedFluidTank {
    private final int capacity;
    private FluidStack stored = FluidStack.EMPTY;

    public BasicFluidTank(int capacity) { this.capacity = capacity; }

    @Override public FluidStack getFluid() { return stored; }
    @Override public void setStack(FluidStack stack) { stored = stack.isEmpty() ? FluidStack.EMPTY : stack; }
    @Override public int getCapacity() { return capacity; }
}
