/* Stand-in for Mekanism (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package mekanism.api.fluid;

/** Marks a block entity that holds fluid tanks. */
public interface IMekanismFluidHandler {
}
