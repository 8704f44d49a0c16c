/* Stand-in for the host (Forge), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraftforge.fml.event;

/** Marks an event that is posted on a mod's own bus. */
public interface IModBusEvent {
}
