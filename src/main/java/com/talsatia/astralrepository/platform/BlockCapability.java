package com.talsatia.astralrepository.platform;

import net.minecraftforge.common.capabilities.Capability;

/**
 * Forge-compatible stand-in for NeoForge's BlockCapability.
 * Wraps a Forge Capability; {@code C} is the type of the lookup context.
 */
public record BlockCapability<T, C>(Capability<T> capability) {
}
