/* Stand-in for the host (Fabric), not the real class: only the members the mod calls, doing the plainest real work. */
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/** Points in each frame's world rendering where mods draw; the stand-in's GameRenderer calls the invoker. */
public final class WorldRenderEvents {
    /** After the world's translucent geometry, where translucent things of mods are drawn. */
    public static final Event<AfterTranslucent> AFTER_TRANSLUCENT = EventFactory.createArrayBacked(AfterTranslucent.class, listeners -> context -> {
        for (AfterTranslucent listener : listeners) listener.afterTranslucent(context);
    });

    @FunctionalInterface
    public interface AfterTranslucent {
        void afterTranslucent(WorldRenderContext context);
    }

    private WorldRenderEvents() {}
}
