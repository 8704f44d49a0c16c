package com.talsatia.astralrepository.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RecipeTransferPlanTest {
    @Test
    void anEarlierCellMovesAsideForALaterOneAndEmptyCellsStayNull() {
        List<List<String>> cells = List.of(List.of("oak", "birch"), List.of(), List.of("oak"));
        assertEquals(Arrays.asList("birch", null, "oak"),
                RecipeTransferPlan.assign(cells, Map.of("oak", 1L, "birch", 1L), 1, key -> 64));
    }

    @Test
    void eachCellNeedsItsCraftsInStockAndInOneStack() {
        List<List<String>> twoCells = List.of(List.of("oak"), List.of("oak"));
        assertNull(RecipeTransferPlan.assign(twoCells, Map.of("oak", 3L), 2, key -> 64));
        assertEquals(List.of("oak", "oak"), RecipeTransferPlan.assign(twoCells, Map.of("oak", 4L), 2, key -> 64));
        assertNull(RecipeTransferPlan.assign(List.of(List.of("bucket")), Map.of("bucket", 5L), 2, key -> 1));
        assertNull(RecipeTransferPlan.assign(List.of(List.of("oak")), Map.of("oak", 5L), 0, key -> 64));
    }
}
