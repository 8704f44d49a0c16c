package com.talsatia.astralrepository.crafting;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

final class NativeMachineBackends {
    private NativeMachineBackends() { }
    /**
     * Each call builds new backend instances. The list order is the lookup order, so the first
     * backend reporting a matching identity wins.
     */
    static List<NativeMachineBackend> create() {
        return List.of(new IndustrialForegoingBackend(), new IndustrialForegoingGeneratorBackend(),
                new IndustrialForegoingBrewingBackend(), new OritechBackend(), new PowahBackend(),
                new ImmersiveEngineeringBackend(), new EnderIoBackend(), new ThermalBackend(),
                new CreateBackend(), new CreateCrafterBackend());
    }
    /** Backends created on first use. */
    private static final class IdentityLookups {
        /**
         * Holder idiom: the backends are built on first access to IdentityLookups, not when
         * NativeMachineBackends loads.
         */
        static final List<NativeMachineBackend> ALL = create();
    }
    /** Whether any backend finds a machine at this position whose identity is in the given set. */
    static boolean reserved(ServerLevel level, BlockPos position,
            Set<Object> identities) {
        for (NativeMachineBackend backend : IdentityLookups.ALL) {
            // A failing backend, including one whose classes cannot link, is skipped so the others
            // are still asked.
            try {
                Object identity = backend.identityAt(level, position);
                if (identity != null && identities.contains(identity)) return true;
            } catch (RuntimeException | LinkageError unavailable) {
                /* A backend that fails here is skipped. */
                CraftingService.LOGGER.debug("Native {} alias unavailable at {}", backend.id(), position);
            }
        }
        return false;
    }
    /** Returns the native identity at the position if it is in the given set. */
    static Object ownedIdentity(ServerLevel level, BlockPos position, Set<Object> identities) {
        for (NativeMachineBackend backend : IdentityLookups.ALL) {
            try {
                Object identity = backend.identityAt(level, position);
                if (identity != null && identities.contains(identity)) return identity;
            } catch (RuntimeException | LinkageError ignored) { }
        }
        return null;
    }
}
