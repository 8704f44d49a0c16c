/* Stand-in for Mekanism (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package mekanism.api.energy;

import mekanism.api.Action;
import mekanism.api.AutomationType;

/** Energy in Mekanism's own unit (joules), up to a maximum. */
public interface IEnergyContainer {
    long getEnergy();

    void setEnergy(long energy);

    long getMaxEnergy();

    /** Returns the energy that did not fit. */
    default long insert(long amount, Action action, AutomationType automationType) {
        long accepted = Math.max(0, Math.min(amount, getMaxEnergy() - getEnergy()));
        if (action.execute()) setEnergy(getEnergy() + accepted);
        return amount - accepted;
    }

    /** Returns the energy taken out. */
    default long extract(long amount, Action action, AutomationType automationType) {
        long taken = Math.max(0, Math.min(amount, getEnergy()));
        if (action.execute()) setEnergy(getEnergy() - taken);
        return taken;
    }
}
