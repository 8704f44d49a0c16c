/*
 * Maps a click on a Nexus entry to one action from the button, shift, carried stack, craftability
 * and stored count, with the first matching rule winning.
 */
package com.talsatia.astralrepository.client;

public final class NexusEntryInput {
	public enum Action {
		NONE,
		SELECT_CRAFT,
		CRAFT_STACK,
		PICKUP,
		QUICK_WITHDRAW,
		DEPOSIT
	}

	private NexusEntryInput() {
	}

	public static Action action(int button, boolean shift, boolean carrying, boolean craftable, long storedCount) {
		if (button < 0 || button > 2) {
			return Action.NONE;
		}
		if (button == 2) {
			return craftable ? Action.SELECT_CRAFT : Action.NONE;
		}
		if (carrying) {
			return Action.DEPOSIT;
		}
		// Shift-right-click crafts only when nothing is carried; with nothing stored, other clicks
		// fall back to selecting the craft.
		if (button == 1 && shift && craftable) {
			return Action.CRAFT_STACK;
		}
		if (storedCount > 0) {
			return shift ? Action.QUICK_WITHDRAW : Action.PICKUP;
		}
		return craftable ? Action.SELECT_CRAFT : Action.NONE;
	}
}
