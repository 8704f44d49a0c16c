/* Stand-in for Mekanism (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package mekanism.api;

import mekanism.api.chemical.Chemical;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class MekanismAPI {
    /** Chemicals by id; an unknown id finds nothing. */
    public static final MappedRegistry<Chemical> CHEMICAL_REGISTRY = new MappedRegistry<>(
            ResourceKey.<Chemical>createRegistryKey(Identifier.fromNamespaceAndPath("mekanism", "chemical")), null);
    public static final Chemical EMPTY_CHEMICAL = Registry.register(CHEMICAL_REGISTRY, Identifier.fromNamespaceAndPath("mekanism", "empty"), new Chemical());

    private MekanismAPI() {}
}
