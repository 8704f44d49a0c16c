package com.talsatia.astralrepository;

import com.mojang.logging.LogUtils;
import com.talsatia.astralrepository.content.AstralContent;
import com.talsatia.astralrepository.content.CrystalNodeBlockEntity;
import com.talsatia.astralrepository.crafting.CraftScheduler;
import com.talsatia.astralrepository.network.NetworkManager;
import com.talsatia.astralrepository.network.NetworkPackets;
import com.talsatia.astralrepository.platform.RegisterPayloadHandlersEvent;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

import org.slf4j.Logger;

/** The mod's start on the server and the client alike: registers content, payloads and event hooks. */
public final class AstralRepository implements ModInitializer {
    public static final String MOD_ID = "astral_repository";
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    public void onInitialize() {
        AstralContent.register();
        NetworkPackets.register(new RegisterPayloadHandlersEvent());
        ServerTickEvents.END_SERVER_TICK.register(CraftScheduler::tick);
        ServerLifecycleEvents.SERVER_STOPPING.register(CraftScheduler::stop);
        // Nodes already in a world join their networks as their chunks load, and storages under
        // them link, in whichever order their block entities load.
        ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.register((entity, level) -> NetworkManager.blockIdentityChanged(level, entity.getBlockPos()));
        ServerBlockEntityEvents.BLOCK_ENTITY_UNLOAD.register((entity, level) -> {
            if (entity instanceof CrystalNodeBlockEntity node) NetworkManager.nodeUnloaded(level, node);
        });
        LOGGER.info("Astral Repository started");
    }
}
