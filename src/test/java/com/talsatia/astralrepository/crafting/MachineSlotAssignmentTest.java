package com.talsatia.astralrepository.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.List;
import java.util.function.BiPredicate;

import org.junit.jupiter.api.Test;

class MachineSlotAssignmentTest {
    // Slot 0 takes anything; slot 1 takes only "ore".
    private static final BiPredicate<Integer, String> ACCEPTS = (slot, ingredient) -> slot == 0 || ingredient.equals("ore");

    @Test
    void backtracksSoEachIngredientGetsADistinctSlot() {
        // The greedy pick of slot 0 for "ore" would leave "coal" nowhere.
        assertEquals(List.of(1, 0), MachineSlotAssignment.assign(List.of(0, 1), List.of("ore", "coal"), ACCEPTS));
        assertEquals(List.of(0, 1), MachineSlotAssignment.assign(List.of(0, 0, 1), List.of("coal", "ore"), ACCEPTS));
    }

    @Test
    void givesNullWhenNoAssignmentFitsOrTheSizesRuleItOut() {
        assertNull(MachineSlotAssignment.assign(List.of(0, 1), List.of("coal", "coal"), ACCEPTS));
        assertNull(MachineSlotAssignment.assign(List.of(0, 1), List.of(), ACCEPTS));
        assertNull(MachineSlotAssignment.assign(List.of(0), List.of("ore", "ore"), ACCEPTS));
        // Duplicates count toward the size limit but give no second slot.
        assertNull(MachineSlotAssignment.assign(List.of(0, 0), List.of("ore", "ore"), ACCEPTS));
        assertNull(MachineSlotAssignment.assign(Collections.nCopies(70, 0), Collections.nCopies(65, "ore"), ACCEPTS));
    }
}
