/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;

public final class RenderSystem {
    private static final Matrix4f MODEL_VIEW = new Matrix4f();

    /** The live model-view matrix the game renders with. */
    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }

    private RenderSystem() {}
}
