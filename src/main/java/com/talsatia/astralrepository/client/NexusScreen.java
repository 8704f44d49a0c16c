package com.talsatia.astralrepository.client;

import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.crafting.MissingIngredients;
import com.talsatia.astralrepository.menu.NexusMenu;
import com.talsatia.astralrepository.network.NetworkPackets;
import com.talsatia.astralrepository.platform.network.PacketDistributor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The Nexus terminal's screen: the network's entries at the top, three rows at a time that the mouse
 * wheel scrolls, the 3x3 grid and its result below them, then the player's inventory. A click on an
 * entry is read by NexusEntryInput and done by the server; other clicks go to the menu's slots.
 */
public final class NexusScreen extends AbstractContainerScreen<NexusMenu> {
	/** The entries are laid out in rows of 18-pixel cells from this corner of the panel. */
	private static final int ENTRIES_X = 8;
	private static final int ENTRIES_Y = 18;
	private static final int COLUMNS = 9;
	private static final int ROWS = 3;
	/** What the last request lacked is listed in a column beside the grid, from this corner. */
	private static final int MISSING_X = 152;
	private static final int MISSING_Y = 80;
	private static final int MISSING_ROWS = 3;
	/** The rows of entries scrolled past. */
	private int scrolled;

	/**
	 * One entry: an item with the count held, whether it can be crafted, and the label of the
	 * process that crafts it (empty when it is not craftable).
	 */
	public record Entry(ItemKey item, long stored, boolean craftable, String process, String recipe, List<ItemStack> ingredients) {
		/** An entry of no particular recipe, whose ingredients are not shown. */
		public Entry(ItemKey item, long stored, boolean craftable, String process) {
			this(item, stored, craftable, process, "", List.of());
		}
	}

	public NexusScreen(NexusMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		imageHeight = 222;
	}

	/**
	 * The entries, one per item of the menu's recipe inventory in its order: the network's stock, with
	 * what the menu's slots hold (as RecipeTransfers counts it); then what the network can craft and
	 * holds none of. The first call on a menu asks the server for the network's stock. A craftable
	 * entry's label is its workstation's, else RecipeProcessLabels' for its recipe type; a machine
	 * recipe's entry carries the recipe and its ingredients.
	 */
	public List<Entry> entries() {
		Map<ItemKey, Long> stock = RecipeTransfers.inventory(menu);
		Map<ItemKey, NetworkPackets.Craftable> craftable = new LinkedHashMap<>();
		for (NetworkPackets.Craftable entry : menu.committedCraftable()) craftable.put(entry.item(), entry);
		List<Entry> entries = new ArrayList<>();
		stock.forEach((item, count) -> entries.add(entry(item, count, craftable.get(item))));
		craftable.forEach((item, entry) -> {
			if (!stock.containsKey(item)) entries.add(entry(item, 0, entry));
		});
		return entries;
	}

	private static Entry entry(ItemKey item, long stored, NetworkPackets.Craftable craftable) {
		return craftable == null ? new Entry(item, stored, false, "") : new Entry(item, stored, true,
				craftable.label().isBlank() ? RecipeProcessLabels.describe(craftable.type()) : craftable.label(), craftable.recipe(), craftable.ingredients());
	}

	@Override
	protected void renderBg(GuiGraphicsExtractor graphics, float partialTick, int mouseX, int mouseY) {
		graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
		graphics.fill(leftPos + ENTRIES_X - 1, topPos + ENTRIES_Y - 1, leftPos + ENTRIES_X - 1 + COLUMNS * 18,
				topPos + ENTRIES_Y - 1 + ROWS * 18, 0xFF8B8B8B);
	}

	/**
	 * The panel and slots, each shown entry's item with its count, what the last request lacked, and
	 * the tooltip of the entry under the pointer (a craftable entry's label, then the ingredients of
	 * its machine recipe).
	 */
	@Override
	public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		List<Entry> entries = entries();
		int first = scrolled * COLUMNS;
		for (int index = first; index < Math.min(entries.size(), first + COLUMNS * ROWS); index++) {
			ItemStack stack = entries.get(index).item().sample();
			int x = leftPos + ENTRIES_X + (index - first) % COLUMNS * 18;
			int y = topPos + ENTRIES_Y + (index - first) / COLUMNS * 18;
			graphics.renderItem(stack, x, y);
			graphics.renderItemDecorations(font, stack, x, y, String.valueOf(entries.get(index).stored()));
		}
		// What the last request lacked: each ingredient as its first alternative, with the count missing.
		List<MissingIngredients.Missing<ItemKey>> missing = menu.committedMissingIngredients();
		for (int index = 0; index < Math.min(missing.size(), MISSING_ROWS); index++) {
			ItemStack stack = missing.get(index).alternatives().getFirst().sample();
			graphics.renderItem(stack, leftPos + MISSING_X, topPos + MISSING_Y + index * 18);
			graphics.renderItemDecorations(font, stack, leftPos + MISSING_X, topPos + MISSING_Y + index * 18,
					String.valueOf(missing.get(index).count()));
		}
		Entry hovered = entryAt(entries, mouseX, mouseY);
		if (hovered != null) {
			List<Component> lines = new ArrayList<>(List.of(hovered.item().sample().getHoverName()));
			if (hovered.craftable()) {
				lines.add(Component.literal(hovered.process()));
				hovered.ingredients().forEach(ingredient -> lines.add(Component.literal(ingredient.getCount() + " x " + ingredient.getHoverName().getString())));
			}
			graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
		}
	}

	/**
	 * A click on an entry: taking and depositing are sent to the server, and so are requests to craft
	 * one of the item (SELECT_CRAFT) or a full stack (CRAFT_STACK).
	 */
	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		Entry entry = entryAt(entries(), mouseX, mouseY);
		if (entry == null) {
			return super.mouseClicked(mouseX, mouseY, button);
		}
		NexusEntryInput.Action action = NexusEntryInput.action(button, hasShiftDown(), !menu.getCarried().isEmpty(),
				entry.craftable(), entry.stored());
		switch (action) {
			case PICKUP, QUICK_WITHDRAW, DEPOSIT ->
					PacketDistributor.sendToServer(new NetworkPackets.EntryClick(menu.containerId, entry.item(), action));
			case SELECT_CRAFT -> PacketDistributor.sendToServer(new NetworkPackets.CraftRequest(menu.containerId, entry.item().sample(), 1, entry.recipe()));
			case CRAFT_STACK -> PacketDistributor.sendToServer(new NetworkPackets.CraftRequest(menu.containerId, entry.item().sample(),
					entry.item().sample().getMaxStackSize(), entry.recipe()));
			case NONE -> {
			}
		}
		return true;
	}

	/** The wheel moves the entries a row per notch, down to the row that shows the last entry. */
	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		int hidden = Math.max(0, Math.ceilDiv(entries().size(), COLUMNS) - ROWS);
		scrolled = Math.clamp(scrolled - (long) Math.signum(scrollY), 0, hidden);
		return true;
	}

	/** The entry in the cell under the pointer, or null. */
	private Entry entryAt(List<Entry> entries, double mouseX, double mouseY) {
		int column = (int) Math.floor((mouseX - leftPos - ENTRIES_X + 1) / 18);
		int row = (int) Math.floor((mouseY - topPos - ENTRIES_Y + 1) / 18);
		int index = (scrolled + row) * COLUMNS + column;
		return column < 0 || column >= COLUMNS || row < 0 || row >= ROWS || index >= entries.size() ? null : entries.get(index);
	}
}
