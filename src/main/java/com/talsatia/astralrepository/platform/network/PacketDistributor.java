package com.talsatia.astralrepository.platform.network;

import com.talsatia.astralrepository.platform.CustomPacketPayload;
import com.talsatia.astralrepository.platform.PayloadRegistrar;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

/** Fabric-backed stand-in for NeoForge's PacketDistributor: sends the mod's payloads one way or the other. */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    /** From the client to the server it is connected to. */
    public static void sendToServer(CustomPacketPayload payload) {
        ClientPlayNetworking.send(PayloadRegistrar.wrap(payload));
    }

    /** From the server to one player's client. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.send(player, PayloadRegistrar.wrap(payload));
    }
}
