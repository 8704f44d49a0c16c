/*
 * Checks NativeEnchantmentTargets, which decides whether an enchantment draw at a selected level
 * could turn an input stack into a given enchanted target. The helpers build swords with a set
 * enchantability and copies that carry extra enchantments. The possible() helper insists that an
 * answer is supported before reading its verdict, so a case that cannot be decided fails loudly
 * instead of counting as false. The tests cover which stacks count as targets and how inputs and
 * book carriers are derived from them. They also cover level and exclusivity rules, the treasure
 * flag, the difference between impossible and unsupported, and an optional holder set that narrows
 * the candidates.
 */
package com.talsatia.astralrepository.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantable;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

import org.junit.jupiter.api.Test;

class NativeEnchantmentTargetsTest {
    /**
     * Each test instance takes the overworld of a fresh MinecraftServer and passes it to every
     * test call.
     */
    private final ServerLevel level = new MinecraftServer().overworld();

    /**
     * Looks the enchantment up in Enchantments.REGISTRY by its key's location and wraps it in the
     * holder form that enchant and getLevel take.
     */
    private static Holder<Enchantment> holder(ResourceKey<Enchantment> key) {
        return Enchantments.REGISTRY.wrapAsHolder(Enchantments.REGISTRY.getValue(key.location()));
    }

    /**
     * Setting the ENCHANTABLE component fixes the enchantability that the reachable power range
     * depends on, as in the level 30 / enchantability 10 example below.
     */
    private static ItemStack sword(int enchantability) {
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        sword.set(DataComponents.ENCHANTABLE, new Enchantable(enchantability));
        return sword;
    }

    /**
     * Enchants a copy so the stack passed in stays as it was and can serve as the input side of
     * the same test.
     */
    private static ItemStack enchanted(ItemStack input, ResourceKey<Enchantment> key, int level) {
        ItemStack target = input.copy();
        target.enchant(holder(key), level);
        return target;
    }

    /**
     * The supported check comes first and uses reason as its failure message, so only decidable
     * cases reach the possible verdict.
     */
    private boolean possible(ItemStack input, int selectedLevel, ItemStack target) {
        NativeEnchantmentTargets.Match match = NativeEnchantmentTargets.test(level, input, selectedLevel, target);
        assertTrue(match.supported(), match.reason());
        return match.possible();
    }

    @Test
    void targetsTheirInputsAndTheirCarriers() {
        ItemStack named = sword(10);
        named.set(DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal("Edge"));
        ItemStack target = enchanted(named, Enchantments.SHARPNESS, 3);
        assertTrue(NativeEnchantmentTargets.isTarget(target));
        assertTrue(NativeEnchantmentTargets.isTarget(new ItemStack(Items.ENCHANTED_BOOK)));
        assertFalse(NativeEnchantmentTargets.isTarget(named));

        assertTrue(ItemStack.isSameItemSameComponents(named, NativeEnchantmentTargets.inputForTarget(target)));
        assertFalse(NativeEnchantmentTargets.inputMayProduce(sword(10), target));
        ItemStack book = enchanted(new ItemStack(Items.ENCHANTED_BOOK), Enchantments.SMITE, 2);
        assertTrue(NativeEnchantmentTargets.inputMayProduce(new ItemStack(Items.BOOK, 5), book));

        ItemStack carrier = NativeEnchantmentTargets.carrierForTarget(target);
        assertTrue(carrier.is(Items.ENCHANTED_BOOK));
        assertEquals(3, EnchantmentHelper.getEnchantmentsForCrafting(carrier).getLevel(holder(Enchantments.SHARPNESS)));
    }

    @Test
    void eachWantedEnchantmentMustBeDrawnAtItsOwnLevelAtAReachablePower() {
        // Level 30 with enchantability 10 reaches powers 26 to 40: sharpness III or IV, unbreaking III.
        assertTrue(possible(sword(10), 30, enchanted(sword(10), Enchantments.SHARPNESS, 3)));
        assertFalse(possible(sword(10), 30, enchanted(sword(10), Enchantments.SHARPNESS, 1)));
        // Sharpness III and unbreaking III each fit the range at their own level, so two wanted
        // enchantments can be met together.
        assertTrue(possible(sword(10), 30, enchanted(enchanted(sword(10), Enchantments.SHARPNESS, 3), Enchantments.UNBREAKING, 3)));
        // Sharpness and smite exclude each other.
        assertFalse(possible(sword(10), 30, enchanted(enchanted(sword(10), Enchantments.SHARPNESS, 3), Enchantments.SMITE, 3)));
        // Mending is treasure, which a false treasure flag leaves out.
        ItemStack mended = enchanted(sword(10), Enchantments.MENDING, 1);
        // The boolean overload decides whether treasure enchantments are candidates; only with
        // true can mending come out.
        assertTrue(NativeEnchantmentTargets.test(level, sword(10), 30, mended, true).possible());
        assertFalse(NativeEnchantmentTargets.test(level, sword(10), 30, mended, false).possible());
    }

    @Test
    void impossibleAndUndecidableInputsAreToldApart() {
        // The target differs from the input by a custom name as well as by enchantments, and that
        // is judged impossible rather than unsupported.
        ItemStack renamed = enchanted(sword(10), Enchantments.SHARPNESS, 3);
        renamed.set(DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal("Edge"));
        assertFalse(possible(sword(10), 30, renamed));
        // At selected level 0 no draw yields sharpness III.
        assertFalse(possible(sword(10), 0, enchanted(sword(10), Enchantments.SHARPNESS, 3)));
        // A sword without the ENCHANTABLE component cannot be enchanted into the target, yet the
        // next line is possible because its input already equals its target and nothing needs
        // drawing.
        assertFalse(possible(new ItemStack(Items.DIAMOND_SWORD), 30, enchanted(new ItemStack(Items.DIAMOND_SWORD), Enchantments.SHARPNESS, 3)));
        assertTrue(possible(new ItemStack(Items.DIAMOND_SWORD), 30, new ItemStack(Items.DIAMOND_SWORD)));

        ItemStack alreadyEnchanted = enchanted(sword(10), Enchantments.UNBREAKING, 1);
        // An input that already has enchantments gets no verdict at all: supported is false rather
        // than possible being false.
        assertFalse(NativeEnchantmentTargets.test(level, alreadyEnchanted, 30, enchanted(alreadyEnchanted, Enchantments.SHARPNESS, 3)).supported());
    }

    @Test
    void aStrongDrawCannotStopWhileACompatibleCandidateRemains() {
        // Level 60 with enchantability 1 reaches only powers 52 to 70, all at or above 49.
        ItemStack target = enchanted(sword(1), Enchantments.SHARPNESS, 5);
        // Every reachable power is at or above 49, so the draw cannot stop after sharpness V while
        // another compatible candidate remains, and a target with sharpness V alone is impossible.
        assertFalse(possible(sword(1), 60, target));
        // Narrowing the candidates to sharpness alone leaves nothing else to draw, so the same
        // target becomes possible.
        Optional<HolderSet<Enchantment>> onlySharpness = Optional.of(HolderSet.direct(holder(Enchantments.SHARPNESS)));
        assertTrue(NativeEnchantmentTargets.test(level, sword(1), 60, target, onlySharpness).possible());

        // Typed as Object so that a holder set of items reaches the call; test rejects it at run
        // time with IllegalArgumentException.
        Object foreign = Optional.of(HolderSet.direct(BuiltInRegistries.ITEM.wrapAsHolder(Items.STICK)));
        assertThrows(IllegalArgumentException.class, () -> NativeEnchantmentTargets.test(level, sword(1), 60, target, foreign));
    }
}
