/* Stand-in for the host (Forge), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraftforge.eventbus.api;

/** The base of Forge's events; the stand-in's events carry only their own members. */
public abstract class Event {
}
