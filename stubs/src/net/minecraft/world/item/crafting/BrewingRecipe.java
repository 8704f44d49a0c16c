/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;

/** A brewing mix: a bottle (of the container items) holding one potion, with the reagent, becomes the same bottle holding another. */
public record BrewingRecipe(Identifier id, Ingredient container, Holder<Potion> from, Ingredient reagent, Holder<Potion> to)
        implements Recipe<BrewingInput> {
    @Override public Identifier getId() { return id; }
    @Override public PlacementInfo placementInfo() { return PlacementInfo.create(List.of(container, reagent)); }
    @Override public RecipeType<BrewingRecipe> getType() { return RecipeType.BREWING; }

    @Override
    public boolean matches(BrewingInput input, Level level) {
        PotionContents contents = input.input().get(DataComponents.POTION_CONTENTS);
        return container.test(input.input()) && contents != null && contents.potion().equals(Optional.of(from)) && reagent.test(input.reagent());
    }

    @Override
    public ItemStack assemble(BrewingInput input) {
        ItemStack result = input.input().copyWithCount(1);
        result.set(DataComponents.POTION_CONTENTS, new PotionContents(to));
        return result;
    }
}
