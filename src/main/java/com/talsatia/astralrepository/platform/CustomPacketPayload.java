/*
 * Declares payloads that report a Type, a record holding a single Identifier.
 */
package com.talsatia.astralrepository.platform;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
