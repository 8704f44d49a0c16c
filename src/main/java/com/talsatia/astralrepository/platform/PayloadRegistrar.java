package com.talsatia.astralrepository.platform;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.world.entity.player.Player;

/**
 * Fabric-backed stand-in for NeoForge's PayloadRegistrar. The mod's payloads implement the
 * platform's CustomPacketPayload, so each travels inside a Fabric payload of the same id.
 */
public final class PayloadRegistrar {
    /** Handles a payload for the player who sent it (on the server) or the client's own player. */
    @FunctionalInterface
    public interface Handler<T extends CustomPacketPayload> {
        void handle(T payload, Player player);
    }

    /** Receives the payload on the server; call it from the common start. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, Handler<T> handler) {
        ServerPlayNetworking.registerGlobalReceiver(Wrapped.type(type),
                (packet, context) -> handler.handle(unwrap(type, packet), context.player()));
        return this;
    }

    /** Receives the payload on the client; call it from the client start only. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, Handler<T> handler) {
        ClientPlayNetworking.registerGlobalReceiver(Wrapped.type(type),
                (packet, context) -> handler.handle(unwrap(type, packet), context.player()));
        return this;
    }

    /** The Fabric payload that carries one of the mod's payloads. */
    public static net.minecraft.network.protocol.common.custom.CustomPacketPayload wrap(CustomPacketPayload payload) {
        return new Wrapped(payload);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T unwrap(CustomPacketPayload.Type<T> type, Wrapped packet) {
        // The channel is chosen by id, so the payload inside is of the registered type.
        return (T) packet.payload();
    }

    private record Wrapped(CustomPacketPayload payload) implements net.minecraft.network.protocol.common.custom.CustomPacketPayload {
        static Type<Wrapped> type(CustomPacketPayload.Type<?> type) {
            return new Type<>(type.id());
        }

        @Override
        public Type<Wrapped> type() {
            return type(payload.type());
        }
    }
}
