/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.network.chat;

/** Text shown to a player. */
@FunctionalInterface
public interface Component {
    String getString();

    static Component literal(String text) { return () -> text; }
}
