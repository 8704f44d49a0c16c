package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.port.FuelCompat;
import com.talsatia.astralrepository.port.RecipeCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;

/**
 * The vanilla workstations as an item adapter: crafting-table recipes run at a crafting table, and
 * smelting, blasting and smoking recipes at a furnace, blast furnace or smoker, fed with fuel from
 * the stock where the network may use it.
 */
public final class VanillaProcessingAdapter implements ProcessingAdapter {
    /** Ticks one craft at a crafting table takes. */
    private static final int CRAFTING_TICKS = 10;
    private static final Map<RecipeType<?>, String> PROCESSES = Map.of(RecipeType.CRAFTING, "crafting",
            RecipeType.SMELTING, "smelting", RecipeType.BLASTING, "blasting", RecipeType.SMOKING, "smoking");
    private final Map<String, Recipe<?>> bindings = new HashMap<>();

    public VanillaProcessingAdapter() {
    }

    /** Keeps the bindings, so a captured plan still resolves its recipe ids after a later recipes(). */
    private VanillaProcessingAdapter(VanillaProcessingAdapter source) {
        bindings.putAll(source.bindings);
    }

    @Override
    public ProcessingAdapter capturePlan() {
        return new VanillaProcessingAdapter(this);
    }

    /** Every crafting and cooking recipe of the server that is not special, each ingredient one item per run. */
    @Override
    public List<CraftRecipe<ItemKey>> recipes(CraftingService.NetworkAccess access) {
        bindings.clear();
        List<CraftRecipe<ItemKey>> result = new ArrayList<>();
        for (RecipeHolder<?> holder : access.level().getServer().getRecipeManager().getRecipes()) {
            Recipe<?> recipe = holder.value();
            String process = PROCESSES.get(recipe.getType());
            ItemStack output = process == null ? ItemStack.EMPTY : RecipeCompat.output(recipe, access.level().registryAccess());
            List<CraftRecipe.Ingredient<ItemKey>> ingredients = RecipeCompat.ingredients(recipe).stream().flatMap(Optional::stream)
                    .map(ingredient -> new CraftRecipe.Ingredient<>(
                            ingredient.items().map(item -> new ItemKey(new ItemStack(item))).toList(), 1, ingredientTag(ingredient)))
                    .toList();
            if (output.isEmpty() || ingredients.isEmpty() || ingredients.stream().anyMatch(input -> input.alternatives().isEmpty())) continue;
            String id = holder.id().identifier().toString();
            bindings.put(id, recipe);
            result.add(new CraftRecipe<>(id, new ItemKey(output), output.getCount(), process, ingredients, 0,
                    recipe instanceof AbstractCookingRecipe cooking ? cooking.cookingTime() : CRAFTING_TICKS));
        }
        return result;
    }

    @Override
    public boolean supports(CraftingService.NetworkAccess access, GlobalPos position, CraftPlan.Node<ItemKey> node) {
        Recipe<?> recipe = bindings.get(node.recipe().id());
        ServerLevel world = world(access, position);
        if (recipe == null || world == null || !world.hasChunkAt(position.pos())) return false;
        return recipe instanceof CraftingRecipe ? world.getBlockState(position.pos()).is(Blocks.CRAFTING_TABLE)
                : FurnaceAccess.find(world, position.pos(), node.recipe().process()) != null;
    }

    @Override
    public CraftScheduler.Operation<ItemKey> start(CraftingService.NetworkAccess access, GlobalPos position, CraftPlan.Node<ItemKey> node) {
        if (!supports(access, position, node)) return null;
        Recipe<?> recipe = bindings.get(node.recipe().id());
        return recipe instanceof CraftingRecipe crafting ? craft(access, position, node, crafting)
                : cook(access, position, node, (AbstractCookingRecipe) recipe);
    }

    /**
     * A craft at a table: the selections are laid into the grid, and after the recipe's ticks the
     * result and the grid's remainders come back. The table holds the grid until then.
     */
    private static CraftScheduler.Operation<ItemKey> craft(CraftingService.NetworkAccess access, GlobalPos table,
            CraftPlan.Node<ItemKey> node, CraftingRecipe recipe) {
        List<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        List<Optional<Ingredient>> cells = RecipeCompat.ingredients(recipe);
        int width = recipe instanceof ShapedRecipe shaped ? shaped.getWidth() : 3;
        int selection = 0;
        for (int cell = 0; cell < cells.size(); cell++) {
            if (cells.get(cell).isPresent()) {
                grid.set(recipe instanceof ShapedRecipe ? cell % width + cell / width * 3 : cell, node.selected().get(selection++).key().sample());
            }
        }
        CraftingInput input = CraftingInput.of(3, 3, grid);
        if (!recipe.matches(input, world(access, table))) throw new IllegalStateException("Crafting recipe changed");
        ItemStack result = recipe.assemble(input);
        Map<ItemKey, Long> made = new LinkedHashMap<>();
        add(made, result);
        RecipeCompat.remainders(recipe, input).forEach(remainder -> add(made, remainder));
        int duration = Math.max(1, node.recipe().durationTicks());
        access.craftingVisual(table, grid, result, duration);
        return new CraftScheduler.Operation<>() {
            int elapsed;
            boolean settled;

            @Override
            public Map<ItemKey, Long> poll() {
                if (settled) return Map.of();
                ServerLevel level = world(access, table);
                if (level == null || !level.hasChunkAt(table.pos())) return null;
                if (!level.getBlockState(table.pos()).is(Blocks.CRAFTING_TABLE)) throw new IllegalStateException("Crafting table removed");
                if (++elapsed < duration) return null;
                settled = true;
                return Map.copyOf(made);
            }

            @Override
            public Map<ItemKey, Long> cancel() {
                if (settled) return Map.of();
                settled = true;
                return node.inputs();
            }

            @Override
            public Map<ItemKey, Long> recoverable() {
                return settled ? Map.of() : node.inputs();
            }
        };
    }

    /**
     * A cook at a furnace: the input goes into its input slot, and the result is taken from its
     * result slot. Whenever the furnace is out (not lit, no fuel) while it has the input, one fuel
     * item from the stock goes into its fuel slot.
     */
    private static CraftScheduler.Operation<ItemKey> cook(CraftingService.NetworkAccess access, GlobalPos position,
            CraftPlan.Node<ItemKey> node, AbstractCookingRecipe recipe) {
        ServerLevel world = world(access, position);
        FurnaceAccess furnace = FurnaceAccess.find(world, position.pos(), node.recipe().process());
        CraftPlan.Selection<ItemKey> selection = node.selected().getFirst();
        ItemStack input = selection.key().sample().copyWithCount((int) selection.count());
        // A furnace that still holds something, or refuses the input, is not free yet.
        if (!furnace.getItem(0).isEmpty() || !furnace.getItem(2).isEmpty() || !furnace.canPlaceItem(0, input)) return null;
        ItemStack expected = recipe.assemble(new SingleRecipeInput(input.copyWithCount(1)));
        expected.setCount(expected.getCount() * input.getCount());
        ItemStack fuel = out(world, furnace) ? fuel(access, world, position, furnace) : ItemStack.EMPTY;
        if (out(world, furnace) && fuel.isEmpty()) return null;
        furnace.setItem(0, input.copy());
        furnace.setChanged();
        return new CraftScheduler.Operation<>() {
            ItemStack placedFuel = fuel;
            int elapsed;
            boolean settled;

            private boolean present() {
                ServerLevel level = world(access, position);
                return level != null && level.hasChunkAt(position.pos()) && level.getBlockEntity(position.pos()) == furnace.entity();
            }

            @Override
            public Map<ItemKey, Long> poll() {
                if (settled) return Map.of();
                ServerLevel level = world(access, position);
                if (level == null || !level.hasChunkAt(position.pos())) return null;
                if (!present()) throw new IllegalStateException("Furnace removed; its contents remain in the world");
                ItemStack result = furnace.getItem(2);
                if (furnace.getItem(0).isEmpty() && ItemStack.isSameItemSameComponents(result, expected) && result.getCount() >= expected.getCount()) {
                    settled = true;
                    Map<ItemKey, Long> made = new LinkedHashMap<>();
                    add(made, furnace.removeItem(2, expected.getCount()));
                    furnace.setChanged();
                    return Map.copyOf(made);
                }
                if (out(level, furnace) && ItemStack.isSameItemSameComponents(furnace.getItem(0), input)) {
                    ItemStack more = fuel(access, level, position, furnace);
                    if (!more.isEmpty()) placedFuel = more;
                }
                if (++elapsed > Math.max(3200L, node.recipe().durationTicks() * 8L)) throw new IllegalStateException("Furnace stalled; check its fuel");
                return null;
            }

            @Override
            public Map<ItemKey, Long> cancel() {
                if (settled) return Map.of();
                settled = true;
                Map<ItemKey, Long> returned = new LinkedHashMap<>();
                if (present()) {
                    if (ItemStack.isSameItemSameComponents(furnace.getItem(0), input)) add(returned, furnace.removeItem(0, input.getCount()));
                    if (ItemStack.isSameItemSameComponents(furnace.getItem(2), expected)) add(returned, furnace.removeItem(2, expected.getCount()));
                    if (!placedFuel.isEmpty() && ItemStack.isSameItemSameComponents(furnace.getItem(1), placedFuel)) {
                        add(returned, furnace.removeItem(1, placedFuel.getCount()));
                    }
                    furnace.setChanged();
                }
                return Map.copyOf(returned);
            }

            /** Everything the cook owns is in the furnace. */
            @Override
            public Map<ItemKey, Long> recoverable() {
                return Map.of();
            }
        };
    }

    /** Whether the furnace is out: not burning, and nothing in its fuel slot. */
    private static boolean out(ServerLevel level, FurnaceAccess furnace) {
        return !furnace.lit(level) && furnace.getItem(1).isEmpty();
    }

    /**
     * Puts one item of the first fuel in stock the network may use, and the furnace takes, into the
     * furnace; EMPTY when there is none. Throws, before any fuel leaves storage, when no route
     * reaches the furnace any more.
     */
    private static ItemStack fuel(CraftingService.NetworkAccess access, ServerLevel level, GlobalPos position, FurnaceAccess furnace) {
        if (!access.canRoute(position, position)) throw new IllegalStateException("No route to the furnace at " + position);
        for (ItemKey key : access.snapshot().keySet()) {
            if (!access.mayUseFuel(key) || !furnace.canPlaceItem(1, key.sample())
                    || FuelCompat.burnTicks(key.sample(), level, position.pos(), furnace.recipeType()) <= 0) continue;
            ItemStack fuel = access.extractForDelivery(key, 1, position, (source, stack) ->
                    CraftingService.animate(access, source, position, stack, Math.max(1, access.travelTicks(source, position))));
            if (fuel.isEmpty()) continue;
            furnace.setItem(1, fuel.copy());
            furnace.setChanged();
            return fuel;
        }
        return ItemStack.EMPTY;
    }

    /** The loaded level of the position, through the network's server; null when there is none. */
    static ServerLevel world(CraftingService.NetworkAccess access, GlobalPos position) {
        return access.level().getServer().getLevel(position.dimension());
    }

    /** Counts the stack into the map; an empty stack adds nothing. */
    static void add(Map<ItemKey, Long> counts, ItemStack stack) {
        if (!stack.isEmpty()) counts.merge(new ItemKey(stack), (long) stack.getCount(), Long::sum);
    }

    static Map<ItemKey, Long> counts(List<ItemStack> stacks) {
        Map<ItemKey, Long> counts = new LinkedHashMap<>();
        stacks.forEach(stack -> add(counts, stack));
        return Map.copyOf(counts);
    }

    /** The name of the tag the ingredient matches, or "" when it lists its items. */
    static String ingredientTag(Ingredient ingredient) {
        return ingredient.getValues().unwrapKey().map(tag -> tag.location().toString()).orElse("");
    }

    /** Whether the block is a vanilla workstation: a crafting table, any furnace or a brewing stand. */
    static boolean isWorkstation(ServerLevel level, BlockPos pos) {
        BlockEntity entity = level.getBlockEntity(pos);
        return level.getBlockState(pos).is(Blocks.CRAFTING_TABLE) || FurnaceAccess.isCandidate(entity)
                || entity instanceof BrewingStandBlockEntity;
    }
}
