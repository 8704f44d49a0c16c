/* Stand-in for Create (another mod, reached by reflection), not the real class: only the members the mod looks up, doing the plainest real work. */
package com.simibubi.create.content.kinetics.crafter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A mechanical crafter: it holds one item. Crafters joined face to face form a flat grid, read
 * row by row from the top (or along z when the grid lies flat along x; a line along z is one
 * row), columns along x (or z). While the grid turns and its items make a crafting recipe, the
 * grid's last crafter works for CRAFTING_TICKS, then takes one item from each crafter and drops
 * the result, and what the items leave behind, into the world at its place.
 */
public class MechanicalCrafterBlockEntity extends BlockEntity implements Container {
    public static final int CRAFTING_TICKS = 20;
    private ItemStack item = ItemStack.EMPTY;
    private float speed;
    private int crafting;

    public MechanicalCrafterBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }

    /** The speed it turns at (from the shaft that drives it); 0 when it stands. */
    public float getSpeed() { return speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    @Override public int getContainerSize() { return 1; }
    @Override public ItemStack getItem(int slot) { return item; }
    @Override public void setItem(int slot, ItemStack stack) { item = stack.isEmpty() ? ItemStack.EMPTY : stack; }
    @Override public boolean isEmpty() { return item.isEmpty(); }
    @Override public ItemStack removeItem(int slot, int count) { ItemStack taken = item.split(count); setItem(slot, item); return taken; }
    @Override public ItemStack removeItemNoUpdate(int slot) { ItemStack taken = item; item = ItemStack.EMPTY; return taken; }
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() { item = ItemStack.EMPTY; }
    @Override public int getMaxStackSize() { return 1; }
    @Override public void setChanged() {}

    public void tick() {
        List<MechanicalCrafterBlockEntity> grid = grid();
        if (speed == 0 || grid.getLast() != this) return;
        List<Integer> rows = grid.stream().map(crafter -> row(grid, crafter)).distinct().sorted().toList();
        List<Integer> columns = grid.stream().map(crafter -> column(grid, crafter)).distinct().sorted().toList();
        List<ItemStack> cells = new ArrayList<>();
        for (int row : rows) for (int column : columns) cells.add(grid.stream().filter(crafter -> row(grid, crafter) == row && column(grid, crafter) == column)
                .map(crafter -> crafter.item).findFirst().orElse(ItemStack.EMPTY));
        CraftingInput input = CraftingInput.of(columns.size(), rows.size(), cells);
        var recipe = input.size() == 0 ? java.util.Optional.<net.minecraft.world.item.crafting.RecipeHolder<net.minecraft.world.item.crafting.CraftingRecipe>>empty()
                : level.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level);
        if (recipe.isEmpty() || grid.stream().anyMatch(crafter -> crafter.speed == 0)) {
            crafting = 0;
            return;
        }
        if (++crafting < CRAFTING_TICKS) return;
        crafting = 0;
        drop(recipe.get().value().assemble(input));
        for (MechanicalCrafterBlockEntity crafter : grid) {
            if (crafter.item.isEmpty()) continue;
            ItemStackTemplate left = crafter.item.getCraftingRemainder();
            crafter.item = ItemStack.EMPTY;
            if (left != null) drop(left.create());
        }
    }

    private void drop(ItemStack stack) {
        var center = worldPosition.getCenter();
        ((ServerLevel) level).addFreshEntity(new ItemEntity(level, center.x, center.y, center.z, stack));
    }

    /** This crafter's grid, top row first, each row along its columns. */
    private List<MechanicalCrafterBlockEntity> grid() {
        Set<MechanicalCrafterBlockEntity> found = new LinkedHashSet<>(List.of(this));
        Deque<MechanicalCrafterBlockEntity> open = new ArrayDeque<>(found);
        while (!open.isEmpty()) {
            MechanicalCrafterBlockEntity next = open.removeFirst();
            for (Direction side : Direction.values()) {
                if (level.getBlockEntity(next.worldPosition.relative(side)) instanceof MechanicalCrafterBlockEntity neighbour && found.add(neighbour)) open.add(neighbour);
            }
        }
        List<MechanicalCrafterBlockEntity> grid = new ArrayList<>(found);
        grid.sort(Comparator.comparingInt((MechanicalCrafterBlockEntity crafter) -> row(found, crafter)).thenComparingInt(crafter -> column(found, crafter)));
        return grid;
    }

    private static int row(java.util.Collection<MechanicalCrafterBlockEntity> grid, MechanicalCrafterBlockEntity crafter) {
        boolean upright = grid.stream().map(other -> other.worldPosition.getY()).distinct().count() > 1;
        boolean alongX = grid.stream().map(other -> other.worldPosition.getX()).distinct().count() > 1;
        return upright ? -crafter.worldPosition.getY() : alongX ? crafter.worldPosition.getZ() : 0;
    }

    private static int column(java.util.Collection<MechanicalCrafterBlockEntity> grid, MechanicalCrafterBlockEntity crafter) {
        return grid.stream().map(other -> other.worldPosition.getX()).distinct().count() > 1 ? crafter.worldPosition.getX() : crafter.worldPosition.getZ();
    }
}
