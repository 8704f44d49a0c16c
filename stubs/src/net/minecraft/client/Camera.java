/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** The viewpoint the game renders from; the host moves it. */
public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 getPosition() { return position; }

    public void setPosition(Vec3 position) { this.position = position; }
}
