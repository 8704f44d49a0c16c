/* Stand-in for Mekanism (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package mekanism.api.chemical;

public class BasicChemicalTank implements IChemicalTank {
    private final long capacity;
    private ChemicalStack stored = ChemicalStack.EMPTY;

    public BasicChemicalTank(long capacity) { this.capacity = capacity; }

    @Override public ChemicalStack getStack() { return stored; }
    @Override public void setStack(ChemicalStack stack) { stored = stack; }
    @Override public long getCapacity() { return capacity; }
}
