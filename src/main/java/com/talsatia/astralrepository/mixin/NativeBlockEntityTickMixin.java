package com.talsatia.astralrepository.mixin;

import com.talsatia.astralrepository.crafting.NativeWorldOutputs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "net.minecraft.world.level.chunk.LevelChunk$BoundTickingBlockEntity")
abstract class NativeBlockEntityTickMixin {
    /**
     * Each block entity ticks with the claim of the crafting step whose processor it belongs to as
     * the owner of the items it drops or takes (see NativeWorldOutputs).
     */
    @Redirect(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/entity/BlockEntityTicker;tick("
            + "Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;"
            + "Lnet/minecraft/world/level/block/entity/BlockEntity;)V"))
    private <T extends BlockEntity> void astral$claimedTick(BlockEntityTicker<T> ticker, Level level, BlockPos pos, BlockState state, T entity) {
        NativeWorldOutputs.tick(level, pos, () -> ticker.tick(level, pos, state, entity));
    }
}
