/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.renderer.block.model;

import java.util.Map;

import net.minecraft.world.item.ItemDisplayContext;

/** A model's transform for each display context; a context without one is drawn untransformed. */
public record ItemTransforms(Map<ItemDisplayContext, ItemTransform> transforms) {
    public static final ItemTransforms NO_TRANSFORMS = new ItemTransforms(Map.of());

    public ItemTransform getTransform(ItemDisplayContext context) {
        return transforms.getOrDefault(context, ItemTransform.NO_TRANSFORM);
    }
}
