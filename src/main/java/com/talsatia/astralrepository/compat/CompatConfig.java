package com.talsatia.astralrepository.compat;

import com.talsatia.astralrepository.AstralConfig;

/** Settings of the compatibility with other mods. */
public final class CompatConfig {
    /** Whether Create's blocks may be crafting machines. */
    public static final AstralConfig.Value create = new AstralConfig.Value(true);

    private CompatConfig() {
    }
}
