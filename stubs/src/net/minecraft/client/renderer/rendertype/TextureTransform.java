/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.renderer.rendertype;

import java.util.function.Supplier;

import org.joml.Matrix4f;

/** The texture matrix a render type draws with, asked for each time it draws. */
public final class TextureTransform {
    public static final TextureTransform DEFAULT_TEXTURING = new TextureTransform("default_texturing", Matrix4f::new);
    public static final TextureTransform ENTITY_GLINT_TEXTURING = new TextureTransform("entity_glint_texturing", () -> new Matrix4f().scale(0.16f));

    private final String name;
    private final Supplier<Matrix4f> matrix;

    public TextureTransform(String name, Supplier<Matrix4f> matrix) {
        this.name = name;
        this.matrix = matrix;
    }

    public Matrix4f getMatrix() { return matrix.get(); }

    @Override public String toString() { return name; }
}
