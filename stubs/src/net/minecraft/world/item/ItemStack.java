/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

/** An item, a count and the components set on it. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    /** A stack that is not empty: its item id, count and components. */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.of((buffer, stack) -> buffer.writeNbt(stack.save(new CompoundTag())), buffer -> of(buffer.readNbt()));

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(net.minecraft.world.level.ItemLike item) { this(item, 1); }

    public ItemStack(net.minecraft.core.Holder<Item> item) { this(item.value(), 1); }

    public ItemStack(net.minecraft.world.level.ItemLike item, int count) {
        this.item = item == null ? Items.AIR : item.asItem();
        this.count = count;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    /** Whether the item is on in the level's features; every item is, as the stand-in has no experimental ones. */
    public boolean isItemEnabled(net.minecraft.world.flag.FeatureFlagSet features) { return true; }
    public boolean isEmpty() { return this == EMPTY || item == Items.AIR || count <= 0; }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(net.minecraft.tags.TagKey<Item> tag) { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag); }
    public ItemStackTemplate getCraftingRemainder() { return getItem().getCraftingRemainder(); }
    /** The name shown for the stack; the stand-in has no translations, so it is the item's id. */
    public net.minecraft.network.chat.Component getHoverName() { return net.minecraft.network.chat.Component.literal(getItem().toString()); }

    public boolean isEnchanted() { return !getOrDefault(DataComponents.ENCHANTMENTS, net.minecraft.world.item.enchantment.ItemEnchantments.EMPTY).isEmpty(); }
    /** Takes enchanting while it can and carries none yet. */
    public boolean isEnchantable() { return has(DataComponents.ENCHANTABLE) && !isEnchanted(); }
    public void enchant(net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment, int level) {
        var enchantments = new net.minecraft.world.item.enchantment.ItemEnchantments.Mutable(net.minecraft.world.item.enchantment.EnchantmentHelper.getEnchantmentsForCrafting(this));
        enchantments.upgrade(enchantment, level);
        net.minecraft.world.item.enchantment.EnchantmentHelper.setEnchantments(this, enchantments.toImmutable());
    }
    public boolean isValidRepairItem(ItemStack material) {
        var repairable = get(DataComponents.REPAIRABLE);
        return repairable != null && ((net.minecraft.world.item.enchantment.Repairable) repairable).isValidRepairItem(material);
    }

    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }
    public boolean isDamageableItem() { return getMaxDamage() > 0; }
    public int getDamageValue() { return Math.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, getMaxDamage()); }
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.clamp(damage, 0, getMaxDamage())); }
    public void setCount(int count) { this.count = count; }
    public void grow(int amount) { count += amount; }
    public void shrink(int amount) { count -= amount; }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, item.getDefaultMaxStackSize()); }

    public ItemStack copy() { return copyWithCount(getCount()); }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    /** The stack's own value of the component, else its item's. */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) (components.containsKey(type) ? components.get(type) : getItem().components().get(type)); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }
    public boolean has(DataComponentType<?> type) { return get(type) != null; }
    public <T> T set(DataComponentType<T> type, T value) {
        @SuppressWarnings("unchecked") T old = (T) (value == null ? components.remove(type) : components.put(type, value));
        return old;
    }
    public <T> T remove(DataComponentType<? extends T> type) {
        @SuppressWarnings("unchecked") T old = (T) components.remove(type);
        return old;
    }
    public DataComponentPatch getComponentsPatch() { return new DataComponentPatch(Map.copyOf(components)); }


    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        // Only the values set on the stacks themselves are compared here. So a stack that sets a
        // component to its item's own value does not match one that leaves it unset. In the game,
        // setting the item's own value leaves the stack as if unset, so those two stacks match.
        return a.item == b.item && a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    /** Writes id, count and components whose values are strings, numbers, booleans or tags. */
    public CompoundTag save(CompoundTag tag) {
        tag.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        tag.putInt("count", getCount());
        if (!components.isEmpty()) tag.put("components", getComponentsPatch().save());
        return tag;
    }

    /** Reads what save wrote; an unknown item id gives the empty stack. */
    public static ItemStack of(CompoundTag tag) {
        Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return EMPTY;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(id), tag.getIntOr("count", 1));
        stack.components.putAll(DataComponentPatch.load(tag.getCompoundOrEmpty("components")).values());
        return stack.isEmpty() ? EMPTY : stack;
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
