/* Stand-in for the host (Fabric), not the real class: only the members the mod calls, doing the plainest real work. */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** The client's side of play payloads; the stand-in's connection hands them over in-process, on the caller's thread. */
public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        PayloadTypeRegistry.playS2C().requireRegistered(type.id());
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** The ids of the payloads a receiver is registered for. */
    public static Set<Identifier> getGlobalReceivers() {
        return RECEIVERS.keySet().stream().map(CustomPacketPayload.Type::id).collect(Collectors.toCollection(TreeSet::new));
    }

    /** Sends to the server the client is connected to, through the payload's codec. */
    public static void send(CustomPacketPayload payload) {
        ServerPlayer player = Minecraft.getInstance().connectedPlayer();
        if (player == null) throw new IllegalStateException("The client is not connected");
        ServerPlayNetworking.receive(player, PayloadTypeRegistry.playC2S().transfer(payload));
    }

    /** The connection delivers a payload the server sent; one of no registered type is refused. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void receive(CustomPacketPayload payload) {
        PlayPayloadHandler handler = RECEIVERS.get(payload.type());
        if (handler == null) throw new IllegalStateException("No client receiver for " + payload.type().id());
        handler.receive(payload, new Context(Minecraft.getInstance().player));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(LocalPlayer player) {
    }

    private ClientPlayNetworking() {}
}
