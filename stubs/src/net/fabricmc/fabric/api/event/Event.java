/* Stand-in for the host (Fabric), not the real class: only the members the mod calls, doing the plainest real work. */
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Listeners in registration order; the invoker hands each call to them as the event's combiner says. */
public class Event<T> {
    private final Class<? super T> type;
    private final Function<T[], T> combiner;
    private final List<T> listeners = new ArrayList<>();
    private volatile T invoker;

    Event(Class<? super T> type, Function<T[], T> combiner) {
        this.type = type;
        this.combiner = combiner;
        this.invoker = combine();
    }

    public final T invoker() { return invoker; }

    public synchronized void register(T listener) {
        listeners.add(listener);
        invoker = combine();
    }

    @SuppressWarnings("unchecked")
    private T combine() {
        return combiner.apply(listeners.toArray((T[]) Array.newInstance(type, 0)));
    }
}
