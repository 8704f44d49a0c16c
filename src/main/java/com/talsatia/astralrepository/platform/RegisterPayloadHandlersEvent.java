package com.talsatia.astralrepository.platform;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/**
 * Forge-compatible stand-in for NeoForge's RegisterPayloadHandlersEvent.
 * Hands back a new PayloadRegistrar; the version argument is ignored.
 */
public final class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    /**
     * The version string is not used; every call returns a separate new registrar.
     */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar();
    }
}
