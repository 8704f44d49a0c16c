/* Stand-in for the host (Fabric), not the real class: only the members the mod calls, doing the plainest real work. */
package net.fabricmc.fabric.api.transfer.v1.item;

import java.util.Objects;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** An item and its components, without a count; the blank variant is air. */
public final class ItemVariant {
    private static final ItemVariant BLANK = new ItemVariant(Items.AIR, DataComponentPatch.EMPTY);

    private final Item item;
    private final DataComponentPatch components;

    /**
     * Variants are made here only through blank() and of(ItemStack). In Fabric, ItemVariant is an
     * interface, and its implementation also offers other static factories, such as of(Item).
     */
    private ItemVariant(Item item, DataComponentPatch components) {
        this.item = item;
        this.components = components;
    }

    public static ItemVariant blank() { return BLANK; }

    public static ItemVariant of(ItemStack stack) {
        return stack.isEmpty() ? BLANK : new ItemVariant(stack.getItem(), stack.getComponentsPatch());
    }

    public Item getItem() { return item; }
    public boolean isBlank() { return item == Items.AIR; }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ItemStack toStack(int count) {
        if (isBlank() || count <= 0) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(item, count);
        components.values().forEach((type, value) -> stack.set((DataComponentType) type, value));
        return stack;
    }

    @Override public boolean equals(Object other) {
        return other instanceof ItemVariant variant && item == variant.item && components.equals(variant.components);
    }

    @Override public int hashCode() { return Objects.hash(item, components); }
    @Override public String toString() { return item + (components.isEmpty() ? "" : components.values().toString()); }
}
