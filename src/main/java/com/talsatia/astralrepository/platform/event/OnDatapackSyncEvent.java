/*
 * Record wrapping the server's player list so datapack-sync handlers can reach it through a
 * getter.
 */
package com.talsatia.astralrepository.platform.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public record OnDatapackSyncEvent(PlayerList playerList) {
    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerPlayer getPlayer() {
        return null;
    }
}
