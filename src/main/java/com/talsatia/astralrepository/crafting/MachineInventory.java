/*
 * Wraps an inventory object of unknown type by looking up its getSlots, getStackInSlot, insertItem
 * and extractItem methods by reflection and calling them through one shared invoker. Two such
 * wrappers, one for input and one for output, are paired into a Boundary. find is the entry point,
 * and it returns null rather than throwing whenever a wrapper cannot be built, so callers must
 * null-check its result.
 */
package com.talsatia.astralrepository.crafting;

import java.lang.reflect.Method;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

final class MachineInventory {
  /**
   * fuelSlot is the slot index for fuel; find always sets it to -1.
   */
  record Boundary(Slots input, Slots output, int fuelSlot) {}

  static final class Slots {
    private final Object inventory;
    private final Method size;
    private final Method get;
    private final Method insert;
    private final Method extract;

    /**
     * All four methods are resolved up front, so an inventory missing any of them fails here with
     * ReflectiveOperationException instead of on a later call.
     */
    Slots(Object inventory) throws ReflectiveOperationException {
      this.inventory = inventory;
      size = method(inventory, "getSlots");
      get = method(inventory, "getStackInSlot", int.class);
      insert = method(inventory, "insertItem", int.class, ItemStack.class, boolean.class);
      extract = method(inventory, "extractItem", int.class, int.class, boolean.class);
    }

    int size() {
      return ((Number) call(size)).intValue();
    }

    ItemStack get(int slot) {
      return (ItemStack) call(get, slot);
    }

    ItemStack insert(int slot, ItemStack stack, boolean simulate) {
      return (ItemStack) call(insert, slot, stack, simulate);
    }

    /**
     * Always executes the extraction (simulate is false); unlike insert there is no dry-run form.
     */
    ItemStack extract(int slot, int count) {
      return (ItemStack) call(extract, slot, count, false);
    }

    /**
     * InvocationTargetException is a ReflectiveOperationException, so an exception thrown inside
     * the inventory method is also rethrown as IllegalStateException with the original as cause.
     */
    private Object call(Method method, Object... args) {
      try {
        return method.invoke(inventory, args);
      } catch (ReflectiveOperationException failure) {
        throw new IllegalStateException("Machine inventory operation failed", failure);
      }
    }
  }

  /**
   * Returns null for a null entity, a null input or output, or any lookup or runtime failure while
   * building the wrappers; the rule argument does not affect the result.
   */
  static Boundary find(BlockEntity entity,
      ProcessingRules.Rule rule,
      Object input,
      Object output) {
    if (entity == null) return null;
    try {
      return input == null || output == null
          ? null
          : new Boundary(new Slots(input), new Slots(output), -1);
    } catch (ReflectiveOperationException | RuntimeException unsupported) {
      return null;
    }
  }

  /**
   * getMethod on the runtime class finds only public methods, including inherited ones, so a
   * method the inventory declares non-public is reported as missing.
   */
  private static Method method(Object target, String name, Class<?>... parameters)
      throws ReflectiveOperationException {
    Method method = target.getClass().getMethod(name, parameters);
    method.setAccessible(true);
    return method;
  }
}
