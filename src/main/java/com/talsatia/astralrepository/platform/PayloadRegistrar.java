package com.talsatia.astralrepository.platform;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Player;

/**
 * Fabric-backed stand-in for NeoForge's PayloadRegistrar. The mod's payloads implement the
 * platform's CustomPacketPayload, so each travels inside a Fabric payload of the same id, written
 * by the payload's codec. Fabric needs each type registered, once, before a receiver for it.
 */
public final class PayloadRegistrar {
    /** Handles a payload for the player who sent it (on the server) or the client's own player. */
    @FunctionalInterface
    public interface Handler<T extends CustomPacketPayload> {
        void handle(T payload, Player player);
    }

    /** Registers the payload's type and receives it on the server; call it from the common start. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Handler<T> handler) {
        PayloadTypeRegistry.playC2S().register(Wrapped.type(type), wrap(type, codec));
        ServerPlayNetworking.registerGlobalReceiver(Wrapped.type(type),
                (packet, context) -> handler.handle(unwrap(type, packet), context.player()));
        return this;
    }

    /** Registers the type of a payload the server sends; call it from the common start. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        PayloadTypeRegistry.playS2C().register(Wrapped.type(type), wrap(type, codec));
        return this;
    }

    /** Receives the payload on the client; call it from the client start only, after the common start registered its type. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, Handler<T> handler) {
        ClientPlayNetworking.registerGlobalReceiver(Wrapped.type(type),
                (packet, context) -> handler.handle(unwrap(type, packet), context.player()));
        return this;
    }

    /** The Fabric payload that carries one of the mod's payloads. */
    public static net.minecraft.network.protocol.common.custom.CustomPacketPayload wrap(CustomPacketPayload payload) {
        return new Wrapped(payload);
    }

    private static <T extends CustomPacketPayload> StreamCodec<? super RegistryFriendlyByteBuf, Wrapped> wrap(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        return codec.map(Wrapped::new, packet -> unwrap(type, packet));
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
