package com.talsatia.astralrepository.platform;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /**
     * Record equality uses id alone, so types with equal ids compare equal.
     */
    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
