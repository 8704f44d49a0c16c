package com.talsatia.astralrepository;

import com.mojang.logging.LogUtils;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;

/** The mod's start on the client: registers what draws and what answers the server's packets. */
public final class AstralRepositoryClient implements ClientModInitializer {
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    public void onInitializeClient() {
        LOGGER.info("Astral Repository client started");
    }
}
