/* Stand-in for Powah (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package owmii.powah.block.energizing;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import team.reborn.energy.api.base.SimpleEnergyStorage;

/**
 * An energizing rod: it holds energy (fed in through Fabric's energy API, as a cable does) and
 * passes up to its rate each tick to the first orb it faces within four blocks.
 */
public class EnergizingRodTile extends BlockEntity {
    public static final long RATE = 500;
    public final SimpleEnergyStorage energy = new SimpleEnergyStorage(100000, 100000, RATE);

    public EnergizingRodTile(BlockPos pos, BlockState state) { super(null, pos, state); }

    public void tick() {
        for (Direction side : Direction.values()) {
            for (int distance = 1; distance <= 4; distance++) {
                BlockPos at = worldPosition.offset(side.getStepX() * distance, side.getStepY() * distance, side.getStepZ() * distance);
                if (!(level.getBlockEntity(at) instanceof EnergizingOrbTile orb)) continue;
                long taken = orb.fillEnergy(Math.min(RATE, energy.getAmount()));
                try (Transaction transaction = Transaction.openOuter()) {
                    energy.extract(taken, transaction);
                    transaction.commit();
                }
                return;
            }
        }
    }
}
