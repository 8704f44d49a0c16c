/*
 * Checks the Polymorph bridge both with Polymorph present and with it absent. With it present, the
 * recipe a player picked decides which of two matching crafting recipes answers their craft. For
 * the absent case, the class is defined again in a child class loader that refuses every Polymorph
 * class. Its static methods are then called by reflection, and each is expected to return its
 * fallback instead of failing.
 */
package com.talsatia.astralrepository.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;

class PolymorphCompatibilityTest {
    /**
     * Builds a shapeless recipe turning one stick into the given item, so that two such recipes
     * match the same input.
     */
    private static RecipeHolder<CraftingRecipe> stickInto(String path, Item result) {
        Identifier id = Identifier.fromNamespaceAndPath("astral_repository", path);
        return new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id),
                new ShapelessRecipe(id, new ItemStack(result), List.of(Ingredient.of(Items.STICK))));
    }

    private final MinecraftServer server = new MinecraftServer();
    private final ServerPlayer player = new ServerPlayer(server.overworld(), UUID.randomUUID());
    private final RecipeHolder<CraftingRecipe> stone = stickInto("test_stick_to_stone", Items.STONE);
    private final RecipeHolder<CraftingRecipe> glass = stickInto("test_stick_to_glass", Items.GLASS);
    /**
     * A 3x3 grid that is empty except for one stick in the centre, at index 4, which both recipes
     * match.
     */
    private final CraftingInput input = CraftingInput.of(3, 3, List.of(ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY,
            ItemStack.EMPTY, new ItemStack(Items.STICK), ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY));

    @Test
    void thePlayersPickedRecipeAnswersTheirCraft() {
        server.getRecipeManager().add(stone);
        server.getRecipeManager().add(glass);
        // Before any pick, the stone recipe is the one returned; the menu argument may be null
        // here.
        assertEquals(Optional.of(stone), PolymorphCompatibility.playerRecipe(null, input, player));
        // Selecting returns true, and the next lookup then answers with glass.
        assertTrue(PolymorphCompatibility.selectPlayerRecipe(player, glass));
        assertEquals(Optional.of(glass), PolymorphCompatibility.playerRecipe(null, input, player));
    }

    @Test
    void withoutPolymorphEveryCallGivesItsFallback() throws Exception {
        // The location PolymorphCompatibility's compiled classes are loaded from, so the child
        // loader can define them again.
        URL classes = PolymorphCompatibility.class.getProtectionDomain().getCodeSource().getLocation();
        String name = PolymorphCompatibility.class.getName();
        // Defines PolymorphCompatibility afresh, in a loader where Polymorph's classes are missing.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes}, getClass().getClassLoader()) {
            @Override protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                // Any Polymorph class now fails to load, as it would if the mod were not
                // installed.
                if (className.startsWith("com.illusivesoulworks.")) throw new ClassNotFoundException(className);
                // Every class except this one and its nested classes, whose names start with its
                // name, comes from the parent loader as usual.
                if (!className.startsWith(name)) return super.loadClass(className, resolve);
                // This runs under the loader's lock and checks findLoadedClass first, because
                // defining the same class twice in one loader is an error.
                synchronized (getClassLoadingLock(className)) {
                    Class<?> loaded = findLoadedClass(className);
                    return loaded != null ? loaded : findClass(className);
                }
            }
        }) {
            // This Class object is distinct from the statically imported one, so its methods can
            // only be reached by reflection.
            Class<?> absent = loader.loadClass(name);
            Method playerRecipe = absent.getMethod("playerRecipe", AbstractContainerMenu.class, CraftingInput.class, Player.class);
            server.getRecipeManager().add(stone);
            // With Polymorph absent, playerRecipe answers null rather than an Optional, even
            // though a matching recipe is registered.
            assertNull(playerRecipe.invoke(null, null, input, player));
            // Both selection methods answer false: the player one, and the block entity one, which
            // is given a null block entity.
            assertEquals(false, absent.getMethod("selectPlayerRecipe", Player.class, RecipeHolder.class).invoke(null, player, glass));
            assertEquals(false, absent.getMethod("selectBlockRecipe", BlockEntity.class, RecipeHolder.class).invoke(null, null, glass));
        }
    }
}
