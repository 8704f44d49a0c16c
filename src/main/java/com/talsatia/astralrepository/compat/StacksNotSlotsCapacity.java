package com.talsatia.astralrepository.compat;

import net.minecraft.world.item.ItemStack;

/**
 * Capacity counted in stacks rather than slots: a full stack of anything costs one stack's worth
 * (64 units), so one item costs 64 divided by its stack size.
 */
public final class StacksNotSlotsCapacity {
    private static final long STACK_UNITS = 64L;

    private StacksNotSlotsCapacity() {}

    /** The cost of one item of this stack: 1 for an item that stacks to 64, 4 for 16, 64 for 1. */
    public static Fraction unitCost(ItemStack stack) {
        return Fraction.of(STACK_UNITS, Math.max(1, stack.getMaxStackSize()));
    }

    /** A non-negative fraction in lowest terms. */
    public record Fraction(long numerator, long denominator) {
        public static Fraction of(long numerator, long denominator) {
            long divisor = gcd(numerator, denominator);
            return new Fraction(numerator / divisor, denominator / divisor);
        }

        /** This fraction of the given amount, rounded up to a whole number. */
        public long ceil(long amount) {
            return Math.ceilDiv(Math.multiplyExact(numerator, amount), denominator);
        }

        private static long gcd(long a, long b) {
            return b == 0 ? a : gcd(b, a % b);
        }

        @Override public String toString() { return numerator + "/" + denominator; }
    }
}
