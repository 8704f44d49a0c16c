/*
 * Exercises NativeBytecode, which turns a class's bytes into a Shape holding the class name, its
 * parent, its fields and its methods, where each method lists its instructions and the references
 * it makes. The nested Sample class gives known content to inspect: a constant field, a static
 * field and an instance field read through getters, a method reference and a three-case switch.
 * The tests check three things. Parsed references must resolve back to live values.
 * Method-reference and switch targets must be followed to what they point at. The hierarchy must
 * climb superclasses, and bytes that are not a class must fail with IOException.
 */
package com.talsatia.astralrepository.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class NativeBytecodeTest {
    static class Base {
    }

    /**
     * Sample is the class under inspection, and its field values are what the references must read
     * back: LIMIT is 7, label is "seven" and count is 3.
     */
    static final class Sample extends Base {
        static final int LIMIT = 7;
        private static String label = "seven";
        private int count = 3;

        int count() { return count; }

        static String label() { return label; }

        static Supplier<String> task() { return Sample::label; }

        static int pick(int value) {
            switch (value) {
                case 1: return 10;
                case 2: return 20;
                case 3: return 30;
                default: return 0;
            }
        }
    }

    /**
     * Finds a method by name in Sample's parsed Shape; orElseThrow fails the test at once if the
     * name is absent, and Sample declares no overloads that could make the first match ambiguous.
     */
    private static NativeBytecode.Method method(String name) {
        return NativeBytecode.inspect(Sample.class).methods().stream().filter(m -> m.name().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void readsNamesConstantsAndFieldReadsThatResolveToLiveValues() {
        NativeBytecode.Shape shape = NativeBytecode.inspect(Sample.class);
        assertEquals(Sample.class.getName(), shape.name());
        assertEquals(Base.class.getName(), shape.parent());
        // LIMIT is static final with a literal value, so the parsed field itself is expected to
        // report 7 as its constant, without any class loading.
        assertEquals(7, shape.fields().stream().filter(f -> f.name().equals("LIMIT")).findFirst().orElseThrow().constant());

        NativeBytecode.Reference label = method("label").references().getFirst();
        // label() reads a static field, so its first reference is marked as a static read and
        // resolves through the class loader alone, with no instance.
        assertTrue(label.staticRead());
        assertEquals("seven", label.readStatic(Sample.class.getClassLoader()));
        NativeBytecode.Reference count = method("count").references().getFirst();
        // count() reads an instance field, so readInstance needs a Sample object and gives 3 from
        // the field initialiser, while asking for the same field as static is refused with
        // IllegalArgumentException.
        assertEquals(3, count.readInstance(new Sample()));
        assertThrows(IllegalArgumentException.class, () -> count.readStatic(Sample.class.getClassLoader()));
    }

    @Test
    void lambdasPointAtTheirTargetAndSwitchesAtTheirBranches() {
        // The method reference in task() must appear as a Reference tagged 0xBA that names label's
        // owner, name and descriptor, so callers can see which method the lambda targets.
        assertTrue(method("task").references().contains(
                new NativeBytecode.Reference(0xBA, Sample.class.getName(), "label", "()Ljava/lang/String;")));
        // The switch instruction carries a SwitchTargets constant that maps each case key to a
        // branch offset; the default branch is not keyed, so exactly 1, 2 and 3 come back.
        Map<Integer, Integer> targets = method("pick").instructions().stream()
                .filter(i -> i.constant() instanceof NativeBytecode.SwitchTargets)
                .map(i -> ((NativeBytecode.SwitchTargets) i.constant()).targets()).findFirst().orElseThrow();
        assertEquals(List.of(1, 2, 3), targets.keySet().stream().sorted().toList());
        // Each case branches to its own constant load (bipush 10, 20, 30).
        List<Object> loaded = targets.keySet().stream().sorted().map(key -> method("pick").instructions().stream()
                .filter(i -> i.offset() == targets.get(key)).findFirst().orElseThrow().constant()).toList();
        // Each target value equals some instruction's own offset, so the offsets are positions
        // within the method that can be looked up directly.
        assertEquals(List.of(10, 20, 30), loaded);
    }

    @Test
    void hierarchyWalksSuperclassesAndNonClassBytesAreRejected() {
        // The list starts with Sample and ends at Base, so Object is not included.
        assertEquals(List.of(Sample.class.getName(), Base.class.getName()),
                NativeBytecode.hierarchy(Sample.class).stream().map(NativeBytecode.Shape::name).toList());
        // Six bytes that are not a class file must make read throw IOException rather than return
        // a Shape.
        assertThrows(IOException.class, () -> NativeBytecode.read(new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5, 6})));
    }
}
