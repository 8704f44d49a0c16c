/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item;

/** A bottle that holds a potion (its POTION_CONTENTS). */
public class PotionItem extends Item {
    public PotionItem(Properties properties) { super(properties); }
}
