/* Stand-in for Mekanism (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package mekanism.common.tile.base;

import java.util.List;

import mekanism.api.chemical.BasicChemicalTank;
import mekanism.api.chemical.IChemicalTank;
import mekanism.api.energy.BasicEnergyContainer;
import mekanism.api.energy.IEnergyContainer;
import mekanism.api.energy.IMekanismStrictEnergyHandler;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.fluid.IMekanismFluidHandler;
import mekanism.common.capabilities.fluid.BasicFluidTank;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A Mekanism machine with one chemical tank, one energy container and one fluid tank, open on every side. */
public class TileEntityMekanism extends BlockEntity implements IMekanismStrictEnergyHandler, IMekanismFluidHandler {
    private final List<IChemicalTank> chemicalTanks = List.of(new BasicChemicalTank(1000));
    private final List<IEnergyContainer> energyContainers = List.of(new BasicEnergyContainer(25000));
    private final List<IExtendedFluidTank> fluidTanks = List.of(new BasicFluidTank(4000));

    public TileEntityMekanism(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public List<IChemicalTank> getChemicalTanks(Direction side) { return chemicalTanks; }
    public List<IEnergyContainer> getEnergyContainers(Direction side) { return energyContainers; }
    public List<IExtendedFluidTank> getFluidTanks(Direction side) { return fluidTanks; }
}
