/*
 * Registers a reload listener under an identifier with Fabric's resource loader for server data
 * packs, so it runs whenever server data reloads.
 */
package com.talsatia.astralrepository.platform.event;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;

public final class AddReloadListenerEvent {
    public void addListener(Identifier id, PreparableReloadListener listener) {
        ResourceLoader.get(PackType.SERVER_DATA).registerReloadListener(id, listener);
    }
}
