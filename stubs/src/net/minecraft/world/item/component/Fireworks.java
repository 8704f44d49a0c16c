/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.component;

import java.util.List;

/** A firework rocket's flight and bursts. */
public record Fireworks(int flightDuration, List<FireworkExplosion> explosions) {
}
