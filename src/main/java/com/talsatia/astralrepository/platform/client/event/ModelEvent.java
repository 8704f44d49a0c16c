/*
 * Holds two model event types: one carrying Fabric's model-loading plugin context, one with no
 * data.
 */
package com.talsatia.astralrepository.platform.client.event;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;

public final class ModelEvent {
    public record RegisterStandalone(ModelLoadingPlugin.Context context) {
    }

    public static class BakingCompleted {
    }
}
