/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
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
    /** The open screen, or null. */
    public Screen screen;
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    private final ItemRenderer itemRenderer = new ItemRenderer();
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

    public ItemRenderer getItemRenderer() { return itemRenderer; }

    /** Shows the screen (null shows none), laid out in the GUI of a 1920x1080 window at GUI scale 4. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, 480, 270);
    }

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

    /**
     * The server opened a menu: the client builds its own copy with the same id and shows the screen
     * registered for its type, under the title the server sent.
     */
    public <T extends AbstractContainerMenu> void openMenu(MenuType<T> type, int containerId, Component title) {
        T menu = type.create(containerId, player.getInventory());
        player.containerMenu = menu;
        setScreen(MenuScreens.create(type, menu, player.getInventory(), title));
    }

    /** The server changed a slot of the open menu. */
    public void setSlot(int containerId, int slot, ItemStack stack) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu != null && menu.containerId == containerId) menu.setItem(slot, stack);
    }

    /** The server changed the stack on the cursor. */
    public void setCarried(ItemStack stack) {
        if (player.containerMenu != null) player.containerMenu.setCarried(stack);
    }

    /** A click on a slot of the open menu goes to the server, which does it on its menu and sends back what changed. */
    public void handleInventoryMouseClick(int containerId, int slot, int button, ClickType clickType) {
        AbstractContainerMenu menu = connectedAs.containerMenu;
        if (menu == null || menu.containerId != containerId) return;
        menu.clicked(slot, button, clickType, connectedAs);
        menu.broadcastChanges();
    }
}
