/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/**
 * The client. Its connection is in-process: it plays as one server player, whose packets reach it by
 * plain calls (see the Fabric networking stand-ins and ServerPlayer.openMenu).
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    private ServerPlayer connectedAs;

    public static Minecraft getInstance() { return INSTANCE; }

    /** Files of the client's resource packs, by location, and the textures it has loaded. */
    private final Map<Identifier, byte[]> assets = new HashMap<>();
    private final TextureManager textureManager = new TextureManager();

    public ResourceManager getResourceManager() {
        return location -> {
            byte[] data = assets.get(location);
            if (data == null) throw new FileNotFoundException(location.toString());
            return new Resource(data);
        };
    }

    public TextureManager getTextureManager() { return textureManager; }

    /** The host's part: a file of the client's resource packs. */
    public void addAsset(Identifier location, byte[] data) { assets.put(location, data.clone()); }

    /** The host joins the client to a server as the given player. */
    public void joinServer(ServerPlayer serverPlayer) {
        connectedAs = serverPlayer;
        level = new ClientLevel(serverPlayer.level().dimension());
        player = new LocalPlayer(level, serverPlayer.getUUID());
    }

    /** The server player at the other end of the connection, or null. */
    public ServerPlayer connectedPlayer() { return connectedAs; }

    /** The server opened a menu: the client builds its own copy with the same id. */
    public void openMenu(MenuType<?> type, int containerId) {
        player.containerMenu = type.create(containerId, player.getInventory());
    }

    /** The server changed a slot of the open menu. */
    public void setSlot(int containerId, int slot, ItemStack stack) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu != null && menu.containerId == containerId) menu.setItem(slot, stack);
    }
}
