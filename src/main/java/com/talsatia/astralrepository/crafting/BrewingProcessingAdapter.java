/*
 * Runs brewing steps of a crafting plan on a brewing stand in the world. recipes rebuilds the map
 * from recipe id to catalogue entry for the items in network storage and turns each entry into a
 * recipe with two ingredients. supports and start look entries up by recipe id, so recipes must
 * run before them. capturePlan copies the map, so a plan keeps its entries after a later rebuild.
 * start checks the stand, places the input and reagent, and may fetch fuel; the operation it
 * returns collects the output, the reagent remainder and any fuel it placed.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.ItemKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;

public final class BrewingProcessingAdapter implements ProcessingAdapter {
    /**
     * Maps each recipe id string to the catalogue entry it came from; each recipes call clears and
     * refills it.
     */
    private final Map<String, BrewingRecipes.Entry> bindings = new HashMap<>();
    public BrewingProcessingAdapter() {}
    private BrewingProcessingAdapter(BrewingProcessingAdapter source) { bindings.putAll(source.bindings); }
    @Override public ProcessingAdapter capturePlan() { return new BrewingProcessingAdapter(this); }
    @Override public List<CraftRecipe<ItemKey>> recipes(CraftingService.NetworkAccess access) {
        bindings.clear();
        List<CraftRecipe<ItemKey>> result = new ArrayList<>();
        // Each distinct stored item gives one sample stack, so stock outside the cached catalogue
        // can add new input and reagent pairs.
        for (var entry : BrewingRecipes.entries(access.level(), access.snapshot().keySet().stream().map(ItemKey::sample).toList())) {
            // Each entry becomes a recipe that consumes one input and one reagent and yields the
            // entry output's count, under the same id string used as the map key.
            bindings.put(entry.id().toString(), entry); result.add(new CraftRecipe<>(entry.id().toString(), new ItemKey(entry.output()), entry.output().getCount(), "brewing", List.of(new CraftRecipe.Ingredient<>(List.of(new ItemKey(entry.input())), 1), new CraftRecipe.Ingredient<>(List.of(new ItemKey(entry.reagent())), 1)), 0, 400));
        }
        return result;
    }
    @Override public boolean supports(CraftingService.NetworkAccess access, GlobalPos position, CraftPlan.Node<ItemKey> node) {
        ServerLevel world = VanillaProcessingAdapter.world(access, position);
        // Only a bound id at a loaded position whose block entity is a brewing stand qualifies;
        // start repeats this check.
        return bindings.containsKey(node.recipe().id()) && world != null && world.hasChunkAt(position.pos()) && world.getBlockEntity(position.pos()) instanceof BrewingStandBlockEntity;
    }
    @Override public CraftScheduler.Operation<ItemKey> start(CraftingService.NetworkAccess access, GlobalPos position, CraftPlan.Node<ItemKey> node) {
        // A null result means the node cannot start here now; exactly two selections are needed
        // because index 0 is read as the input and index 1 as the reagent.
        if (!supports(access, position, node) || node.selected().size() != 2) return null;
        ServerLevel world = VanillaProcessingAdapter.world(access, position);
        BrewingStandBlockEntity stand = (BrewingStandBlockEntity) world.getBlockEntity(position.pos());
        // Slots 0 to 3 are the three bottle slots and the reagent slot of a vanilla stand; an item
        // in any of them makes start return null. The fuel slot, 4, is checked separately.
        for (int slot = 0; slot < 4; slot++) if (!stand.getItem(slot).isEmpty()) return null;
        CompoundTag state = stand.saveWithoutMetadata(world.registryAccess());
        // The saved tag exposes the brew timer, and a positive BrewTime means a brew is still
        // running.
        if (state.getIntOr("BrewTime", 0) > 0) return null;
        BrewingRecipes.Entry entry = bindings.get(node.recipe().id());
        ItemStack input = node.selected().get(0).key().sample();
        ItemStack reagent = node.selected().get(1).key().sample();
        ItemStackTemplate suppliedRemainder = reagent.getCraftingRemainder();
        ItemStack reagentRemainder = suppliedRemainder == null ? ItemStack.EMPTY : suppliedRemainder.create();
        ItemStack expected = BrewingRecipes.mix(world, reagent, input.copy());
        // The pair is evaluated again against the live recipes; if it no longer brews the bound
        // entry's exact output and count, the step throws instead of returning null.
        if (!BrewingRecipes.hasMix(world, input, reagent) || !ItemStack.isSameItemSameComponents(expected, entry.output()) || expected.getCount() != entry.output().getCount()) throw new IllegalStateException("Brewing recipe changed");
        if (!stand.canPlaceItem(0, input) || !stand.canPlaceItem(3, reagent)) return null;
        ItemStack preloadedFuel = stand.getItem(4);
        // Fuel already in slot 4 is only accepted if the network allows that fuel kind.
        if (!preloadedFuel.isEmpty() && !access.mayUseFuel(new ItemKey(preloadedFuel))) return null;
        ItemStack suppliedFuel = ItemStack.EMPTY;
        final int[] fuelTicks = new int[] {0};
        // Fuel is fetched only when the stand has no stored fuel charge and no fuel item.
        if (state.getIntOr("Fuel", 0) <= 0 && preloadedFuel.isEmpty()) {
            // No fuel leaves storage for a stand that no route reaches any more.
            if (!access.canRoute(position, position)) throw new IllegalStateException("No route to the brewing stand at " + position);
            // Prefer blaze powder, then the remaining allowed fuels by registry id.
            for (ItemKey fuel : access.snapshot().keySet().stream().filter(key -> access.mayUseFuel(key) && key.sample().has(DataComponents.BREWING_FUEL)).sorted(Comparator.comparingInt((ItemKey key) -> key.sample().is(Items.BLAZE_POWDER) ? 0 : 1).thenComparing(key -> BuiltInRegistries.ITEM.getKey(key.sample().getItem()).toString())).toList()) {
                // Extracts one item from the first candidate that yields any. The callback keeps
                // the longest travel time among the sources, which later delays placing the fuel,
                // and animates the trip for at least one tick. fuelTicks is an array so the lambda
                // can write to it.
                suppliedFuel = access.extractForDelivery(fuel, 1, position, (source, stack) -> { fuelTicks[0] = Math.max(fuelTicks[0], access.travelTicks(source, position)); CraftingService.animate(access, source, position, stack, Math.max(1, fuelTicks[0])); });
                if (!suppliedFuel.isEmpty()) break;
            }
            // Nothing has been placed in the stand yet when this returns null.
            if (suppliedFuel.isEmpty()) return null;
        }
        // Input and reagent are placed at once with no travel delay; only fuel waits for delivery.
        stand.setItem(0, input.copy()); stand.setItem(3, reagent.copy()); stand.setChanged();
        // The fuel's crafting remainder is kept so that reclaimFuel can still take it back after
        // the placed fuel has turned into it.
        ItemStack deliveredFuel = suppliedFuel.copy(); ItemStackTemplate fuelRemainder = suppliedFuel.getCraftingRemainder(); ItemStack fuelRemainderStack = fuelRemainder == null ? ItemStack.EMPTY : fuelRemainder.create(); final int[] pendingFuelTicks = new int[] {fuelTicks[0]};
        return new CraftScheduler.Operation<>() {
            // pendingFuel is extracted but not yet placed; ownedFuel is a copy of what went into
            // slot 4; settled marks that the output or a cancellation has already been handed
            // back.
            ItemStack pendingFuel = deliveredFuel; ItemStack ownedFuel = ItemStack.EMPTY; int elapsed; boolean settled;
            // The stand counts as present only while its chunk is loaded and the same block entity
            // object still stands at the position.
            private boolean present() { ServerLevel level = VanillaProcessingAdapter.world(access, position); return level != null && level.hasChunkAt(position.pos()) && level.getBlockEntity(position.pos()) == stand; }
            // Fuel goes into the stand once its delivery travel time has passed and the slot is free.
            private void deliverFuel() { if (pendingFuelTicks[0] > 0) pendingFuelTicks[0]--; if (pendingFuelTicks[0] == 0 && !pendingFuel.isEmpty() && stand.getItem(4).isEmpty()) { stand.setItem(4, pendingFuel); ownedFuel = pendingFuel.copy(); pendingFuel = ItemStack.EMPTY; stand.setChanged(); } }
            @Override public Map<ItemKey, Long> poll() {
                // An unloaded chunk pauses the operation, returning null without advancing the
                // timer; a removed or replaced stand ends it with an error, and its contents stay
                // in the world.
                ServerLevel level = VanillaProcessingAdapter.world(access, position); if (level == null || !level.hasChunkAt(position.pos())) return null; if (!present()) throw new IllegalStateException("Brewing stand removed; contents remain in-world"); deliverFuel();
                // The brew counts as done when slot 0 holds the expected stack with at least its
                // count; only slot 0 is collected as output.
                if (ItemStack.isSameItemSameComponents(stand.getItem(0), expected) && stand.getItem(0).getCount() >= expected.getCount()) {
                    Map<ItemKey, Long> delivered = new LinkedHashMap<>(); VanillaProcessingAdapter.add(delivered, stand.removeItem(0, expected.getCount())); reclaimReagentRemainder(delivered); reclaimFuel(delivered); stand.setChanged(); settled = true; return Map.copyOf(delivered);
                }
                // Each unfinished poll adds one to elapsed. The limit is eight times the stand's
                // total_brew_time with a floor of 3200, so the default of 400 fails on poll 3201
                // and a saved 1000 fails on poll 8001.
                elapsed++; if (elapsed > 3200 && elapsed > Math.max(3200L, stand.saveWithoutMetadata(world.registryAccess()).getIntOr("total_brew_time", 400) * 8L)) throw new IllegalStateException("Brewing stand stalled; check fuel or external extraction"); return null;
            }
            // Fuel not yet delivered comes back as it is. Placed fuel comes back only if slot 4
            // still holds it unchanged, or else holds its crafting remainder. Fuel already burned
            // into the stand's charge is not returned.
            private void reclaimFuel(Map<ItemKey, Long> delivered) { VanillaProcessingAdapter.add(delivered, pendingFuel); pendingFuel = ItemStack.EMPTY; if (!ownedFuel.isEmpty() && ItemStack.isSameItemSameComponents(stand.getItem(4), ownedFuel)) VanillaProcessingAdapter.add(delivered, stand.removeItem(4, ownedFuel.getCount())); else if (!ownedFuel.isEmpty() && !fuelRemainderStack.isEmpty() && ItemStack.isSameItemSameComponents(stand.getItem(4), fuelRemainderStack)) VanillaProcessingAdapter.add(delivered, stand.removeItem(4, fuelRemainderStack.getCount())); ownedFuel = ItemStack.EMPTY; }
            // Takes a remainder from slot 3 only if it matches the remainder computed from the
            // reagent at start.
            private void reclaimReagentRemainder(Map<ItemKey, Long> delivered) { if (!reagentRemainder.isEmpty() && ItemStack.isSameItemSameComponents(stand.getItem(3), reagentRemainder)) VanillaProcessingAdapter.add(delivered, stand.removeItem(3, reagentRemainder.getCount())); }
            @Override public Map<ItemKey, Long> cancel() {
                // Cancelling after completion, or a second time, returns nothing, so no item is
                // reported twice.
                if (settled) return Map.of(); settled = true; Map<ItemKey, Long> returned = new LinkedHashMap<>();
                // Slot 0 is taken back whether it holds the input or the brewed result, up to the
                // larger of the two counts. The reagent comes back if it is unused; otherwise its
                // remainder is taken only if the brew finished.
                if (present()) { boolean brewed = ItemStack.isSameItemSameComponents(stand.getItem(0), expected); if (ItemStack.isSameItemSameComponents(stand.getItem(0), input) || ItemStack.isSameItemSameComponents(stand.getItem(0), expected)) VanillaProcessingAdapter.add(returned, stand.removeItem(0, Math.max(input.getCount(), expected.getCount()))); if (ItemStack.isSameItemSameComponents(stand.getItem(3), reagent)) VanillaProcessingAdapter.add(returned, stand.removeItem(3, 1)); else if (brewed) reclaimReagentRemainder(returned); reclaimFuel(returned); stand.setChanged(); }
                else { VanillaProcessingAdapter.add(returned, pendingFuel); pendingFuel = ItemStack.EMPTY; }
                return Map.copyOf(returned);
            }
            // Only fetched fuel that has not yet reached the stand counts as recoverable.
            @Override public Map<ItemKey, Long> recoverable() { return !settled && !pendingFuel.isEmpty() ? VanillaProcessingAdapter.counts(List.of(pendingFuel)) : Map.of(); }
        };
    }
}
