/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.resources.Identifier;

/** A sprite stitched into an atlas. */
public class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final SpriteContents contents;

    public TextureAtlasSprite(Identifier atlasLocation, SpriteContents contents) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
    }

    public SpriteContents contents() { return contents; }

    /** The consumer that maps a model's texture coordinates into this sprite; the stand-in keeps no coordinates. */
    public VertexConsumer wrap(VertexConsumer consumer) { return consumer; }

    @Override public String toString() { return contents.name().toString(); }
}
