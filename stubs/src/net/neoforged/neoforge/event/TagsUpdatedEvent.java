/* Stand-in for the host (NeoForge), not the real class: only the members the mod calls, doing the plainest real work. */
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

/** Posted after tags are (re)loaded; ClientPacketReceived is the client's copy arriving from the server. */
public abstract class TagsUpdatedEvent extends Event {
    public static final class ClientPacketReceived extends TagsUpdatedEvent {
    }
}
