/*
 * Starts the mod through Host.startMod, then checks that the mod's block and menu are registered
 * and that fill_recipe has a server receiver.
 */
package com.talsatia.astralrepository;

import static org.junit.jupiter.api.Assertions.assertTrue;

import example.Host;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class AstralRepositoryTest {
    @Test
    void bothEntrypointsRunFromTheModDescriptorAndRegisterContentAndPayloads() {
        Host.startMod();
        assertTrue(BuiltInRegistries.BLOCK.containsKey(Identifier.fromNamespaceAndPath(AstralRepository.MOD_ID, "crystal_node")));
        assertTrue(BuiltInRegistries.MENU.containsKey(Identifier.fromNamespaceAndPath(AstralRepository.MOD_ID, "nexus")));
        assertTrue(ServerPlayNetworking.getGlobalReceivers().contains(Identifier.fromNamespaceAndPath(AstralRepository.MOD_ID, "fill_recipe")));
        // Only the client start registers a receiver for visual, so this check shows that the
        // client entrypoint ran too.
        assertTrue(ClientPlayNetworking.getGlobalReceivers().contains(Identifier.fromNamespaceAndPath(AstralRepository.MOD_ID, "visual")));
    }
}
