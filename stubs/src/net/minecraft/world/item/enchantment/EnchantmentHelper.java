/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class EnchantmentHelper {
    /** An enchanted book keeps its enchantments stored; other items wear them. */
    private static DataComponentType<ItemEnchantments> componentType(ItemStack stack) {
        return stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
    }

    public static ItemEnchantments getEnchantmentsForCrafting(ItemStack stack) {
        return stack.getOrDefault(componentType(stack), ItemEnchantments.EMPTY);
    }

    /** No enchantments leaves no component, as an unenchanted item has none. */
    public static void setEnchantments(ItemStack stack, ItemEnchantments enchantments) {
        stack.set(componentType(stack), enchantments.isEmpty() ? null : enchantments);
    }

    /**
     * What the table may offer at a power: each candidate that goes on the item (a book takes any) at the
     * highest level whose cost range holds the power.
     */
    public static List<EnchantmentInstance> getAvailableEnchantmentResults(int power, ItemStack stack, Stream<Holder<Enchantment>> candidates) {
        boolean book = stack.is(Items.BOOK);
        List<EnchantmentInstance> results = new ArrayList<>();
        candidates.filter(holder -> book || holder.value().canEnchant(stack)).forEach(holder -> {
            Enchantment enchantment = holder.value();
            for (int level = enchantment.getMaxLevel(); level >= 1; level--) {
                if (power >= enchantment.getMinCost(level) && power <= enchantment.getMaxCost(level)) {
                    results.add(new EnchantmentInstance(holder, level));
                    break;
                }
            }
        });
        return results;
    }

    /** Enchants with one enchantment drawn by weight from those available at the power; a book becomes an enchanted book. */
    public static ItemStack enchantItem(RandomSource random, ItemStack stack, int power, RegistryAccess registries,
            Optional<? extends HolderSet<Enchantment>> candidates) {
        Stream<Holder<Enchantment>> pool = candidates.isPresent() ? candidates.get().stream()
                : registries.<Enchantment>lookupOrThrow(Registries.ENCHANTMENT).listElements().map(holder -> holder);
        List<EnchantmentInstance> available = getAvailableEnchantmentResults(power, stack, pool);
        int total = available.stream().mapToInt(EnchantmentInstance::weight).sum();
        if (total <= 0) return stack;
        int draw = random.nextInt(total);
        for (EnchantmentInstance instance : available) {
            draw -= instance.weight();
            if (draw < 0) {
                ItemStack result = stack.is(Items.BOOK) ? new ItemStack(Items.ENCHANTED_BOOK, stack.getCount()) : stack;
                result.enchant(instance.enchantment(), instance.level());
                return result;
            }
        }
        return stack;
    }

    private EnchantmentHelper() {}
}
