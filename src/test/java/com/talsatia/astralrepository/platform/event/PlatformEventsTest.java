package com.talsatia.astralrepository.platform.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;

import org.junit.jupiter.api.Test;

class PlatformEventsTest {
    @Test
    void reloadListenersGoToServerDataOnly() {
        Identifier id = Identifier.fromNamespaceAndPath("astral_repository", "test_recipes");
        PreparableReloadListener listener = new PreparableReloadListener() {};
        new AddReloadListenerEvent().addListener(id, listener);
        assertSame(listener, ResourceLoader.get(PackType.SERVER_DATA).listeners().get(id));
        assertFalse(ResourceLoader.get(PackType.CLIENT_RESOURCES).listeners().containsKey(id));
    }

    @Test
    void datapackSyncCarriesTheServersPlayerListAndNoSinglePlayer() {
        MinecraftServer server = new MinecraftServer();
        OnDatapackSyncEvent event = new OnDatapackSyncEvent(server.getPlayerList());
        assertSame(server.getPlayerList(), event.getPlayerList());
        assertNull(event.getPlayer());
    }
}
