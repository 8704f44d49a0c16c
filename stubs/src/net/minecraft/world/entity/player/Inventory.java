/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.entity.player;

/** A player's own inventory; the stand-in keeps only whose it is. */
public class Inventory {
    public final Player player;

    public Inventory(Player player) { this.player = player; }
}
