/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.enchantment;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;

/** The enchantments on an item, each with its level. */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());

    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels;

    private ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels) { this.levels = levels; }

    public boolean isEmpty() { return levels.isEmpty(); }
    public int getLevel(Holder<Enchantment> enchantment) { return levels.getInt(enchantment); }
    public Set<Holder<Enchantment>> keySet() { return java.util.Collections.unmodifiableSet(levels.keySet()); }
    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() { return java.util.Collections.unmodifiableSet(levels.object2IntEntrySet()); }

    @Override public boolean equals(Object other) { return other instanceof ItemEnchantments enchantments && levels.equals(enchantments.levels); }
    @Override public int hashCode() { return levels.hashCode(); }
    @Override public String toString() { return "ItemEnchantments" + levels; }

    /** A changeable copy; levels of zero or less remove the enchantment. */
    public static final class Mutable {
        private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels;

        public Mutable(ItemEnchantments source) { levels = new Object2IntLinkedOpenHashMap<>(source.levels); }

        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) levels.removeInt(enchantment); else levels.put(enchantment, level);
        }

        /** Raises the level to the given one; never lowers it. */
        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > levels.getInt(enchantment)) levels.put(enchantment, level);
        }

        public int getLevel(Holder<Enchantment> enchantment) { return levels.getInt(enchantment); }
        public Set<Holder<Enchantment>> keySet() { return levels.keySet(); }
        public void removeIf(Predicate<Holder<Enchantment>> predicate) { levels.keySet().removeIf(predicate); }
        public ItemEnchantments toImmutable() { return levels.isEmpty() ? EMPTY : new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(levels)); }
    }
}
