/* Stand-in for Mekanism (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package mekanism.api.chemical;

import mekanism.api.Action;
import mekanism.api.AutomationType;

/** A tank of one chemical at a time, up to its capacity. */
public interface IChemicalTank {
    ChemicalStack getStack();

    void setStack(ChemicalStack stack);

    long getCapacity();

    /** Returns the part of the stack that did not fit. */
    default ChemicalStack insert(ChemicalStack stack, Action action, AutomationType automationType) {
        ChemicalStack stored = getStack();
        if (stack.isEmpty() || !stored.isEmpty() && !stored.is(stack.getChemical())) return stack;
        long accepted = Math.min(stack.getAmount(), getCapacity() - stored.getAmount());
        if (accepted <= 0) return stack;
        if (action.execute()) setStack(stack.copyWithAmount(stored.getAmount() + accepted));
        return accepted == stack.getAmount() ? ChemicalStack.EMPTY : stack.copyWithAmount(stack.getAmount() - accepted);
    }

    /** Returns what was taken out. */
    default ChemicalStack extract(long amount, Action action, AutomationType automationType) {
        ChemicalStack stored = getStack();
        long taken = Math.min(amount, stored.getAmount());
        if (taken <= 0) return ChemicalStack.EMPTY;
        if (action.execute()) setStack(taken == stored.getAmount() ? ChemicalStack.EMPTY : stored.copyWithAmount(stored.getAmount() - taken));
        return stored.copyWithAmount(taken);
    }
}
