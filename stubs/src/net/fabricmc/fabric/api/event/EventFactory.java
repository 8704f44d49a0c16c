/* Stand-in for the host (Fabric), not the real class: only the members the mod calls, doing the plainest real work. */
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

public final class EventFactory {
    /** An event whose invoker is built from the array of its listeners by the given factory. */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>(type, invokerFactory);
    }

    private EventFactory() {}
}
