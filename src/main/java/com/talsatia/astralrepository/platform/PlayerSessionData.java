/*
 * Keeps one NBT tag per server player, created empty on first access, in a weak map, so an entry
 * lasts only while its player object is strongly reachable elsewhere.
 */
package com.talsatia.astralrepository.platform;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerSessionData {
    private static final Map<ServerPlayer, CompoundTag> SESSIONS = new WeakHashMap<>();

    public static CompoundTag get(ServerPlayer player) {
        return SESSIONS.computeIfAbsent(player, ignored -> new CompoundTag());
    }

    public static void clear() {
        SESSIONS.clear();
    }
}
