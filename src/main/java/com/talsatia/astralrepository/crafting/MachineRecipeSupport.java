/*
 * Reads a recipe's output stack, its ingredient list with counts, and whether it uses only items.
 * A few recipe kinds are recognised by contract or exact class name and read by reflection; all
 * others go to RecipeCompat. Every reflective path returns an empty or conservative value on
 * failure instead of throwing.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.port.RecipeCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;

public final class MachineRecipeSupport {
  private MachineRecipeSupport() {
  }

  public static ItemStack output(Recipe<?> recipe, RegistryAccess registries) {
    // For recipes implementing the MekanismRecipe contract, the main output definition is
    // preferred, with getOutputDefinition as the fallback. The first ItemKey found across all
    // alternatives wins, and its amount becomes the stack count.
    if (MekanismRecipeDiscovery.implementsContract(recipe.getClass(), "mekanism.api.recipes.MekanismRecipe")) {
      String method = MekanismRecipeDiscovery.hasMethod(recipe, "getMainOutputDefinition")
          ? "getMainOutputDefinition" : "getOutputDefinition";
      if (MekanismRecipeDiscovery.hasMethod(recipe, method)) {
        Object definitions = MekanismRecipeDiscovery.invoke(recipe, method);
        if (definitions instanceof Collection<?> alternatives) {
          for (Object alternative : alternatives) {
            for (Map.Entry<ResourceKey, Long> output
                : MekanismResourceSupport.flatten(alternative).entrySet()) {
              if (output.getKey() instanceof ItemKey item) {
                // Math.toIntExact throws ArithmeticException if the amount exceeds int range, and
                // nothing here catches it.
                return item.sample().copyWithCount(Math.toIntExact(output.getValue()));
              }
            }
          }
        }
      }
      // Reached when the contract recipe has neither getter, the result is not a Collection, or no
      // alternative flattens to an item resource, for example an output that is only a chemical.
      return ItemStack.EMPTY;
    }
    // Matches the exact class name, so a subclass of this recipe type falls through to
    // RecipeCompat.
    if (recipe.getClass().getName().equals("rearth.oritech.init.recipes.OritechRecipe")) {
      try {
        List<?> outputs = (List<?>) recipe.getClass().getMethod("getResults").invoke(recipe);
        // Only the first result is used, and it is copied so the caller can change the stack
        // without altering the recipe's list.
        return outputs.isEmpty() ? ItemStack.EMPTY : ((ItemStack) outputs.get(0)).copy();
      } catch (ReflectiveOperationException | RuntimeException failure) {
        return ItemStack.EMPTY;
      }
    }
    return RecipeCompat.output(recipe, registries);
  }

  public static List<Input> inputs(Recipe<?> recipe) {
    // Reads the two sized inputs from the public fields input0 and input1, each as its base
    // ingredient plus a count. Any failure returns an empty list rather than a partial one.
    if (recipe.getClass().getName().equals("blusunrize.immersiveengineering.api.crafting.AlloyRecipe")) {
      try {
        List<Input> inputs = new ArrayList<>();
        for (String name : List.of("input0", "input1")) {
          Object sized = recipe.getClass().getField(name).get(recipe);
          inputs.add(new Input((Ingredient) sized.getClass()
              .getMethod("getBaseIngredient").invoke(sized),
              ((Number) sized.getClass().getMethod("getCount").invoke(sized)).intValue()));
        }
        return List.copyOf(inputs);
      } catch (ReflectiveOperationException | RuntimeException failure) {
        return List.of();
      }
    }
    // Empty Optionals are dropped and each remaining ingredient counts as 1. Repeats are not
    // merged, so two slots holding the same ingredient give two Input entries of count 1.
    return RecipeCompat.ingredients(recipe).stream().flatMap(Optional::stream)
        .map(ingredient -> new Input(ingredient, 1)).toList();
  }

  /**
   * Only the class-name-matched recipe can be rejected. It is item-only when its fluid input is
   * null or has amount 0 and its fluid output list is empty. A reflection failure returns false,
   * so an unreadable recipe is treated as not item-only.
   */
  public static boolean itemOnly(Recipe<?> recipe) {
    if (!recipe.getClass().getName().equals("rearth.oritech.init.recipes.OritechRecipe")) return true;
    try {
      Object fluid = recipe.getClass().getMethod("getFluidInput").invoke(recipe);
      if (fluid != null && ((Number) fluid.getClass().getMethod("amount").invoke(fluid)).longValue() > 0) {
        return false;
      }
      return ((List<?>) recipe.getClass().getMethod("getFluidOutputs").invoke(recipe)).isEmpty();
    } catch (ReflectiveOperationException | RuntimeException failure) {
      return false;
    }
  }

  /**
   * count is the number of items this ingredient must supply.
   */
  public record Input(Ingredient ingredient, int count) {
  }
}
