/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.crafting;

/** A crafting grid's stacks, row by row, trimmed to the rows and columns that hold something. */
public final class CraftingInput implements RecipeInput {
    private final int width;
    private final int height;
    private final java.util.List<net.minecraft.world.item.ItemStack> items;

    private CraftingInput(int width, int height, java.util.List<net.minecraft.world.item.ItemStack> items) {
        this.width = width;
        this.height = height;
        this.items = items;
    }

    public static CraftingInput of(int width, int height, java.util.List<net.minecraft.world.item.ItemStack> items) {
        int left = width, right = -1, top = height, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (items.get(x + y * width).isEmpty()) continue;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
        }
        java.util.List<net.minecraft.world.item.ItemStack> trimmed = new java.util.ArrayList<>();
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) trimmed.add(items.get(x + y * width));
        }
        return right < 0 ? new CraftingInput(0, 0, java.util.List.of()) : new CraftingInput(right - left + 1, bottom - top + 1, trimmed);
    }

    public int width() { return width; }
    public int height() { return height; }
    @Override public int size() { return items.size(); }
    @Override public net.minecraft.world.item.ItemStack getItem(int index) { return items.get(index); }
    public net.minecraft.world.item.ItemStack getItem(int x, int y) { return items.get(x + y * width); }
}
