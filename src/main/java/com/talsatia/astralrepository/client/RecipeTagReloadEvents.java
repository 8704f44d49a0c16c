/*
 * Tells recipe transfers that recipes were reloaded whenever the client receives a tag update
 * packet, with the listener registered on the client side only.
 */
package com.talsatia.astralrepository.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

@EventBusSubscriber(modid = "astral_repository", value = Dist.CLIENT)
public final class RecipeTagReloadEvents {
    private RecipeTagReloadEvents() {
    }

    /**
     * Handling only the client-packet variant of the tags event means other tag-update cases do
     * not reach this method.
     */
    @SubscribeEvent
    public static void tagsUpdated(TagsUpdatedEvent.ClientPacketReceived event) {
        RecipeTransfers.recipesReloaded();
    }
}
