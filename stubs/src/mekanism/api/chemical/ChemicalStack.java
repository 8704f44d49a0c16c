/* Stand-in for Mekanism (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package mekanism.api.chemical;

import mekanism.api.MekanismAPI;
import net.minecraft.resources.Identifier;

/** A chemical and an amount in mB. */
public final class ChemicalStack {
    public static final ChemicalStack EMPTY = new ChemicalStack(MekanismAPI.EMPTY_CHEMICAL, 0);

    private final Chemical chemical;
    private long amount;

    public ChemicalStack(Chemical chemical, long amount) {
        this.chemical = chemical;
        this.amount = amount;
    }

    public Chemical getChemical() { return isEmpty() ? MekanismAPI.EMPTY_CHEMICAL : chemical; }
    public long getAmount() { return isEmpty() ? 0 : amount; }
    public void setAmount(long amount) { this.amount = amount; }
    public boolean isEmpty() { return this == EMPTY || chemical.isEmptyType() || amount <= 0; }
    public boolean is(Chemical other) { return getChemical() == other; }
    public Identifier getTypeRegistryName() { return MekanismAPI.CHEMICAL_REGISTRY.getKey(getChemical()); }
    public ChemicalStack copyWithAmount(long amount) { return new ChemicalStack(chemical, amount); }

    @Override public String toString() { return getAmount() + " mB " + getChemical(); }
}
