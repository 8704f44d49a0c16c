package com.talsatia.astralrepository;

/** The mod's settings: plain values, with the defaults they have while no config file exists. */
public final class AstralConfig {
    /** Whether a node's operation is polled in the tick its ingredients arrive (else the next tick). */
    public static final Value instantAutomaticLogistics = new Value(false);

    private AstralConfig() {
    }

    /** One boolean setting. */
    public record Value(boolean value) {
        public boolean get() {
            return value;
        }
    }
}
