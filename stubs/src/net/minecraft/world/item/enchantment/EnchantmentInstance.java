/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;

/** One enchantment at one level, as the enchanting table offers it. */
public record EnchantmentInstance(Holder<Enchantment> enchantment, int level) {
    /** How likely the table draws it. */
    public int weight() { return enchantment.value().definition().weight(); }
}
