/*
 * Reaches Polymorph's recipe-selection API through reflection, so this mod runs whether or not
 * Polymorph is installed. The class and method handles are looked up once, when this class
 * initialises, and kept in a Bridge record. If that lookup fails, the bridge is null and every
 * public method returns its fallback (null or false) at once. Each call first gets the API
 * singleton through the static getInstance handle. It then invokes the needed method on that
 * singleton, or on the manager or recipe data the singleton returns. Any reflective or runtime
 * failure is logged once through a shared flag and turned into the same fallback.
 */
package com.talsatia.astralrepository.compat;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class PolymorphCompatibility {
    /**
     * Built during class initialisation. Null means Polymorph is absent or its API did not match
     * the signatures looked up in load.
     */
    private static final Bridge BRIDGE = load();
    /**
     * Set by the first warning, so later failures, whether from lookup or from calls, are not
     * logged again.
     */
    private static boolean warned;

    private PolymorphCompatibility() {
    }

    // Returns null when Polymorph is absent or the call failed, so callers can fall back.
    public static Optional<RecipeHolder<CraftingRecipe>> playerRecipe(
            AbstractContainerMenu menu,
            CraftingInput input,
            Player player) {
        if (BRIDGE == null) {
            return null;
        }
        try {
            Object api = BRIDGE.api();
            Object manager = BRIDGE.manager().invoke(api);
            // RecipeType.CRAFTING is always passed, so only crafting recipes are asked for. The
            // player's own level supplies the Level argument.
            return (Optional<RecipeHolder<CraftingRecipe>>) BRIDGE.playerRecipe().invoke(
                    manager,
                    menu,
                    RecipeType.CRAFTING,
                    input,
                    player.level(),
                    player);
        } catch (ReflectiveOperationException | RuntimeException error) {
            // InvocationTargetException is a ReflectiveOperationException, so exceptions thrown
            // inside Polymorph's own code also end up here.
            warn(error);
            return null;
        }
    }

    public static boolean selectPlayerRecipe(Player player, RecipeHolder<?> recipe) {
        if (BRIDGE == null) {
            return false;
        }
        try {
            // The player's recipe data comes from the API singleton; a null result is turned into
            // false by select.
            Object data = BRIDGE.playerData().invoke(BRIDGE.api(), player);
            return select(data, recipe);
        } catch (ReflectiveOperationException | RuntimeException error) {
            warn(error);
            return false;
        }
    }

    public static boolean selectBlockRecipe(BlockEntity machine, RecipeHolder<?> recipe) {
        if (BRIDGE == null) {
            return false;
        }
        try {
            Object data = BRIDGE.blockData().invoke(BRIDGE.api(), machine);
            return select(data, recipe);
        } catch (ReflectiveOperationException | RuntimeException error) {
            warn(error);
            return false;
        }
    }

    /**
     * Returns true once selectRecipe has been invoked without throwing, and false for null data.
     * It is only reached after the callers have checked that BRIDGE is non-null.
     */
    private static boolean select(Object data, RecipeHolder<?> recipe) throws ReflectiveOperationException {
        if (data == null) {
            return false;
        }
        BRIDGE.select().invoke(data, recipe);
        return true;
    }

    private static Bridge load() {
        try {
            Class<?> api = Class.forName("com.illusivesoulworks.polymorph.api.PolymorphApi");
            Class<?> manager = Class.forName("com.illusivesoulworks.polymorph.api.common.base.IPolymorphRecipeManager");
            Class<?> data = Class.forName("com.illusivesoulworks.polymorph.api.common.capability.IRecipeData");
            return new Bridge(
                    api.getMethod("getInstance"),
                    api.getMethod("getRecipeManager"),
                    manager.getMethod(
                            "getPlayerRecipe",
                            AbstractContainerMenu.class,
                            RecipeType.class,
                            RecipeInput.class,
                            Level.class,
                            Player.class),
                    api.getMethod("getPlayerRecipeData", Player.class),
                    api.getMethod("getBlockEntityRecipeData", BlockEntity.class),
                    data.getMethod("selectRecipe", RecipeHolder.class));
        } catch (ClassNotFoundException absent) {
            // A missing class means Polymorph is not installed, so the fallback is taken without a
            // warning.
            return null;
        } catch (ReflectiveOperationException | LinkageError error) {
            // Polymorph is present here, but a method is missing or cannot be linked. This is
            // logged once and the bridge stays off.
            warn(error);
            return null;
        }
    }

    private static void warn(Throwable error) {
        if (!warned) {
            warned = true;
            LogUtils.getLogger().warn(
                    "Polymorph recipe selection is unavailable; using normal recipe matching",
                    error);
        }
    }

    private record Bridge(
            Method instance,
            Method manager,
            Method playerRecipe,
            Method playerData,
            Method blockData,
            Method select) {
        Object api() throws ReflectiveOperationException {
            // getInstance is static, so the receiver passed is null.
            return this.instance.invoke(null);
        }
    }
}
