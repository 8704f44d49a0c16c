/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.network.chat;

/** Text shown to a player. */
public interface Component {
    String getString();

    static MutableComponent literal(String text) { return new MutableComponent(text); }

    /** A text in the player's language; the stand-in has no translations, so it is the untranslated key. */
    static MutableComponent translatable(String key) { return new MutableComponent(key); }

    /** A copy that can be appended to. */
    default MutableComponent copy() { return new MutableComponent(getString()); }
}
