/* Stand-in for Mekanism (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package mekanism.common.tile.machine;

import java.util.List;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.energy.BasicEnergyContainer;
import mekanism.api.energy.IEnergyContainer;
import mekanism.api.recipes.SawmillRecipe;
import mekanism.common.inventory.slot.BasicInventorySlot;
import mekanism.common.recipe.IMekanismRecipeTypeProvider;
import mekanism.common.recipe.MekanismRecipeType;
import mekanism.common.recipe.lookup.IRecipeLookupHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A precision sawmill: while its input holds a sawing recipe's input and it has the energy, it
 * works for its ticks required, then puts the output and, as often as the chance adds up to a
 * whole one, the by-product into its output slots. It uses energy every tick it works.
 */
public class TileEntityPrecisionSawmill extends BlockEntity implements IRecipeLookupHandler {
    public static final long ENERGY_PER_TICK = 50;
    private final BasicInventorySlot input;
    private final BasicInventorySlot output = new BasicInventorySlot(stack -> false);
    private final BasicInventorySlot secondaryOutput = new BasicInventorySlot(stack -> false);
    private final IEnergyContainer energy = new BasicEnergyContainer(20000);
    private int progress;
    /** The by-product's chance, added up over the operations. */
    private double secondaryProgress;

    public TileEntityPrecisionSawmill(BlockPos pos, BlockState state) {
        super(null, pos, state);
        input = new BasicInventorySlot(stack -> recipes().stream().anyMatch(recipe -> recipe.getInput().testType(stack)));
    }

    @Override public IMekanismRecipeTypeProvider getRecipeType() { return MekanismRecipeType.SAWING; }

    public List<BasicInventorySlot> getInventorySlots(Direction side) { return List.of(input, output, secondaryOutput); }

    public List<IEnergyContainer> getEnergyContainers(Direction side) { return List.of(energy); }

    public int getTicksRequired() { return 100; }

    @SuppressWarnings("unchecked")
    private List<SawmillRecipe> recipes() { return (List<SawmillRecipe>) MekanismRecipeType.SAWING.getRecipes(level); }

    /** One server tick of work. */
    public void tick() {
        SawmillRecipe recipe = recipes().stream().filter(candidate -> candidate.getInput().test(input.getStack())).findFirst().orElse(null);
        if (recipe == null) {
            progress = 0;
            return;
        }
        ItemStack made = recipe.getOutputDefinition().getFirst();
        List<ItemStack> secondary = recipe.getSecondaryOutputDefinition();
        if (!fits(output, made) || !secondary.isEmpty() && !fits(secondaryOutput, secondary.getFirst())
                || energy.extract(ENERGY_PER_TICK, Action.SIMULATE, AutomationType.INTERNAL) < ENERGY_PER_TICK) return;
        energy.extract(ENERGY_PER_TICK, Action.EXECUTE, AutomationType.INTERNAL);
        if (++progress < getTicksRequired()) return;
        progress = 0;
        input.extractItem(recipe.getInput().amount(), Action.EXECUTE, AutomationType.INTERNAL);
        output.grow(made);
        secondaryProgress += recipe.getSecondaryChance();
        if (!secondary.isEmpty() && secondaryProgress >= 1) {
            secondaryProgress -= 1;
            secondaryOutput.grow(secondary.getFirst());
        }
        setChanged();
    }

    private static boolean fits(BasicInventorySlot slot, ItemStack made) {
        ItemStack stack = slot.getStack();
        return stack.isEmpty() || ItemStack.isSameItemSameComponents(stack, made) && stack.getCount() + made.getCount() <= stack.getMaxStackSize();
    }
}
