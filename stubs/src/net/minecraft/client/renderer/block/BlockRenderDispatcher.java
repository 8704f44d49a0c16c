/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

/** Finds a block state's baked model; the stand-in bakes none, so a state has an empty model until the host sets one. */
public class BlockRenderDispatcher {
    private static final BakedModel EMPTY = (state, side, random) -> List.of();

    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();
    private final Map<BlockState, BakedModel> models = new HashMap<>();

    public BakedModel getBlockModel(BlockState state) { return models.getOrDefault(state, EMPTY); }
    public ModelBlockRenderer getModelRenderer() { return modelRenderer; }

    /** The host's part: the model baked for a state. */
    public void setBlockModel(BlockState state, BakedModel model) { models.put(state, model); }
}
