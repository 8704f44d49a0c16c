/*
 * Checks NativeMinecraftCalls, which maps a method reference found by NativeBytecode to the name
 * of its wrapper semantic, and maps a semantic name back to every method name that carries it on a
 * receiver. Machine holds one call per case, so each reference under test is the call made by one
 * Machine method. Known calls report the wrapper's name. Unknown calls keep their own name and are
 * reported as not known.
 */
package com.talsatia.astralrepository.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;

import org.junit.jupiter.api.Test;

class NativeMinecraftCallsTest {
    /** Stands for another mod's machine code, whose compiled calls are named. */
    static final class Machine {
        static Object leftover(ItemStack stack) { return stack.getCraftingRemainder(); }
        static int time(AbstractCookingRecipe recipe) { return recipe.cookingTime(); }
        static RandomSource random(ServerLevel level) { return level.getRandom(); }
        static String text(String value) { return value.trim(); }
    }

    /**
     * Takes the first reference of the named Machine method; each body is a single call, so that
     * reference is the call under test.
     */
    private static NativeBytecode.Reference call(String method) {
        return NativeBytecode.inspect(Machine.class).methods().stream().filter(m -> m.name().equals(method))
                .findFirst().orElseThrow().references().getFirst();
    }

    @Test
    void compiledCallsGetTheSemanticOfTheirWrapper() {
        // The call getCraftingRemainder is reported under the wrapper name
        // getCraftingRemainingItem, and cookingTime is reported under getCookingTime.
        assertEquals("getCraftingRemainingItem", NativeMinecraftCalls.name(call("leftover")));
        assertEquals("getCookingTime", NativeMinecraftCalls.name(call("time")));
        // String.trim has no semantic, so name falls back to the method's own name while known
        // stays false.
        NativeBytecode.Reference unknown = call("text");
        assertEquals("trim", NativeMinecraftCalls.name(unknown));
        assertFalse(NativeMinecraftCalls.known(unknown));
    }

    @Test
    void aCallOnASubclassFindsTheDeclaredOwnersSemanticButAForeignOwnerDoesNot() {
        NativeBytecode.Reference random = call("random");
        // The reference names ServerLevel, the receiver's type, and the lookup still finds the
        // worldRandom semantic through the owner that declares the method.
        assertEquals(ServerLevel.class.getName(), random.owner());
        assertEquals("worldRandom", NativeMinecraftCalls.name(random));
        // The same name and descriptor on String, or on an owner that cannot be found, match
        // nothing, so a match depends on the owner's type and not on the name alone.
        NativeBytecode.Reference foreign = new NativeBytecode.Reference(182, String.class.getName(), random.name(), random.descriptor());
        assertFalse(NativeMinecraftCalls.known(foreign));
        assertFalse(NativeMinecraftCalls.known(new NativeBytecode.Reference(182, "no.such.Owner", random.name(), random.descriptor())));
        assertTrue(NativeMinecraftCalls.known(random));
    }

    @Test
    void runtimeNamesListEveryMethodNameThatCarriesTheSemanticOnTheReceiver() {
        // The wrapper name and the receiver's own method name are both listed, since either may be
        // the name at run time; a semantic with no entry on String yields only the name given.
        assertEquals(Set.of("getCraftingRemainder", "getCraftingRemainingItem"),
                NativeMinecraftCalls.runtimeNames(ItemStack.class, "getCraftingRemainingItem"));
        assertEquals(Set.of("worldRandom", "getRandom"), NativeMinecraftCalls.runtimeNames(ServerLevel.class, "worldRandom"));
        assertEquals(Set.of("anything"), NativeMinecraftCalls.runtimeNames(String.class, "anything"));
    }
}
