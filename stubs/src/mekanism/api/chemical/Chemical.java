/* Stand-in for Mekanism (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package mekanism.api.chemical;

import mekanism.api.MekanismAPI;

/** A chemical (hydrogen, oxygen, ...), registered in MekanismAPI.CHEMICAL_REGISTRY. */
public class Chemical {
    public ChemicalStack getStack(long amount) { return new ChemicalStack(this, amount); }

    public boolean isEmptyType() { return this == MekanismAPI.EMPTY_CHEMICAL; }

    @Override public String toString() { return String.valueOf(MekanismAPI.CHEMICAL_REGISTRY.getKey(this)); }
}
