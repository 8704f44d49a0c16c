/* Stand-in for Polymorph (another mod, reached by reflection), not the real class: only the members the mod calls, doing the plainest real work. */
package com.illusivesoulworks.polymorph.api;

import com.illusivesoulworks.polymorph.api.common.base.IPolymorphRecipeManager;
import com.illusivesoulworks.polymorph.api.common.capability.IRecipeData;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Keeps each player's and each machine's picked recipe and answers crafts with it. */
public final class PolymorphApi {
    private static final PolymorphApi INSTANCE = new PolymorphApi();

    private final Map<UUID, IRecipeData> players = new HashMap<>();
    private final Map<BlockEntity, IRecipeData> machines = new WeakHashMap<>();
    private final IPolymorphRecipeManager manager = new IPolymorphRecipeManager() {
        @Override
        @SuppressWarnings("unchecked")
        public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getPlayerRecipe(AbstractContainerMenu menu,
                RecipeType<T> type, I input, Level level, Player player) {
            Optional<RecipeHolder<?>> picked = getPlayerRecipeData(player).getSelectedRecipe()
                    .filter(holder -> holder.value().getType() == type && ((T) holder.value()).matches(input, level));
            if (picked.isPresent()) return Optional.of((RecipeHolder<T>) picked.get());
            return level.getServer() == null ? Optional.empty() : level.getServer().getRecipeManager().getRecipeFor(type, input, level);
        }
    };

    public static PolymorphApi getInstance() { return INSTANCE; }

    public IPolymorphRecipeManager getRecipeManager() { return manager; }

    public synchronized IRecipeData getPlayerRecipeData(Player player) {
        return players.computeIfAbsent(player.getUUID(), ignored -> new Data());
    }

    public synchronized IRecipeData getBlockEntityRecipeData(BlockEntity machine) {
        return machines.computeIfAbsent(machine, ignored -> new Data());
    }

    private static final class Data implements IRecipeData {
        private RecipeHolder<?> selected;

        @Override public void selectRecipe(RecipeHolder<?> recipe) { selected = recipe; }
        @Override public Optional<RecipeHolder<?>> getSelectedRecipe() { return Optional.ofNullable(selected); }
    }

    private PolymorphApi() {}
}
