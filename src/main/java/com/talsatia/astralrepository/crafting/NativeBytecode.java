/*
 * Parses a compiled class file into immutable records. The constant pool is decoded into an array
 * that every later lookup indexes; fields, methods and their bytecode instructions are then read
 * in file order, and the class-level BootstrapMethods attribute, which comes last, is used to
 * attach lambda implementation members to invokedynamic instructions. inspect caches one parsed
 * Shape per Class by reading its .class resource, and hierarchy collects Shapes up the superclass
 * chain. Reference can read the field that a getstatic or getfield instruction names, through a
 * private VarHandle lookup.
 */
package com.talsatia.astralrepository.crafting;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class NativeBytecode {
    private NativeBytecode() {
    }

    /**
     * A member named by an instruction. opcode is the instruction that used it, or 0xBA for lambda
     * members found through bootstrap methods; owner is a dotted class name and descriptor is the
     * raw JVM descriptor.
     */
    public record Reference(int opcode, String owner, String name, String descriptor) {
        public boolean staticRead() {
            // 178 is getstatic, so readStatic rejects every other opcode, putstatic included.
            return opcode == 178;
        }

        public Object readStatic(ClassLoader loader) {
            if (!staticRead()) throw new IllegalArgumentException("Not a static field read");
            try {
                Class<?> type = Class.forName(owner, false, loader);
                // A field descriptor is turned into a type by parsing it as the return type of a
                // no-argument method: "I" becomes "()I" and yields int.class.
                Class<?> fieldType = MethodType.fromMethodDescriptorString("()" + descriptor, loader).returnType();
                // privateLookupIn gives access to the owner's private fields. A refusal throws
                // IllegalAccessException, a ReflectiveOperationException, so it is wrapped below;
                // get returns primitives boxed.
                return MethodHandles.privateLookupIn(type, MethodHandles.lookup())
                        .findStaticVarHandle(type, name, fieldType)
                        .get();
            } catch (ReflectiveOperationException | LinkageError failure) {
                // A missing class, a field of another type and an access refusal all become this
                // one unchecked exception, with the cause kept.
                throw new IllegalStateException("Native field unavailable: " + owner + "." + name, failure);
            }
        }

        public Object readInstance(Object target) {
            // 180 is getfield. A null target throws NullPointerException at getClass, which the
            // catch below does not wrap.
            if (opcode != 180) throw new IllegalArgumentException("Not an instance field read");
            try {
                // The owner is resolved through the target's own loader, so owner must be visible
                // from it.
                ClassLoader loader = target.getClass().getClassLoader();
                Class<?> type = Class.forName(owner, false, loader);
                Class<?> fieldType = MethodType.fromMethodDescriptorString("()" + descriptor, loader).returnType();
                return MethodHandles.privateLookupIn(type, MethodHandles.lookup())
                        .findVarHandle(type, name, fieldType)
                        .get(target);
            } catch (ReflectiveOperationException | LinkageError failure) {
                throw new IllegalStateException("Native field unavailable: " + owner + "." + name, failure);
            }
        }
    }

    /**
     * constant is what constant() decodes from a ConstantValue attribute, or null without one;
     * signature is "" when there is no Signature attribute.
     */
    public record Field(String name, String descriptor, String signature, int access, Object constant) {
    }

    /**
     * Operands of an invokedynamic. bootstrap is a position in the class's BootstrapMethods
     * attribute, which read later uses to look up a lambda member.
     */
    public record Dynamic(int bootstrap, String name, String descriptor) {
    }

    public record SwitchTargets(Map<Integer, Integer> targets) {
        public SwitchTargets {
            // Map.copyOf makes the targets unmodifiable, but it does not keep the insertion order
            // the parser built.
            targets = Map.copyOf(targets);
        }
    }

    /**
     * offset is the opcode's byte position in the method's code. operand is a local slot, a pool
     * index or an absolute branch target depending on the opcode, and 0 when unused.
     */
    public record Instruction(int offset, int opcode, int operand, Object constant, Reference reference) {
    }

    public record Method(String name, String descriptor, String signature, int access, List<Instruction> instructions) {
        public Method {
            instructions = List.copyOf(instructions);
        }

        /**
         * Lists references in instruction order, skips instructions without one, and keeps
         * duplicates.
         */
        public List<Reference> references() {
            return instructions.stream()
                    .map(Instruction::reference)
                    .filter(Objects::nonNull)
                    .toList();
        }
    }

    public record Shape(String name, String parent, List<Field> fields, List<Method> methods) {
        public Shape {
            fields = List.copyOf(fields);
            methods = List.copyOf(methods);
        }

        /**
         * Unlike Method.references, this removes duplicates across all methods by record equality,
         * keeping each first occurrence.
         */
        public List<Reference> references() {
            return methods.stream()
                    .flatMap(method -> method.references().stream())
                    .distinct()
                    .toList();
        }
    }

    /**
     * A pool slot that holds indexes rather than a value. For tag 15, first is the reference kind
     * and second the member index; entries with one index leave second at 0.
     */
    private record PoolEntry(int tag, int first, int second) {
    }

    /**
     * Caches the parsed Shape per Class, so repeated inspect and hierarchy calls reuse it.
     */
    private static final ClassValue<Shape> CACHE = new ClassValue<>() {
        @Override
        protected Shape computeValue(Class<?> type) {
            // The leading slash makes the resource name absolute, and binary names keep '$', so a
            // nested Outer$Inner maps to its own Outer$Inner.class file.
            String resourceName = "/" + type.getName().replace('.', '/') + ".class";
            try (InputStream input = type.getResourceAsStream(resourceName)) {
                if (input == null) throw new IOException("Missing class resource " + resourceName);
                return read(input);
            } catch (IOException | RuntimeException failure) {
                // I/O errors and runtime errors from parsing, such as a bad cast in the pool, are
                // both rethrown unchecked with the class name.
                throw new IllegalStateException("Cannot inspect native contract " + type.getName(), failure);
            }
        }
    };

    public static Shape inspect(Class<?> type) {
        return CACHE.get(type);
    }

    /**
     * Walks only the superclass chain, root first, stopping before Object. Interfaces are not
     * visited, so an interface root yields just itself.
     */
    public static List<Shape> hierarchy(Class<?> root) {
        List<Shape> result = new ArrayList<>();
        Class<?> type = root;
        while (type != null && type != Object.class) {
            result.add(inspect(type));
            type = type.getSuperclass();
        }
        return List.copyOf(result);
    }

    /**
     * The caller owns source and closes it. Sections are read strictly in class-file order,
     * because each count decides where the next section starts.
     */
    public static Shape read(InputStream source) throws IOException {
        DataInputStream input = new DataInputStream(new BufferedInputStream(source));
        // The class-file magic number is checked; the minor and major version words after it are
        // skipped without any check.
        if (input.readInt() != 0xCAFEBABE) throw new IOException("Invalid class file");
        input.readUnsignedShort();
        input.readUnsignedShort();

        // Pool indexes start at 1, so slot 0 is never filled.
        int poolSize = input.readUnsignedShort();
        Object[] pool = new Object[poolSize];
        for (int index = 1; index < poolSize; index++) {
            int tag = input.readUnsignedByte();
            // Long and double entries take two slots; the value belongs to the first one.
            int slot = index;
            Object value = switch (tag) {
                // readUTF reads a two-byte length followed by modified UTF-8, which is the class
                // file's own string encoding.
                case 1 -> input.readUTF();
                case 3 -> input.readInt();
                case 4 -> input.readFloat();
                case 5 -> {
                    long constant = input.readLong();
                    index++;
                    yield constant;
                }
                case 6 -> {
                    double constant = input.readDouble();
                    index++;
                    yield constant;
                }
                // Tags with a single two-byte index: class, string, method type, module and
                // package.
                case 7, 8, 16, 19, 20 -> new PoolEntry(tag, input.readUnsignedShort(), 0);
                // Field, method and interface-method refs store a class index, then a NameAndType
                // index. NameAndType stores name, then descriptor; the dynamic tags store a
                // bootstrap index, then NameAndType.
                case 9, 10, 11, 12, 17, 18 -> new PoolEntry(tag, input.readUnsignedShort(), input.readUnsignedShort());
                case 15 -> new PoolEntry(tag, input.readUnsignedByte(), input.readUnsignedShort());
                // An unknown tag stops parsing, since its length cannot be derived and the rest of
                // the stream would be misaligned.
                default -> throw new IOException("Unknown constant-pool tag " + tag);
            };
            pool[slot] = value;
        }

        // The class access flags are skipped.
        input.readUnsignedShort();
        String name = className(pool, input.readUnsignedShort());
        int superIndex = input.readUnsignedShort();
        // Index 0 means there is no superclass, reported as an empty string.
        String superName = superIndex == 0 ? "" : className(pool, superIndex);
        int interfaces = input.readUnsignedShort();
        // Interface indexes are skipped, two bytes each, so Shape records no interfaces.
        input.skipNBytes(2L * interfaces);

        List<Field> fields = new ArrayList<>();
        int fieldCount = input.readUnsignedShort();
        for (int index = 0; index < fieldCount; index++) {
            int access = input.readUnsignedShort();
            String fieldName = utf(pool, input.readUnsignedShort());
            String descriptor = utf(pool, input.readUnsignedShort());
            // Every attribute is consumed to keep the stream aligned, although fields use only
            // Signature and ConstantValue.
            Map<String, byte[]> attributes = attributes(input, pool);
            fields.add(new Field(
                    fieldName,
                    descriptor,
                    signature(attributes, pool),
                    access,
                    attributes.containsKey("ConstantValue")
                            ? constant(pool, unsignedShort(attributes.get("ConstantValue"), 0))
                            : null));
        }

        List<Method> methods = new ArrayList<>();
        int methodCount = input.readUnsignedShort();
        for (int index = 0; index < methodCount; index++) {
            int access = input.readUnsignedShort();
            String methodName = utf(pool, input.readUnsignedShort());
            String descriptor = utf(pool, input.readUnsignedShort());
            Map<String, byte[]> attributes = attributes(input, pool);
            List<Instruction> instructions = List.of();
            // Methods without a Code attribute, such as abstract ones, keep an empty instruction
            // list.
            if (attributes.containsKey("Code")) {
                try (DataInputStream code = new DataInputStream(new ByteArrayInputStream(attributes.get("Code")))) {
                    // Code starts with two-byte max_stack and max_locals, skipped here, then a
                    // four-byte length. The exception table and nested attributes after the code
                    // bytes are ignored.
                    code.readUnsignedShort();
                    code.readUnsignedShort();
                    int length = code.readInt();
                    if (length < 0 || length > 65_535) throw new IOException("Invalid code length");
                    byte[] bytes = code.readNBytes(length);
                    if (bytes.length != length) throw new EOFException();
                    instructions = instructions(bytes, pool);
                }
            }
            methods.add(new Method(methodName, descriptor, signature(attributes, pool), access, instructions));
        }

        // Class attributes follow the methods in the file, so bootstrap data is known only now,
        // and methods already built are rebuilt to attach lambda members.
        Map<Integer, Reference> lambdas = lambdas(attributes(input, pool), pool);
        if (!lambdas.isEmpty()) {
            // An invokedynamic whose bootstrap position maps to a lambda gets that member as its
            // reference. Every other instruction passes through unchanged, including invokedynamic
            // with other bootstraps.
            methods = methods.stream()
                    .map(method -> new Method(method.name(), method.descriptor(), method.signature(), method.access(),
                            method.instructions().stream()
                                    .map(instruction -> instruction.constant() instanceof Dynamic dynamic
                                            && lambdas.containsKey(dynamic.bootstrap())
                                            ? new Instruction(instruction.offset(), instruction.opcode(),
                                            instruction.operand(), instruction.constant(),
                                            lambdas.get(dynamic.bootstrap()))
                                            : instruction)
                                    .toList()))
                    .toList();
        }

        return new Shape(name, superName, fields, methods);
    }

    private static String utf(Object[] pool, int index) throws IOException {
        // Rejects index 0, indexes out of range and slots holding anything other than decoded Utf8
        // text, such as an Integer entry.
        if (index <= 0 || index >= pool.length || !(pool[index] instanceof String value)) {
            throw new IOException("Invalid UTF constant");
        }
        return value;
    }

    private static String className(Object[] pool, int index) throws IOException {
        // Class entries point to an internal name with slashes, which become dots: java/util/List
        // gives java.util.List.
        if (pool[index] instanceof PoolEntry entry && entry.tag == 7) {
            return utf(pool, entry.first).replace('/', '.');
        }
        throw new IOException("Invalid class constant");
    }

    /**
     * Numbers and Utf8 text sit in the pool directly. String entries resolve to their text and
     * class entries to a dotted name; other index-only entries, such as method handles, yield
     * null.
     */
    private static Object constant(Object[] pool, int index) throws IOException {
        Object value = pool[index];
        if (value instanceof PoolEntry entry) {
            if (entry.tag == 8) return utf(pool, entry.first);
            if (entry.tag == 7) return className(pool, index);
            return null;
        }
        return value;
    }

    /**
     * Copies each attribute body into a map keyed by name, and a repeated name keeps the later
     * body. Lengths above 16,777,216 are refused before allocating, and a short read throws
     * EOFException.
     */
    private static Map<String, byte[]> attributes(DataInputStream input, Object[] pool) throws IOException {
        Map<String, byte[]> result = new HashMap<>();
        int count = input.readUnsignedShort();
        for (int index = 0; index < count; index++) {
            String name = utf(pool, input.readUnsignedShort());
            int length = input.readInt();
            if (length < 0 || length > 16_777_216) throw new IOException("Invalid attribute length");
            byte[] data = input.readNBytes(length);
            if (data.length != length) throw new EOFException();
            result.put(name, data);
        }
        return result;
    }

    private static String signature(Map<String, byte[]> attributes, Object[] pool) throws IOException {
        // A Signature attribute is one pool index to the generic signature text; without one the
        // result is "" rather than null.
        return attributes.containsKey("Signature") ? utf(pool, unsignedShort(attributes.get("Signature"), 0)) : "";
    }

    private static int unsignedShort(byte[] data, int offset) throws IOException {
        if (offset < 0 || offset + 2 > data.length) throw new EOFException();
        // Big-endian: bytes 0x01 0x02 give 258.
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    private static int integer(byte[] data, int offset) throws IOException {
        // Joins two big-endian halves into a signed int: 0xFF 0xFF 0xFF 0xFE gives -2, as negative
        // switch offsets and keys need.
        return (unsignedShort(data, offset) << 16) | unsignedShort(data, offset + 2);
    }

    /**
     * Keys are positions in the BootstrapMethods attribute, the same numbers that
     * Dynamic.bootstrap holds. Only bootstraps owned by LambdaMetafactory count; if several of
     * their arguments are method handles, the last one read wins.
     */
    private static Map<Integer, Reference> lambdas(Map<String, byte[]> attributes, Object[] pool) throws IOException {
        Map<Integer, Reference> result = new HashMap<>();
        if (!attributes.containsKey("BootstrapMethods")) return result;
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(attributes.get("BootstrapMethods")))) {
            int count = input.readUnsignedShort();
            for (int index = 0; index < count; index++) {
                // Each entry starts with a method-handle index. second is its member index, since
                // first is the reference kind.
                PoolEntry handle = (PoolEntry) pool[input.readUnsignedShort()];
                Reference bootstrap = memberReference(pool, handle.second, 0xBA);
                boolean supported = bootstrap.owner().equals("java.lang.invoke.LambdaMetafactory");
                int argumentCount = input.readUnsignedShort();
                // Arguments are read for every bootstrap, supported or not, so the stream stays
                // aligned with the next entry.
                for (int argument = 0; argument < argumentCount; argument++) {
                    Object value = pool[input.readUnsignedShort()];
                    if (supported && value instanceof PoolEntry entry && entry.tag == 15) {
                        result.put(index, memberReference(pool, entry.second, 0xBA));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Accepts only field, method and interface-method refs; their NameAndType entry supplies the
     * name and descriptor.
     */
    private static Reference memberReference(Object[] pool, int index, int opcode) throws IOException {
        if (!(pool[index] instanceof PoolEntry entry) || entry.tag < 9 || entry.tag > 11) {
            throw new IOException("Invalid member reference");
        }
        PoolEntry nameAndType = (PoolEntry) pool[entry.second];
        return new Reference(opcode,
                className(pool, entry.first),
                utf(pool, nameAndType.first),
                utf(pool, nameAndType.second));
    }

    /**
     * Decodes the code bytes linearly. Each pass reads one opcode at start and sets arguments to
     * the number of operand bytes after it; offset then advances by that count.
     */
    private static List<Instruction> instructions(byte[] bytes, Object[] pool) throws IOException {
        List<Instruction> result = new ArrayList<>();
        int offset = 0;
        while (offset < bytes.length) {
            int start = offset;
            int opcode = bytes[offset++] & 0xFF;
            int operand = 0;
            int arguments = 0;
            Object constant = null;
            Reference reference = null;

            if (opcode >= 0x02 && opcode <= 0x08) {
                // iconst_m1 to iconst_5: 0x02 gives -1 and 0x08 gives 5. The long, float and
                // double forms below count up the same way from their first opcode.
                constant = opcode - 0x03;
            } else if (opcode == 0x09 || opcode == 0x0A) {
                constant = (long) (opcode - 0x09);
            } else if (opcode >= 0x0B && opcode <= 0x0D) {
                constant = (float) (opcode - 0x0B);
            } else if (opcode == 0x0E || opcode == 0x0F) {
                constant = (double) (opcode - 0x0E);
            } else if (opcode == 0x10) {
                arguments = 1;
                // bipush's byte is sign-extended, so 0xFF gives -1.
                constant = (int) bytes[offset];
            } else if (opcode == 0x11) {
                arguments = 2;
                // The short cast sign-extends sipush: 0xFF 0xFE gives -2.
                constant = (int) (short) unsignedShort(bytes, offset);
            } else if (opcode >= 0x12 && opcode <= 0x14) {
                // ldc uses a one-byte pool index, while ldc_w and ldc2_w use two bytes.
                arguments = opcode == 0x12 ? 1 : 2;
                operand = arguments == 1 ? bytes[offset] & 0xFF : unsignedShort(bytes, offset);
                constant = constant(pool, operand);
            } else if ((opcode >= 0x15 && opcode <= 0x19) || (opcode >= 0x36 && opcode <= 0x3A)
                    || opcode == 0xA9 || opcode == 0xBC) {
                arguments = 1;
                // Loads, stores and ret take one unsigned slot byte; newarray takes one byte for
                // the element type.
                operand = bytes[offset] & 0xFF;
            } else if (opcode == 0x84) {
                arguments = 2;
                operand = bytes[offset] & 0xFF;
                // iinc keeps the slot in operand and the signed increment in constant.
                constant = (int) bytes[offset + 1];
            } else if ((opcode >= 0x99 && opcode <= 0xA8) || opcode == 0xC6 || opcode == 0xC7) {
                arguments = 2;
                // Stores the absolute target: a branch at offset 10 with bytes 0xFF 0xFA moves by
                // -6, to offset 4.
                operand = start + (short) unsignedShort(bytes, offset);
            } else if (opcode == 0xAA || opcode == 0xAB) {
                // Switch operands start at the next multiple of 4. For a tableswitch at 5: offset
                // is 6, padding 2, base 8. With low 1 and high 3 the table is 12 + 4 × 3 = 24
                // bytes, so arguments is 26 and the next instruction starts at 32.
                int padding = (4 - (offset % 4)) % 4;
                int base = offset + padding;
                // The default target, like every case target, is relative to the switch opcode's
                // own offset.
                operand = start + integer(bytes, base);
                Map<Integer, Integer> targets = new LinkedHashMap<>();
                if (opcode == 0xAA) {
                    int lower = integer(bytes, base + 4);
                    int upper = integer(bytes, base + 8);
                    // Computed as a long, so a huge high-minus-low range cannot overflow before it
                    // is compared with the code length.
                    long count = 12L + 4L * ((long) upper - lower + 1L);
                    if (upper < lower || count > bytes.length) throw new IOException("Invalid tableswitch");
                    for (long key = lower; key <= upper; key++) {
                        targets.put((int) key, start + integer(bytes, base + 12 + 4 * (int) (key - lower)));
                    }
                    arguments = padding + (int) count;
                } else {
                    int pairs = integer(bytes, base + 4);
                    // Eight bytes for the default and the pair count, then eight bytes for each
                    // key and target pair.
                    long count = 8L + 8L * pairs;
                    if (pairs < 0 || count > bytes.length) throw new IOException("Invalid lookupswitch");
                    for (int index = 0; index < pairs; index++) {
                        int key = integer(bytes, base + 8 + 8 * index);
                        int target = start + integer(bytes, base + 12 + 8 * index);
                        // A repeated key is rejected rather than replacing the earlier target.
                        if (targets.put(key, target) != null) {
                            throw new IOException("Duplicate lookupswitch key");
                        }
                    }
                    arguments = padding + (int) count;
                }
                constant = new SwitchTargets(targets);
            } else if (opcode >= 0xB2 && opcode <= 0xB9) {
                // getstatic through invokeinterface take a two-byte member index; the two extra
                // bytes of invokeinterface are skipped.
                arguments = opcode == 0xB9 ? 4 : 2;
                operand = unsignedShort(bytes, offset);
                reference = memberReference(pool, operand, opcode);
            } else if (opcode == 0xBA) {
                arguments = 4;
                operand = unsignedShort(bytes, offset);
                // first is the bootstrap position and second the NameAndType; the two trailing
                // zero bytes are skipped.
                PoolEntry entry = (PoolEntry) pool[operand];
                PoolEntry nameAndType = (PoolEntry) pool[entry.second];
                constant = new Dynamic(entry.first, utf(pool, nameAndType.first), utf(pool, nameAndType.second));
            } else if (opcode == 0xBB || opcode == 0xBD || opcode == 0xC0 || opcode == 0xC1) {
                arguments = 2;
                operand = unsignedShort(bytes, offset);
                // new, anewarray, checkcast and instanceof take a class index, decoded to a dotted
                // name.
                constant = className(pool, operand);
            } else if (opcode == 0xC4) {
                int widened = bytes[offset] & 0xFF;
                if (!((widened >= 0x15 && widened <= 0x19) || (widened >= 0x36 && widened <= 0x3A)
                        || widened == 0x84 || widened == 0xA9)) {
                    throw new IOException("Invalid wide instruction");
                }
                // The count includes the widened opcode byte: iinc takes a two-byte slot and a
                // two-byte increment, the others a two-byte slot. None of it is stored.
                arguments = widened == 0x84 ? 5 : 3;
            } else if (opcode == 0xC5) {
                // multianewarray takes a two-byte class index and one dimensions byte, none of
                // them decoded.
                arguments = 3;
            } else if (opcode == 0xC8 || opcode == 0xC9) {
                arguments = 4;
                // goto_w and jsr_w take a four-byte signed offset, made absolute like the short
                // branches.
                operand = start + integer(bytes, offset);
            } else if (opcode <= 0xC9) {
                // Remaining known opcodes take no operand bytes.
            } else {
                // Opcodes above 0xC9 are refused because their operand length cannot be derived.
                throw new IOException("Unknown instruction " + opcode);
            }
            // Checks, using long arithmetic, that the declared operand bytes lie inside the code
            // before the instruction is recorded.
            if ((long) offset + arguments > bytes.length) throw new EOFException();
            result.add(new Instruction(start, opcode, operand, constant, reference));
            offset += arguments;
        }
        return List.copyOf(result);
    }
}
