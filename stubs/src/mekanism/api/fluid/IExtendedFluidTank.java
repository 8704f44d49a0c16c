/* Stand-in for Mekanism (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package mekanism.api.fluid;

import com.talsatia.astralrepository.platform.fluids.FluidStack;

import mekanism.api.Action;
import mekanism.api.AutomationType;

/** A tank of one fluid at a time, in mB, up to its capacity; the stack type is the loader's FluidStack. */
public interface IExtendedFluidTank {
    FluidStack getFluid();

    void setStack(FluidStack stack);

    int getCapacity();

    /** Returns the part of the stack that did not fit. */
    default FluidStack insert(FluidStack stack, Action action, AutomationType automationType) {
        FluidStack stored = getFluid();
        if (stack.isEmpty() || !stored.isEmpty() && !stored.isFluidEqual(stack)) return stack;
        int accepted = Math.min(stack.getAmount(), getCapacity() - stored.getAmount());
        if (accepted <= 0) return stack;
        if (action.execute()) setStack(stack.copyWithAmount(stored.getAmount() + accepted));
        return stack.copyWithAmount(stack.getAmount() - accepted);
    }

    /** Returns what was taken out. */
    default FluidStack extract(int amount, Action action, AutomationType automationType) {
        FluidStack stored = getFluid();
        int taken = Math.min(amount, stored.getAmount());
        if (taken <= 0) return FluidStack.EMPTY;
        if (action.execute()) setStack(stored.copyWithAmount(stored.getAmount() - taken));
        return stored.copyWithAmount(taken);
    }
}
