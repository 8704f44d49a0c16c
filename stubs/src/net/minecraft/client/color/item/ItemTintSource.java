/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.color.item;

/** A source of an item model's tint; the mod only registers the codecs of such sources. */
public interface ItemTintSource {
}
