/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** The viewpoint the game renders from. */
public class Camera {
    private final Vec3 position;

    public Camera(Vec3 position) { this.position = position; }

    public Vec3 getPosition() { return position; }
}
