/*
 * Maps per-type tooltip factory registration onto Fabric's global tooltip callback, adding one
 * callback per register call that handles only instances of the given class.
 */
package com.talsatia.astralrepository.platform.client.event;

import java.util.function.Function;

import net.fabricmc.fabric.api.client.rendering.v1.ClientTooltipComponentCallback;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

public final class RegisterClientTooltipComponentFactoriesEvent {
    public <T extends TooltipComponent> void register(Class<T> type, Function<T, ClientTooltipComponent> factory) {
        // Data of any other type gets null, meaning this callback does not handle it.
        ClientTooltipComponentCallback.EVENT.register(data ->
                type.isInstance(data) ? factory.apply(type.cast(data)) : null);
    }
}
