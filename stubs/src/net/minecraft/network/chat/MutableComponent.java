/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.network.chat;

/** Text that more can be appended to; equal to another with the same text. */
public final class MutableComponent implements Component {
    private String text;

    MutableComponent(String text) { this.text = text; }

    public MutableComponent append(String more) {
        text += more;
        return this;
    }

    @Override public String getString() { return text; }
    @Override public boolean equals(Object other) { return other instanceof MutableComponent component && component.text.equals(text); }
    @Override public int hashCode() { return text.hashCode(); }
    @Override public String toString() { return text; }
}
