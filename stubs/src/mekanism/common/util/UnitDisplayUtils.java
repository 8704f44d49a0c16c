/* Stand-in for Mekanism (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package mekanism.common.util;

public final class UnitDisplayUtils {
    /** Energy units Mekanism converts its joules to; 2.5 J make 1 FE, rounded down either way. */
    public enum EnergyUnit {
        FORGE_ENERGY;

        public boolean isEnabled() { return true; }

        /** Joules to FE. */
        public long convertToAsLong(long joules) { return joules / 5 * 2 + joules % 5 * 2 / 5; }

        /** FE to joules. */
        public long convertFrom(long fe) { return fe / 2 * 5 + fe % 2 * 5 / 2; }
    }

    private UnitDisplayUtils() {}
}
