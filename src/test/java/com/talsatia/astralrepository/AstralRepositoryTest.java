package com.talsatia.astralrepository;

import static org.junit.jupiter.api.Assertions.assertTrue;

import example.Host;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

class AstralRepositoryTest {
    @Test
    void bothEntrypointsRunFromTheModDescriptor() {
        Host.startMod();
        assertTrue(FabricLoader.getInstance().isModLoaded(AstralRepository.MOD_ID));
    }
}
