/*
 * Reports whether an Iris shader pack is active by reaching Iris's API through reflection once,
 * answering false when Iris is not loaded and true whenever a lookup or call fails.
 */
package com.talsatia.astralrepository.compat;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;

public final class IrisShaderCompatibility {
    /**
     * Resolved once when the class initializes, so every call reuses the same supplier and its
     * failure state.
     */
    private static final BooleanSupplier PACK_IN_USE = findPackQuery();

    public static boolean isShaderPackInUse() {
        return PACK_IN_USE.getAsBoolean();
    }

    private static BooleanSupplier findPackQuery() {
        // Without Iris loaded no pack can be active, so reflection is skipped entirely.
        if (!FabricLoader.getInstance().isModLoaded("iris")) return () -> false;
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            Method query = api.getMethod("isShaderPackInUse");
            return new BooleanSupplier() {
                // Set by the first failed call so later calls skip reflection and do not log
                // again.
                private boolean failed;
                @Override
                public boolean getAsBoolean() {
                    // Once the query has failed, keep assuming a shader pack is in use.
                    if (failed) return true;
                    try { return (Boolean) query.invoke(instance); } catch (ReflectiveOperationException | LinkageError failure) {
                        failed = true;
                        logFallback(failure);
                        return true;
                    }
                }
            };
        } catch (ReflectiveOperationException | LinkageError failure) {
            logFallback(failure);
            // A failed lookup gets the same answer as a failed call, true.
            return () -> true;
        }
    }

    private static void logFallback(Throwable failure) {
        LogUtils.getLogger().warn("Iris shader state unavailable; using ordinary Astral textures", failure);
    }

    private IrisShaderCompatibility() {}
}
