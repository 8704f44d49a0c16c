/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final UUID uuid;
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private boolean removed;

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID getUUID() { return uuid; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public double distanceToSqr(Vec3 other) { Vec3 d = position.subtract(other); return d.x * d.x + d.y * d.y + d.z * d.z; }
    public boolean isAlive() { return !removed; }
    public void discard() { removed = true; }
    /** One tick of it in its level. */
    public void tick() {}

    private boolean noGravity;
    private Vec3 deltaMovement = Vec3.ZERO;

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public void setDeltaMovement(Vec3 movement) { deltaMovement = movement; }
}
