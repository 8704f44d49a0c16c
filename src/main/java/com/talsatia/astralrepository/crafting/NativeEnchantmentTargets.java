/*
 * Decides whether native enchanting can produce an exact target enchantment set, and converts
 * between targets, their unenchanted inputs and book carriers. test() first rejects inputs and
 * targets that differ by more than their enchantments. It then asks powers() for every power the
 * enchanting roll can reach, together with the weighted enchantment choices at that power. These
 * profiles are cached in a 1024-entry access-ordered map keyed by input, level, registry and
 * options. At a given power, the target's enchantments must all be offered at their exact levels
 * and be pairwise compatible, and the halved power must let selection stop there.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.ItemKey;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/** Exact native enchantment support. For a real unenchanted input, the eligible enchantments are built
at every reachable power and checked for a selection path that yields exactly the target's enchantments.
Options are either an empty Optional, a HolderSet of allowed enchantments or the treasure flag.
*/
public final class NativeEnchantmentTargets {
    /**
     * supported false means the case lies outside this analysis; possible tells whether a path was
     * found; reason explains the outcome.
     */
    public record Match(boolean supported, boolean possible, String reason) { }
    /** Cache key; the registry and options are part of it. */
    private record ProfileKey(ItemKey input, int selectedLevel,
            Object registry, Object options) { }
    private record Choice(Holder<Enchantment> enchantment, int level) { }
    private record Power(int amount, List<Choice> choices) { }
    /**
     * Access order together with removeEldestEntry makes this a least-recently-used cache:
     * inserting a 1025th entry evicts the one touched longest ago.
     */
    private static final Map<ProfileKey, List<Power>> PROFILES = new LinkedHashMap<>(64, 0.75F, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<ProfileKey, List<Power>> eldest) {
            return size() > 1024;
        }
    };
    private NativeEnchantmentTargets() { }
    /** Enchanted books and items with enchantments are targets. */
    public static boolean isTarget(ItemStack stack) {
        return stack.is(Items.ENCHANTED_BOOK) || !EnchantmentHelper.getEnchantmentsForCrafting(stack).isEmpty();
    }
    public static ItemStack inputForTarget(ItemStack target) {
        // A book target needs a plain book; any other target uses a single copy of itself with its
        // enchantments cleared.
        if (target.is(Items.ENCHANTED_BOOK)) return new ItemStack(Items.BOOK);
        ItemStack input = target.copyWithCount(1);
        EnchantmentHelper.setEnchantments(input, ItemEnchantments.EMPTY);
        return input;
    }
    /** For books any book qualifies; other items must match the target without its enchantments. */
    public static boolean inputMayProduce(ItemStack input, ItemStack target) {
        ItemStack required = inputForTarget(target);
        // Example: an enchanted sword requires an unenchanted sword with the same other
        // components, while any book input matches an enchanted book target.
        return required.is(Items.BOOK) ? input.is(Items.BOOK)
                : ItemStack.isSameItemSameComponents(input, required);
    }
    /** An enchanted book carrying the target's enchantments. */
    public static ItemStack carrierForTarget(ItemStack target) {
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        EnchantmentHelper.setEnchantments(book, EnchantmentHelper.getEnchantmentsForCrafting(target));
        return book;
    }
    static String mutableType() { return ItemEnchantments.Mutable.class.getName(); }
    /**
     * The source is cast to ItemEnchantments, so any other type throws ClassCastException.
     */
    static Object mutableCopy(Object source) { return new ItemEnchantments.Mutable((ItemEnchantments)source); }
    public static Match test(ServerLevel level, ItemStack input, int selectedLevel, ItemStack target) {
        return test(level, input, selectedLevel, target, Optional.empty());
    }
    public static Match test(ServerLevel level, ItemStack input, int selectedLevel, ItemStack target,
            boolean treasure) { return test(level, input, selectedLevel, target, Boolean.valueOf(treasure)); }
    /** @param nativeOptions treasure flag, or an Optional that may hold the allowed-enchantment HolderSet;
    null is treated as an empty Optional.
    */
    public static Match test(ServerLevel level, ItemStack input, int selectedLevel, ItemStack target,
            Object nativeOptions) {
        // Empty stacks or a level below 1 are supported but impossible.
        if (input.isEmpty() || target.isEmpty() || selectedLevel < 1) return new Match(true, false,
                "Native enchanting needs a real item and positive configured level");
        ItemEnchantments wanted = EnchantmentHelper.getEnchantmentsForCrafting(target);
        // More than 64 distinct enchantments falls outside the analysis.
        if (wanted.keySet().size() > 64) return new Match(false, false,
                "Native exact target exceeds 64 enchantments");
        // A non-book input that already carries enchantments is unsupported, because only an
        // unenchanted start is modelled.
        if (!input.is(Items.BOOK) && !EnchantmentHelper.getEnchantmentsForCrafting(input).isEmpty())
            return new Match(false, false,
                "Exact target validation requires the native unenchanted input contract");
        // Rebuilds the target by applying the wanted enchantments to the input. If the result
        // differs from the target in any component, enchanting alone cannot produce the target.
        ItemStack constructed = input.is(Items.BOOK) ? new ItemStack(Items.ENCHANTED_BOOK)
                : input.copyWithCount(1);
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : wanted.entrySet())
            constructed.enchant(entry.getKey(), entry.getIntValue());
        if (!ItemStack.isSameItemSameComponents(constructed, target)) return new Match(true, false,
                "The target changes data beyond native enchantment application");
        // The input's enchanting value is 0 when it has no enchantable component, and then only an
        // empty target counts as possible.
        int value = input.has(DataComponents.ENCHANTABLE) ?
                input.get(DataComponents.ENCHANTABLE).value() : 0;
        if (value < 1) return new Match(true, wanted.isEmpty(),
                "The native item has no enchanting value");
        if (value > 4096 || selectedLevel > 32768) return new Match(false, false,
                "Native enchantment power exceeds the finite metadata analysis bound");
        Registry<Enchantment> registry = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        // Null options are normalised so that they share cache entries with Optional.empty().
        Object options = nativeOptions == null ? Optional.empty() : nativeOptions;
        ProfileKey key = new ProfileKey(new ItemKey(input),
                selectedLevel, registry, options);
        // computeIfAbsent builds missing profiles and also refreshes the access order of existing
        // ones.
        List<Power> powers = PROFILES.computeIfAbsent(key, ignored -> powers(level, input, selectedLevel,
                value, options));
        for (Power power : powers) {
            // An empty target is possible at the first power with no eligible choice; powers that
            // have choices are skipped.
            if (wanted.isEmpty()) {
                if (!power.choices().isEmpty()) continue;
                return new Match(true, true, "Native selection has an empty eligible set");
            }
            List<Choice> desired = new ArrayList<>();
            // Each wanted enchantment must appear among this power's choices at exactly its level.
            // One miss clears the list, so the size check below skips this power.
            for (Object2IntMap.Entry<Holder<Enchantment>> entry : wanted.entrySet()) {
                Optional<Choice> match = power.choices().stream()
                        .filter(choice -> choice.enchantment().equals(entry.getKey())
                                && choice.level() == entry.getIntValue())
                        .findFirst();
                if (match.isEmpty()) {
                    desired.clear();
                    break;
                }
                desired.add(match.get());
            }
            if (desired.size() != wanted.keySet().size()) continue;
            boolean compatible = true;
            // Every pair of chosen enchantments must be compatible; a single incompatible pair
            // rules out this power.
            for (int first = 0; first < desired.size(); first++) {
                for (int second = first + 1; second < desired.size(); second++) {
                    compatible &= Enchantment.areCompatible(desired.get(first).enchantment(),
                            desired.get(second).enchantment());
                }
            }
            if (!compatible) continue;
            // Power is halved for each enchantment after the first.
            int remainingPower = power.amount();
            // Example: power 40 with three chosen enchantments leaves 40 / 2 / 2 = 10.
            for (int index = 1; index < desired.size(); index++) remainingPower /= 2;
            // True when some choice at this power is compatible with every chosen enchantment.
            boolean candidatesRemain = power.choices().stream().anyMatch(candidate ->
                    desired.stream().allMatch(chosen -> Enchantment.areCompatible(
                            candidate.enchantment(), chosen.enchantment())));
            // If the remaining amount is 49 or more while such a candidate exists, this power is
            // not accepted as a path that ends at exactly the wanted set.
            if (remainingPower >= 49 && candidatesRemain) continue;
            return new Match(true, true, "Exact target has a positive native selection path at power "
                    + power.amount());
        }
        return new Match(true, false,
                "No native power/compatibility/termination path produces this exact enchantment set");
    }
    private static List<Power> powers(ServerLevel level, ItemStack input, int selectedLevel, int value,
            Object nativeOptions) {
        BitSet reachable = new BitSet();
        // Each sum from 0 to twice a quarter of the value gives a base of selectedLevel + 1 + sum,
        // which is then spread by the variance bounds.
        int quarter = value / 4;
        // The largest float below 1.0, so greatestVariance is the top of the upward spread, just
        // under 0.15.
        float greatestDraw = 0.99999994F;
        float greatestVariance = (greatestDraw + greatestDraw - 1.0F) * 0.15F;
        for (int sum = 0; sum <= quarter * 2; sum++) {
            int base = selectedLevel + 1 + sum;
            int low = Math.max(1, Math.round(base + base * -0.15F));
            int high = Math.max(1, Math.round(base + base * greatestVariance));
            // Example: selectedLevel 5 and value 1 give quarter 0, so only base 6 is tried. Low
            // rounds 5.1 to 5 and high rounds about 6.9 to 7, marking powers 5 to 7.
            reachable.set(low, high + 1);
        }
        /* A HolderSet in the options restricts the candidates; a set holding non-enchantments is rejected. */
        List<Holder<Enchantment>> holders;
        // A HolderSet option restricts the candidates. A true treasure flag or an empty Optional
        // uses the whole enchantment registry; a false flag leaves out the treasure enchantments.
        if (nativeOptions instanceof Optional<?> optional && optional.orElse(null) instanceof HolderSet<?> set) {
            // Every holder must carry an Enchantment before the unchecked casts below.
            if (set.stream().anyMatch(holder -> !(holder.value() instanceof Enchantment)))
                throw new IllegalArgumentException(
                        "Native enchantment candidate set contains a foreign registry");
            @SuppressWarnings("unchecked")
            List<Holder<Enchantment>> exact = set.stream()
                    .map(holder -> (Holder<Enchantment>)holder).toList();
            holders = exact;
        } else holders = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).listElements()
                .filter(holder -> !Boolean.FALSE.equals(nativeOptions) || !holder.is(EnchantmentTags.TREASURE))
                .map(holder -> (Holder<Enchantment>)holder).toList();
        List<Power> result = new ArrayList<>();
        // Each reachable power, in ascending order, gets its positive-weight enchantment results
        // from EnchantmentHelper.getAvailableEnchantmentResults.
        for (int power = reachable.nextSetBit(0); power >= 0; power = reachable.nextSetBit(power + 1)) {
            List<Choice> choices = EnchantmentHelper.getAvailableEnchantmentResults(power, input,
                    holders.stream()).stream().filter(entry -> entry.weight() > 0)
                    .map(entry -> new Choice(entry.enchantment(), entry.level())).toList();
            result.add(new Power(power, choices));
        }
        // The list is made immutable because it is stored in the shared cache.
        return List.copyOf(result);
    }
}
