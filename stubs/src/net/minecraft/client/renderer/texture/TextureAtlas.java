/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Sprites stitched into one texture; the stand-in stitches each sprite when it is first looked up. */
public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");

    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(Identifier location) { this.location = location; }

    public TextureAtlasSprite getSprite(Identifier name) {
        return sprites.computeIfAbsent(name, key -> new TextureAtlasSprite(location, new SpriteContents(key)));
    }
}
