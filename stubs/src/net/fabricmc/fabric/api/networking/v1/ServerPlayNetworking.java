/* Stand-in for the host (Fabric), not the real class: only the members the mod calls, doing the plainest real work. */
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** The server's side of play payloads; the stand-in's connection hands them over in-process, on the caller's thread. */
public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        PayloadTypeRegistry.playC2S().requireRegistered(type.id());
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** The ids of the payloads a receiver is registered for. */
    public static Set<Identifier> getGlobalReceivers() {
        return RECEIVERS.keySet().stream().map(CustomPacketPayload.Type::id).collect(Collectors.toCollection(TreeSet::new));
    }

    /** Sends to the player's client, through the payload's codec; a player with no client connected gets nothing. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload sent = PayloadTypeRegistry.playS2C().transfer(payload);
        if (Minecraft.getInstance().connectedPlayer() == player) ClientPlayNetworking.receive(sent);
    }

    /** The connection delivers a payload the player's client sent; one of no registered type is refused. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void receive(ServerPlayer player, CustomPacketPayload payload) {
        PlayPayloadHandler handler = RECEIVERS.get(payload.type());
        if (handler == null) throw new IllegalStateException("No server receiver for " + payload.type().id());
        handler.receive(payload, new Context(player));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player) {
    }

    private ServerPlayNetworking() {}
}
