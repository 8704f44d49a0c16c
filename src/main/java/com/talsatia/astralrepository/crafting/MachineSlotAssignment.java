/*
 * Assigns each ingredient its own distinct slot that the predicate accepts, using depth-first
 * backtracking over the slots in their given order. The result lists slots in ingredient order,
 * and null means no assignment was found within the step budget.
 */
package com.talsatia.astralrepository.crafting;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BiPredicate;

public final class MachineSlotAssignment {
  private MachineSlotAssignment() {}

  public static <T> List<Integer> assign(List<Integer> slots,
      List<T> ingredients,
      BiPredicate<Integer, T> accepts) {
    // The size check uses the raw slot list, before duplicates are removed. If duplicates leave
    // too few distinct slots, the search fails instead.
    if (ingredients.isEmpty() || ingredients.size() > 64 || ingredients.size() > slots.size()) {
      return null;
    }
    List<Integer> assigned = new ArrayList<>();
    // LinkedHashSet removes duplicate slots but keeps first-seen order, so earlier slots are
    // always tried first.
    List<Integer> unique = List.copyOf(new LinkedHashSet<>(slots));
    // The budget caps the number of backtracking steps.
    return visit(unique, ingredients, accepts, 0, assigned, new int[]{4096})
        ? List.copyOf(assigned) : null;
  }

  private static <T> boolean visit(List<Integer> slots,
      List<T> ingredients,
      BiPredicate<Integer, T> accepts,
      int index,
      List<Integer> assigned,
      int[] budget) {
    if (index == ingredients.size()) return true;
    for (int slot : slots) {
      // The single-element array shares one counter across all recursion levels. Every slot tried
      // counts, so once 4096 tries are used up, false propagates to the top and assign returns
      // null even if a valid assignment exists.
      if (--budget[0] < 0) return false;
      if (assigned.contains(slot) || !accepts.test(slot, ingredients.get(index))) continue;
      assigned.add(slot);
      if (visit(slots, ingredients, accepts, index + 1, assigned, budget)) {
        return true;
      }
      // Removes the slot taken at this depth so the next slot can be tried for the same
      // ingredient.
      assigned.remove(assigned.size() - 1);
    }
    return false;
  }
}
