package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.compat.CompatConfig;
import com.talsatia.astralrepository.platform.capabilities.Capabilities;
import com.talsatia.astralrepository.platform.items.IItemHandler;
import com.talsatia.astralrepository.port.RecipeCompat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Native machine backend for Create's mechanical crafters: a connected flat grid of crafters is
 * one machine. Each cell of a crafting recipe's pattern goes into the crafter at that place in the
 * grid (rows from the top, columns along the grid), one item each, and the grid ejects the result
 * into the world, where it is collected through NativeWorldOutputs.
 */
public final class CreateCrafterBackend implements NativeMachineBackend {
    private static final String CRAFTER = "com.simibubi.create.content.kinetics.crafter.MechanicalCrafterBlockEntity";
    /** Grids past this many crafters are not read (a 9 by 9 pattern at most). */
    private static final int MAX_CRAFTERS = 81;

    /** The recipe, its pattern width, and its cells row by row (empty where the pattern has none). */
    private record Binding(Object recipe, int width, List<Optional<Ingredient>> cells) {
    }

    @Override public String id() {
        return "create_crafter";
    }

    @Override public Machine machine(CraftingService.NetworkAccess access, GlobalPos position) {
        return at(access.level().getServer().getLevel(position.dimension()), position.pos());
    }

    /** Every crafter of one grid gives the same identity: the grid's positions in its dimension. */
    @Override public Object identityAt(ServerLevel level, BlockPos position) {
        Host host = at(level, position);
        return host == null ? null : host.identity();
    }

    private static Host at(ServerLevel level, BlockPos position) {
        if (!CompatConfig.create.get() || level == null || !level.hasChunkAt(position)
                || !NativeBackendReflection.contract(level.getBlockEntity(position), CRAFTER)) return null;
        // The grid: crafters joined through their faces, found breadth first.
        Set<BlockPos> grid = new LinkedHashSet<>(List.of(position));
        Deque<BlockPos> open = new ArrayDeque<>(grid);
        while (!open.isEmpty()) {
            BlockPos next = open.removeFirst();
            for (Direction side : Direction.values()) {
                BlockPos neighbour = next.relative(side);
                if (!grid.contains(neighbour) && level.hasChunkAt(neighbour)
                        && NativeBackendReflection.contract(level.getBlockEntity(neighbour), CRAFTER)) {
                    if (grid.size() == MAX_CRAFTERS) return null;
                    grid.add(neighbour);
                    open.add(neighbour);
                }
            }
        }
        List<BlockPos> sorted = grid.stream().sorted(Comparator.comparingInt(BlockPos::getY).reversed()
                .thenComparingInt(BlockPos::getX).thenComparingInt(BlockPos::getZ)).toList();
        // Only a flat grid is a machine: one of the three axes must not vary.
        boolean flat = sorted.stream().map(BlockPos::getX).distinct().count() == 1 || sorted.stream().map(BlockPos::getY).distinct().count() == 1
                || sorted.stream().map(BlockPos::getZ).distinct().count() == 1;
        return flat ? new Host(level, sorted) : null;
    }

    @Override public List<Recipe> recipes(CraftingService.NetworkAccess access, List<Machine> loadedMachines) {
        List<Host> hosts = loadedMachines.stream().filter(Host.class::isInstance).map(Host.class::cast).toList();
        List<Recipe> out = new ArrayList<>();
        if (hosts.isEmpty()) return out;
        NativeBackendReflection.ItemStock stock = NativeBackendReflection.itemStock(access.resourceSnapshot());
        for (NativeRecipeSource.Entry entry : NativeRecipeSource.entries(access.level())) {
            net.minecraft.world.item.crafting.Recipe<?> recipe = entry.value();
            var type = BuiltInRegistries.RECIPE_TYPE.getKey(entry.type());
            if (recipe.isSpecial() || entry.type() != RecipeType.CRAFTING && (type == null || !type.toString().equals("create:mechanical_crafting"))) continue;
            int[] shape = NativeRecipeSource.shape(recipe);
            // A shapeless recipe is laid out as one row.
            List<Optional<Ingredient>> cells = RecipeCompat.ingredients(recipe);
            Binding binding = new Binding(recipe, shape[0] > 0 ? shape[0] : cells.size(), cells);
            if (hosts.stream().noneMatch(host -> host.fits(binding))) continue;
            try {
                List<CraftRecipe.Ingredient<ResourceKey>> inputs = new ArrayList<>();
                for (Optional<Ingredient> cell : cells) if (cell.isPresent()) inputs.add(NativeBackendReflection.ingredient(cell.get(), 1L, stock));
                ItemStack result = NativeRecipeSource.output(recipe, access.level().registryAccess());
                if (inputs.isEmpty() || result.isEmpty()) continue;
                Map<ResourceKey, Long> guaranteed = Map.of(new ItemKey(result), (long) result.getCount());
                // The recipe's own processing duration, else its cooking time (1 for crafting).
                int duration = (int) Math.max(1L, NativeBackendReflection.number(NativeBackendReflection.optional(recipe, "getProcessingDuration"),
                        NativeRecipeSource.cookingTime(recipe)));
                out.add(new Recipe("create_crafter/native/" + entry.id(), "create_crafter/" + type, inputs, guaranteed, guaranteed,
                        duration, Math.max(7200, duration * 32), binding, false));
            } catch (RuntimeException unsupported) {
                CraftingService.LOGGER.debug("Mechanical crafting recipe {} unavailable: {}", entry.id(), unsupported.getMessage());
            }
        }
        return List.copyOf(out);
    }

    private static final class Host implements Machine {
        final ServerLevel level;
        /** The crafters, top row first, then along the grid. */
        final List<BlockPos> grid;
        final List<BlockEntity> crafters;

        Host(ServerLevel level, List<BlockPos> grid) {
            this.level = level;
            this.grid = grid;
            this.crafters = grid.stream().map(level::getBlockEntity).toList();
        }

        @Override public Object identity() {
            return claimedPositions();
        }

        @Override public Object instance() {
            return crafters.getFirst();
        }

        @Override public boolean valid() {
            return crafters.stream().allMatch(crafter -> !crafter.isRemoved() && level.getBlockEntity(crafter.getBlockPos()) == crafter);
        }

        @Override public boolean accepts(Recipe recipe) {
            return recipe.nativeRecipe() instanceof Binding binding && fits(binding);
        }

        /** Whether each cell of the pattern has a crafter at its place in the grid. */
        boolean fits(Binding binding) {
            for (int index = 0; index < binding.cells().size(); index++) {
                if (binding.cells().get(index).isPresent() && crafter(index / binding.width(), index % binding.width()) == null) return false;
            }
            return true;
        }

        /** The crafter at the row and column, or null. */
        private BlockPos crafter(int row, int column) {
            List<Integer> rows = grid.stream().map(this::rowOf).distinct().sorted().toList();
            List<Integer> columns = grid.stream().map(this::columnOf).distinct().sorted().toList();
            if (row >= rows.size() || column >= columns.size()) return null;
            return grid.stream().filter(pos -> rowOf(pos) == rows.get(row) && columnOf(pos) == columns.get(column)).findFirst().orElse(null);
        }

        /** Rows go down when the grid stands upright, else along z when the columns run along x; a line along z is one row. */
        private int rowOf(BlockPos pos) {
            return varies(BlockPos::getY) ? -pos.getY() : varies(BlockPos::getX) ? pos.getZ() : 0;
        }

        private int columnOf(BlockPos pos) {
            return varies(BlockPos::getX) ? pos.getX() : pos.getZ();
        }

        private boolean varies(java.util.function.ToIntFunction<BlockPos> axis) {
            return grid.stream().mapToInt(axis).distinct().count() > 1;
        }

        /** Every crafter turns and is empty. */
        @Override public boolean ready(Recipe recipe, List<CraftPlan.Selection<ResourceKey>> selected) {
            if (!valid() || !accepts(recipe)) return false;
            for (BlockEntity crafter : crafters) {
                if (NativeBackendReflection.optional(crafter, "getSpeed") instanceof Number speed && speed.doubleValue() == 0D) return false;
                IItemHandler handler = Capabilities.find(level, Capabilities.ItemHandler.BLOCK, crafter.getBlockPos(), null);
                for (int slot = 0; handler != null && slot < handler.getSlots(); slot++) if (!handler.getStackInSlot(slot).isEmpty()) return false;
            }
            return true;
        }

        @Override public Object catalogState() {
            return List.of(grid.size());
        }

        @Override public List<GlobalPos> claimedPositions() {
            return grid.stream().map(pos -> GlobalPos.of(level.dimension(), pos)).toList();
        }

        @Override public boolean emitsWorldItems() {
            return true;
        }

        /** One input port per cell of the pattern, taking only what the cell's ingredient accepts. */
        @Override public List<Port> ports(Recipe recipe) {
            if (!(recipe.nativeRecipe() instanceof Binding binding) || !fits(binding)) return List.of();
            List<Port> ports = new ArrayList<>();
            for (int index = 0; index < binding.cells().size(); index++) {
                if (binding.cells().get(index).isEmpty()) continue;
                Ingredient ingredient = binding.cells().get(index).get();
                IItemHandler handler = Capabilities.find(level, Capabilities.ItemHandler.BLOCK, crafter(index / binding.width(), index % binding.width()), null);
                if (handler == null || handler.getSlots() < 1) return List.of();
                Port slot = NativeMachinePorts.itemSlot(handler, 0, true, false);
                ports.add(NativeMachinePorts.callbacks(slot.identity(), true, false, slot::snapshot,
                        (key, amount, simulate) -> key instanceof ItemKey item && ingredient.test(item.sample()) ? slot.insert(key, Math.min(amount, 1L), simulate) : 0L,
                        slot::extract));
            }
            return List.copyOf(ports);
        }
    }
}
