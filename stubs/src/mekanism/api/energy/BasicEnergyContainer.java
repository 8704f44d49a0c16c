/* Stand-in for Mekanism (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package mekanism.api.energy;

public class BasicEnergyContainer implements IEnergyContainer {
    private final long maxEnergy;
    private long energy;

    public BasicEnergyContainer(long maxEnergy) { this.maxEnergy = maxEnergy; }

    @Override public long getEnergy() { return energy; }
    @Override public void setEnergy(long energy) { this.energy = energy; }
    @Override public long getMaxEnergy() { return maxEnergy; }
}
