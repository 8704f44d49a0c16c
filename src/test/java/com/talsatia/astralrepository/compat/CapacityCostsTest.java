/*
 * Checks the cost of storing an item with a given stack limit, both as an exact fraction and
 * rounded to whole units.
 */
package com.talsatia.astralrepository.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import example.Host;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class CapacityCostsTest {
    private static ItemStack stackingTo(int size) {
        Host.startMod();
        ItemStack stack = new ItemStack(Items.STICK);
        stack.set(DataComponents.MAX_STACK_SIZE, size);
        return stack;
    }

    @Test
    void aFractionalCostRoundsUpToAWholeUnit() {
        // 32/5 is 6.4, which the unit cost rounds up to 7.
        assertEquals(new StacksNotSlotsCapacity.Fraction(32, 5), CapacityCosts.exactCost(stackingTo(10)));
        assertEquals(7, CapacityCosts.unitCost(stackingTo(10)));
    }
}
