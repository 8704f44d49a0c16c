/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.enchantment;

/** How well an item takes enchanting at a table: the higher, the more power the draws get. */
public record Enchantable(int value) {
}
