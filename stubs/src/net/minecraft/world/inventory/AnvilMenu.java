/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.inventory;

public final class AnvilMenu {
    /** Each anvil use makes the next dearer: twice the cost plus one, capped at the int range. */
    public static int calculateIncreasedRepairCost(int cost) { return (int) Math.min(cost * 2L + 1L, Integer.MAX_VALUE); }

    private AnvilMenu() {}
}
