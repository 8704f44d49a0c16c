package com.talsatia.astralrepository.menu;

import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.client.NexusEntryInput;
import com.talsatia.astralrepository.client.RecipeAvailabilityCache;
import com.talsatia.astralrepository.client.RecipeTransfers;
import com.talsatia.astralrepository.compat.PolymorphCompatibility;
import com.talsatia.astralrepository.content.AstralContent;
import com.talsatia.astralrepository.crafting.CraftRecipe;
import com.talsatia.astralrepository.crafting.MissingIngredients;
import com.talsatia.astralrepository.crafting.NativeRecipeKnowledge;
import com.talsatia.astralrepository.network.AstralNetwork;
import com.talsatia.astralrepository.network.NetworkManager;
import com.talsatia.astralrepository.network.NetworkPackets;
import com.talsatia.astralrepository.network.NexusCraftingData;
import com.talsatia.astralrepository.platform.network.PacketDistributor;
import com.talsatia.astralrepository.port.RecipeCompat;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * The Nexus terminal, opened on a crystal node: slot 0 is the crafting result, slots 1 to 9 the 3x3
 * grid, then the player's inventory (its three rows, then the hotbar). On the server the grid is the
 * player's workspace in NexusCraftingData; the client's copy holds the stock the server last sent.
 */
public final class NexusMenu extends AbstractContainerMenu {
    public static final int GRID_START = 1;
    public static final int GRID_SIZE = 9;

    /** The node the menu was opened on, and its server; null on the client. */
    private final GlobalPos node;
    private final MinecraftServer server;
    private final NexusCraftingData data;
    private final Player player;
    private final NonNullList<ItemStack> grid;
    private Map<ItemKey, Long> committedRecipeInventory = Map.of();
    private List<NetworkPackets.Craftable> committedCraftable = List.of();
    private List<MissingIngredients.Missing<ItemKey>> committedMissingIngredients = List.of();

    /** The client's copy, built when the server opens the menu. */
    public NexusMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null, null, NonNullList.withSize(GRID_SIZE, ItemStack.EMPTY), null);
    }

    /** The server's menu on the node's network; the grid is the opening player's workspace. */
    public NexusMenu(int containerId, Inventory inventory, GlobalPos node, NexusCraftingData data) {
        this(containerId, inventory, node, inventory.player.level().getServer(), data.workspace(inventory.player.getUUID()).items, data);
        updateResult();
    }

    private NexusMenu(int containerId, Inventory inventory, GlobalPos node, MinecraftServer server, NonNullList<ItemStack> grid,
            NexusCraftingData data) {
        super(AstralContent.NEXUS_MENU, containerId);
        this.node = node;
        this.server = server;
        this.data = data;
        this.player = inventory.player;
        this.grid = grid;
        // The server works out the result whenever the grid changes; the client's copy is sent it.
        addSlot(new ResultSlot(new Cells(NonNullList.withSize(1, ItemStack.EMPTY), () -> { })));
        Cells cells = new Cells(grid, data == null ? () -> { } : () -> {
            data.setDirty();
            updateResult();
        });
        for (int cell = 0; cell < GRID_SIZE; cell++) addSlot(new Slot(cells, cell, 30 + cell % 3 * 18, 80 + cell / 3 * 18));
        for (int slot = 9; slot < 36; slot++) addSlot(new Slot(inventory, slot, 8 + slot % 9 * 18, 140 + (slot / 9 - 1) * 18));
        for (int slot = 0; slot < 9; slot++) addSlot(new Slot(inventory, slot, 8 + slot * 18, 198));
    }

    /** The network stock the server last sent; a new map each time, so caches compare it by reference. */
    public Map<ItemKey, Long> committedRecipeInventory() {
        return committedRecipeInventory;
    }

    public void commitRecipeInventory(Map<ItemKey, Long> stock) {
        committedRecipeInventory = stock;
    }

    /** What the network could craft when the server last sent its stock. */
    public List<NetworkPackets.Craftable> committedCraftable() {
        return committedCraftable;
    }

    public void commitCraftable(List<NetworkPackets.Craftable> craftable) {
        committedCraftable = craftable;
    }

    /** What the server last said is missing for a craft request; empty once a request started a job. */
    public List<MissingIngredients.Missing<ItemKey>> committedMissingIngredients() {
        return committedMissingIngredients;
    }

    public void commitMissingIngredients(List<MissingIngredients.Missing<ItemKey>> missing) {
        committedMissingIngredients = missing;
    }

    @Override
    public boolean stillValid(Player player) {
        return node == null || NetworkManager.get(server).canAccess(player, node, true);
    }

    /**
     * A shift-click on a slot, as a crafting table's menu does it: the result goes into the inventory
     * (from the hotbar's end back) and crafts once, what finds no room dropped; a grid stack goes into
     * the inventory; an inventory stack goes into the grid, else between the rows and the hotbar.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        ItemStack taken = slot.getItem(), rest = taken.copy();
        int inventory = GRID_START + GRID_SIZE, hotbar = inventory + 27, end = hotbar + 9;
        boolean moved = index == 0 ? moveItemStackTo(rest, inventory, end, true)
                : index < inventory ? moveItemStackTo(rest, inventory, end, false)
                : moveItemStackTo(rest, GRID_START, inventory, false)
                        || (index < hotbar ? moveItemStackTo(rest, hotbar, end, false) : moveItemStackTo(rest, inventory, hotbar, false));
        if (!moved) return ItemStack.EMPTY;
        slot.set(index == 0 || rest.isEmpty() ? ItemStack.EMPTY : rest);
        if (index == 0) {
            slot.onTake(player, taken);
            if (!rest.isEmpty()) player.drop(rest, false);
        }
        return taken;
    }

    /** The network of the node the menu was opened on, as it is now; null on the client or once the node is gone. */
    public AstralNetwork network() {
        return node == null ? null : NetworkManager.get(server).networkAt(node);
    }

    /**
     * Does a click on an entry of the Nexus screen, as NexusEntryInput read it: PICKUP puts up to a
     * stack of the item on the empty cursor, QUICK_WITHDRAW moves up to a stack into the player's
     * inventory (what finds no room goes back), DEPOSIT puts the carried stack into the network (what
     * finds no room stays carried). Craft requests are not done here.
     */
    public void entryClicked(ServerPlayer player, NexusEntryInput.Action action, ItemKey item) {
        AstralNetwork network = network();
        if (network == null) return;
        int stack = item.sample().getMaxStackSize();
        switch (action) {
            case PICKUP -> {
                if (getCarried().isEmpty()) setCarried(network.extractTo(item, stack, node, NetworkPackets.Visual.TO_PLAYER));
            }
            case QUICK_WITHDRAW -> {
                ItemStack taken = network.extractTo(item, stack, node, NetworkPackets.Visual.TO_PLAYER);
                if (!player.getInventory().add(taken)) network.insertFrom(taken, node);
            }
            case DEPOSIT -> setCarried(network.insertFrom(getCarried(), node));
            default -> {
            }
        }
        broadcastChanges();
        sendRecipeInventory(player);
    }

    /** Sends the network's item stock, and what it can craft, to the player's copy of this menu. */
    public void sendRecipeInventory(ServerPlayer player) {
        AstralNetwork network = network();
        PacketDistributor.sendToPlayer(player, network == null ? new NetworkPackets.RecipeInventory(containerId, Map.of(), List.of())
                : new NetworkPackets.RecipeInventory(containerId, network.snapshot(), craftable(network, player)));
    }

    /**
     * One entry per item the network's catalog outputs, from its first recipe: a vanilla process
     * (a bare word) is its recipe type in the minecraft namespace. An item that only machines make
     * (a native or Mekanism process) is listed as NativeRecipeKnowledge lists the machine recipes
     * near the player, with the recipe's type, ingredients and workstation, when it lists the item.
     */
    private static List<NetworkPackets.Craftable> craftable(AstralNetwork network, ServerPlayer player) {
        Map<ItemKey, NetworkPackets.Craftable> craftable = new LinkedHashMap<>();
        List<CraftRecipe<ResourceKey>> catalog = network.crafting().catalogSnapshot(ItemStack.EMPTY);
        for (boolean machines : new boolean[] {false, true}) {
            if (machines) for (NativeRecipeKnowledge.Entry entry : NativeRecipeKnowledge.entries(player)) {
                ItemKey item = new ItemKey(entry.output());
                craftable.putIfAbsent(item, new NetworkPackets.Craftable(item, entry.type().toString(), entry.process(), entry.recipe().toString(), entry.ingredients()));
            }
            for (CraftRecipe<ResourceKey> recipe : catalog) {
                if (!(recipe.output() instanceof ItemKey item) || machines != (recipe.process().startsWith("native/") || recipe.process().startsWith("mekanism/"))) continue;
                String type = recipe.process().contains("/") ? recipe.process() : "minecraft:" + recipe.process();
                craftable.putIfAbsent(item, new NetworkPackets.Craftable(item, type, network.crafting().workstationLabel(recipe.id())));
            }
        }
        return List.copyOf(craftable.values());
    }

    /**
     * Asks the network to craft amount (one to a full stack) of the item for this menu's node, then
     * tells the player's copy what is missing (nothing when the job started) and the stock now.
     */
    public void requestCraft(ServerPlayer player, ItemStack item, int amount, String recipe) {
        AstralNetwork network = network();
        if (network == null || item.isEmpty()) return;
        amount = Math.clamp(amount, 1, item.getMaxStackSize());
        // A machine recipe is asked for as its listing resolves it now; one no longer listed crafts nothing.
        ItemStack target = recipe.isEmpty() ? item : NativeRecipeKnowledge.resolve(player, Identifier.tryParse(recipe), item);
        List<MissingIngredients.Missing<ItemKey>> missing = target.isEmpty() ? List.of(new MissingIngredients.Missing<>(List.of(new ItemKey(item)), "", amount))
                : network.crafting().request(node, target, amount);
        PacketDistributor.sendToPlayer(player, new NetworkPackets.CraftMissing(containerId, missing));
        sendRecipeInventory(player);
    }

    /**
     * Fills the grid for the most crafts of the recipe, up to amount, that the network covers: the
     * grid's items go back to the network first, then each cell takes its ingredient from the
     * storages. When the grid cannot be emptied or no craft is covered, the grid stays as it then is.
     */
    public void fill(ServerPlayer player, Identifier id, CraftingRecipe recipe, int amount) {
        AstralNetwork network = network();
        if (network != null && RecipeTransfers.supports(recipe) && returnGrid(network)) {
            Map<ItemKey, Long> stock = network.snapshot();
            List<List<ItemKey>> cells = RecipeTransfers.cells(recipe, new RecipeAvailabilityCache<>(stock, ItemKey::item), new HashMap<>());
            List<ItemKey> plan = null;
            int crafts = amount;
            for (; cells != null && crafts >= 1; crafts--) {
                plan = RecipeTransferPlan.assign(cells, stock, crafts, key -> key.sample().getMaxStackSize());
                if (plan != null) break;
            }
            if (plan != null) {
                for (int cell = 0; cell < GRID_SIZE; cell++) {
                    if (plan.get(cell) != null) slots.get(GRID_START + cell).set(network.extractTo(plan.get(cell), crafts, node, GRID_START + cell));
                }
                data.workspace(player.getUUID()).recipe = id.toString();
                data.setDirty();
            }
        }
        broadcastChanges();
        sendRecipeInventory(player);
    }

    /** Moves the grid's items into the network; false when some found no room (they stay in the grid). */
    private boolean returnGrid(AstralNetwork network) {
        for (int cell = 0; cell < GRID_SIZE; cell++) {
            Slot slot = slots.get(GRID_START + cell);
            if (slot.getItem().isEmpty()) continue;
            ItemStack rest = network.insertFrom(slot.getItem().copy(), node);
            slot.set(rest);
            if (!rest.isEmpty()) return false;
        }
        return true;
    }

    /**
     * Shows in the result slot what the grid crafts: the crafting recipe it matches, or where several
     * do, the one the player picked in Polymorph. Only the server works it out.
     */
    private void updateResult() {
        if (server == null) return;
        CraftingInput input = CraftingInput.of(3, 3, grid);
        Optional<RecipeHolder<CraftingRecipe>> recipe = PolymorphCompatibility.playerRecipe(this, input, player);
        if (recipe == null) recipe = server.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, player.level());
        slots.get(0).set(recipe.map(holder -> holder.value().assemble(input)).orElse(ItemStack.EMPTY));
    }

    /** The grid's result: taking it crafts once, as a crafting table's result does. */
    private final class ResultSlot extends Slot {
        ResultSlot(Container result) {
            super(result, 0, 124, 98);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        /**
         * Uses up one of each grid item; an item's crafting remainder takes its cell when that is
         * now empty, else goes to the player's inventory.
         */
        @Override
        public void onTake(Player player, ItemStack stack) {
            for (int cell = 0; cell < GRID_SIZE; cell++) {
                Slot slot = slots.get(GRID_START + cell);
                ItemStack item = slot.getItem();
                if (item.isEmpty()) continue;
                ItemStack remainder = RecipeCompat.remainder(item);
                slot.set(item.copyWithCount(item.getCount() - 1));
                if (remainder.isEmpty()) continue;
                if (slot.getItem().isEmpty()) slot.set(remainder);
                else player.getInventory().add(remainder);
            }
        }
    }

    /** Slots over a list of stacks; a change runs the given action. */
    private record Cells(NonNullList<ItemStack> items, Runnable changed) implements Container {
        @Override
        public int getContainerSize() {
            return items.size();
        }

        @Override
        public boolean isEmpty() {
            return items.stream().allMatch(ItemStack::isEmpty);
        }

        @Override
        public ItemStack getItem(int slot) {
            return items.get(slot);
        }

        @Override
        public ItemStack removeItem(int slot, int count) {
            ItemStack taken = ContainerHelper.removeItem(items, slot, count);
            if (!taken.isEmpty()) setChanged();
            return taken;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            return ContainerHelper.takeItem(items, slot);
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            items.set(slot, stack.isEmpty() ? ItemStack.EMPTY : stack);
        }

        @Override
        public void setChanged() {
            changed.run();
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }

        @Override
        public void clearContent() {
            items.clear();
            setChanged();
        }
    }
}
