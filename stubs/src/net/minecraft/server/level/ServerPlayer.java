/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer extends Player {
    public ServerPlayer(ServerLevel level, UUID uuid) { super(level, uuid); }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    public MinecraftServer getServer() { return level().getServer(); }

    private int containerCounter;

    /** Opens the provider's menu under a new id; a connected client builds its copy and gets the slots. */
    public OptionalInt openMenu(MenuProvider provider) {
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        Minecraft client = Minecraft.getInstance();
        if (client.connectedPlayer() == this) {
            client.openMenu(menu.getType(), menu.containerId, provider.getDisplayName());
            menu.setSynchronizer(new ContainerSynchronizer() {
                @Override public void sendSlotChange(AbstractContainerMenu changed, int slot, ItemStack stack) { client.setSlot(changed.containerId, slot, stack); }
                @Override public void sendCarriedChange(AbstractContainerMenu changed, ItemStack stack) { client.setCarried(stack); }
            });
        }
        containerMenu = menu;
        menu.broadcastChanges();
        return OptionalInt.of(menu.containerId);
    }
}
