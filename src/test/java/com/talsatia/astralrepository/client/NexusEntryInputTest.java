/*
 * Fixes the decision table of NexusEntryInput.action, which maps a click on an entry to an Action
 * from the button, two flags, a craftable flag and the stored amount, as these cases exercise
 * them.
 */
package com.talsatia.astralrepository.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talsatia.astralrepository.client.NexusEntryInput.Action;

import org.junit.jupiter.api.Test;

class NexusEntryInputTest {
	@Test
	void middleButtonOnlySelectsACraftAndUnknownButtonsDoNothing() {
		// Button 2 gives SELECT_CRAFT only when the craftable flag is set, even while the other
		// flags are set; otherwise it gives NONE.
		assertEquals(Action.SELECT_CRAFT, NexusEntryInput.action(2, true, true, true, 5));
		assertEquals(Action.NONE, NexusEntryInput.action(2, false, false, false, 5));
		// Buttons 3 and -1 do nothing, even on a craftable entry.
		assertEquals(Action.NONE, NexusEntryInput.action(3, false, false, true, 5));
		assertEquals(Action.NONE, NexusEntryInput.action(-1, false, false, true, 5));
	}

	@Test
	void carriedStackDepositsBeforeShiftOrStockCount() {
		// A carried stack wins: both buttons deposit, whatever the shift flag and even with 0
		// stored.
		assertEquals(Action.DEPOSIT, NexusEntryInput.action(1, true, true, true, 0));
		assertEquals(Action.DEPOSIT, NexusEntryInput.action(0, false, true, false, 0));
	}

	@Test
	void storedEntriesArePickedOrWithdrawnAndCraftableOnesCraftedOtherwise() {
		// With 10 stored: shift with button 1 crafts a stack, shift with button 0 quick-withdraws,
		// and button 1 alone picks up.
		assertEquals(Action.CRAFT_STACK, NexusEntryInput.action(1, true, false, true, 10));
		assertEquals(Action.QUICK_WITHDRAW, NexusEntryInput.action(0, true, false, true, 10));
		assertEquals(Action.PICKUP, NexusEntryInput.action(1, false, false, true, 10));
		// With nothing stored, a left click selects a craft if the entry is craftable and
		// otherwise does nothing.
		assertEquals(Action.SELECT_CRAFT, NexusEntryInput.action(0, false, false, true, 0));
		assertEquals(Action.NONE, NexusEntryInput.action(0, true, false, false, 0));
	}
}
