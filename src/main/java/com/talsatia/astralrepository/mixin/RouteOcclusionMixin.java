/*
 * Watches block changes in a LevelChunk on the server thread and tells NetworkManager when a
 * block's identity changes or when the change might alter occlusion, filtering out edits that
 * cannot affect either.
 */
package com.talsatia.astralrepository.mixin;

import com.talsatia.astralrepository.network.NetworkManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class RouteOcclusionMixin {
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void astral$visibility(BlockPos pos, BlockState state, boolean moving, CallbackInfoReturnable<BlockState> ci) {
        // setBlockState returns the previous state, or null when no replacement happened; an
        // identical instance also means nothing changed, so both cases exit early.
        BlockState old = ci.getReturnValue();
        if (old == null || old == state) return;
        // Only server levels whose server passes isSameThread are tracked.
        if (!(((LevelChunk) (Object) this).getLevel() instanceof ServerLevel level)
                || !level.getServer().isSameThread()) return;
        if (old.getBlock() != state.getBlock()) NetworkManager.blockIdentityChanged(level, pos);
        // If neither state can occlude, visibility is unaffected, though the identity check above
        // has already run.
        if (!old.canOcclude() && !state.canOcclude()) return;
        // The same non-hasDynamicShape block with equal getOcclusionShape shapes before and after cannot
        // change visibility.
        if (old.getBlock() == state.getBlock() && !state.getBlock().hasDynamicShape()
                && old.canOcclude() && state.canOcclude()
                && old.getOcclusionShape(level, pos) == state.getOcclusionShape(level, pos)) return;
        // Reached whenever occlusion may have changed, for example when a glass block is replaced
        // by stone.
        NetworkManager.visibilityChanged(level, pos);
    }
}
