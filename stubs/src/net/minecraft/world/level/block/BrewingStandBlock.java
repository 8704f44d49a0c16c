/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's brewing stand, this stub gives no shape, opens no menu when used and drops no
 * contents when broken.
 */
public class BrewingStandBlock extends Block implements EntityBlock {
    public BrewingStandBlock(Properties properties) { super(properties.noOcclusion()); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new BrewingStandBlockEntity(pos, state); }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() || type != BlockEntityType.BREWING_STAND ? null
                : (tickLevel, pos, tickState, entity) -> BrewingStandBlockEntity.serverTick(tickLevel, pos, tickState, (BrewingStandBlockEntity) entity);
    }
}
