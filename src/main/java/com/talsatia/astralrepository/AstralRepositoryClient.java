/*
 * Sets up the client side of the mod when the client starts. It registers the mineral block entity
 * renderer, the client packet handlers and the Nexus menu screen. It also adds hooks that tick
 * resource visuals at each client tick's end and draw them after translucent world rendering. Tag
 * loads are forwarded to a private event bus that RecipeTagReloadEvents listens on.
 */
package com.talsatia.astralrepository;

import com.mojang.logging.LogUtils;
import com.talsatia.astralrepository.client.AstralMineralRenderer;
import com.talsatia.astralrepository.client.ClientPackets;
import com.talsatia.astralrepository.client.NexusScreen;
import com.talsatia.astralrepository.client.RecipeTagReloadEvents;
import com.talsatia.astralrepository.client.ResourceVisuals;
import com.talsatia.astralrepository.content.AstralContent;
import com.talsatia.astralrepository.platform.RegisterPayloadHandlersEvent;
import com.talsatia.astralrepository.platform.client.event.RegisterMenuScreensEvent;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.CommonLifecycleEvents;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

import org.slf4j.Logger;

/** The mod's start on the client: registers what draws, the Nexus screen and what answers the server's packets. */
public final class AstralRepositoryClient implements ClientModInitializer {
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    public void onInitializeClient() {
        BlockEntityRenderers.register(AstralContent.MINERAL_ENTITY.get(), AstralMineralRenderer::new);
        ClientPackets.register(new RegisterPayloadHandlersEvent());
        new RegisterMenuScreensEvent().register(AstralContent.NEXUS_MENU, NexusScreen::new);
        // The tick hook ignores the client argument and only advances ResourceVisuals.
        ClientTickEvents.END_CLIENT_TICK.register(client -> ResourceVisuals.tick());
        WorldRenderEvents.AFTER_TRANSLUCENT.register(ResourceVisuals::render);
        // The NeoForge-style subscribers of the client's tag sync run on their own bus.
        IEventBus tagEvents = BusBuilder.builder().build();
        // Registering the class rather than an instance subscribes its static handler methods.
        tagEvents.register(RecipeTagReloadEvents.class);
        CommonLifecycleEvents.TAGS_LOADED.register((registries, client) -> {
            // Only tag loads flagged as client-side are forwarded, so the subscribers react to the
            // client's copy of the tags and not to a server load.
            if (client) tagEvents.post(new TagsUpdatedEvent.ClientPacketReceived());
        });
        LOGGER.info("Astral Repository client started");
    }
}
