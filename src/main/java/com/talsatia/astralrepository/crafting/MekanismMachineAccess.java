/*
 * Resolves a block entity to a Mekanism machine handler by reflection, then reads its recipe type,
 * inventory identity, energy usage and resource containers. handler must be called first, and
 * every other public method takes its result. ports joins the handler's item, fluid, chemical and
 * energy containers with the roles read from its side configuration, and wraps each one in a Port.
 * A Port moves resources by calling the container's own transfer methods with Mekanism's Action
 * and MANUAL automation constants. Capabilities and usage fields found per class are cached in
 * ClassValue instances, so each class is inspected only once.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.ResourceKey;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.Direction;

public final class MekanismMachineAccess {
  // flags: bit 1 = input, bit 2 = output
  private record Role(int flags, Set<String> names) {
  }

  /**
   * A class is a candidate if it has any of the three capabilities. security is only true for
   * candidates that also expose a public validateSecurityIsPublic.
   */
  private record Surface(boolean lookup, boolean inventory, boolean multiblock, boolean security) {
    boolean candidate() {
      return lookup || inventory || multiblock;
    }
  }

  private static final ClassValue<Surface> SURFACES = new ClassValue<>() {
    @Override
    protected Surface computeValue(Class<?> type) {
      boolean lookup = MekanismRecipeDiscovery.implementsContract(type,
          "mekanism.common.recipe.lookup.IRecipeLookupHandler");
      boolean inventory = MekanismRecipeDiscovery.implementsContract(type,
          "mekanism.api.inventory.IMekanismInventory");
      boolean multiblock = methodExists(type, "getMultiblock");
      return new Surface(lookup, inventory, multiblock,
          (lookup || inventory || multiblock) && methodExists(type, "validateSecurityIsPublic"));
    }
  };

  /**
   * Looks only for a public method that takes no parameters.
   */
  private static boolean methodExists(Class<?> type, String name) {
    try {
      type.getMethod(name);
      return true;
    } catch (NoSuchMethodException absent) {
      return false;
    }
  }

  /**
   * Each of the four fields is looked for by walking from the class up through its superclasses.
   * The first class declaring it with the expected type is used: long for baseTotalUsage, double
   * for the rest. A field that is missing or cannot be accessed is left out of the map.
   */
  private static final ClassValue<Map<String, VarHandle>> USAGE_FIELDS = new ClassValue<>() {
    @Override
    protected Map<String, VarHandle> computeValue(Class<?> owner) {
      Map<String, VarHandle> result = new LinkedHashMap<>();
      for (String name : List.of("baseTotalUsage", "injectUsage",
          "gasPerTickMeanMultiplier", "chemicalPerTickMeanMultiplier")) {
        Class<?> valueType = name.equals("baseTotalUsage") ? long.class : double.class;
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
          try {
            result.put(name, MethodHandles.privateLookupIn(type, MethodHandles.lookup())
                .findVarHandle(type, name, valueType));
            break;
          } catch (ReflectiveOperationException ignored) {
          }
        }
      }
      return Map.copyOf(result);
    }
  };

  private MekanismMachineAccess() {
  }

  /**
   * Returns null for a null tile or one with no capabilities. When present,
   * validateSecurityIsPublic is called before anything else and its return value is ignored.
   */
  public static Object handler(Object tile) {
    if (tile == null) return null;
    Surface surface = SURFACES.get(tile.getClass());
    if (!surface.candidate()) return null;
    if (surface.security()) {
      MekanismRecipeDiscovery.invoke(tile, "validateSecurityIsPublic");
    }
    Object candidate = tile;
    if (surface.multiblock()) {
      candidate = MekanismRecipeDiscovery.invoke(candidate, "getMultiblock");
      // && binds tighter than ||, so this rejects a null multiblock, or one that has isFormed and
      // does not report TRUE; a multiblock without isFormed is accepted.
      if (candidate == null || MekanismRecipeDiscovery.hasMethod(candidate, "isFormed")
          && !Boolean.TRUE.equals(MekanismRecipeDiscovery.invoke(candidate, "isFormed"))) {
        return null;
      }
    }
    // Capabilities are checked again on the resolved object, because for multiblocks it is no
    // longer the tile. A lookup handler is returned directly. An inventory-only object qualifies
    // only if at least one slot passes isConverter.
    Surface resolved = SURFACES.get(candidate.getClass());
    if (resolved.lookup()) return candidate;
    if (resolved.inventory()) {
      Object slots = MekanismRecipeDiscovery.invoke(candidate, "getInventorySlots",
          new Class<?>[]{Direction.class}, new Object[]{null});
      if (slots instanceof List<?> nativeSlots && nativeSlots.stream().anyMatch(MekanismMachineAccess::isConverter)) {
        return candidate;
      }
    }
    return null;
  }

  /**
   * Returns the recipe type's registry name as a string, or an empty string when the handler has
   * no getRecipeType.
   */
  public static String process(Object handler) {
    return MekanismRecipeDiscovery.hasMethod(handler, "getRecipeType")
        ? MekanismRecipeDiscovery.invoke(MekanismRecipeDiscovery.invoke(handler, "getRecipeType"),
        "getRegistryName").toString()
        : "";
  }

  /**
   * A container counts as a converter when it has a fill-or-convert method and its worldSupplier
   * field, taken from the first class in the hierarchy that declares it, supplies a non-null
   * value. Any access failure returns false.
   */
  private static boolean isConverter(Object slot) {
    if (!MekanismRecipeDiscovery.hasMethod(slot, "fillTankOrConvert")
        && !MekanismRecipeDiscovery.hasMethod(slot, "fillContainerOrConvert")) {
      return false;
    }
    for (Class<?> type = slot.getClass(); type != null; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField("worldSupplier");
        field.setAccessible(true);
        Object supplier = field.get(slot);
        return supplier instanceof Supplier<?> source && source.get() != null;
      } catch (NoSuchFieldException ignored) {
      } catch (ReflectiveOperationException failure) {
        return false;
      }
    }
    return false;
  }

  /**
   * Uses the public UUID field inventoryID when it exists and is non-null, otherwise the handler
   * object itself. Two handlers that share an inventoryID therefore give equal identities.
   */
  public static Object identity(Object handler) {
    try {
      Object id = MethodHandles.publicLookup()
          .findVarHandle(handler.getClass(), "inventoryID", UUID.class)
          .get(handler);
      return id == null ? handler : id;
    } catch (ReflectiveOperationException ignored) {
      return handler;
    }
  }

  /**
   * baseTotalUsage wins when present, with a floor of 1. Otherwise ticks (getTicksRequired, or 200
   * without it) is multiplied by injectUsage and rounded up: 100 ticks at 0.25 gives 25, and 200
   * ticks at 0.001 gives ceil(0.2) = 1. With neither value the result is 200.
   */
  public static long usage(Object handler) {
    Map<String, Number> state = usageState(handler);
    if (state.containsKey("baseTotalUsage")) return Math.max(1L, state.get("baseTotalUsage").longValue());
    long ticks = state.getOrDefault("ticks", 200).longValue();
    return Math.max(1L, state.containsKey("injectUsage")
        ? (long) Math.ceil(ticks * state.get("injectUsage").doubleValue())
        : ticks);
  }

  /**
   * Holds whichever cached usage fields the class has, plus ticks when getTicksRequired exists;
   * the returned map cannot be modified.
   */
  public static Map<String, Number> usageState(Object handler) {
    Map<String, Number> state = new LinkedHashMap<>();
    USAGE_FIELDS.get(handler.getClass()).forEach((name, field) ->
        state.put(name, (Number) field.get(handler)));
    if (MekanismRecipeDiscovery.hasMethod(handler, "getTicksRequired")) {
      state.put("ticks", (Number) MekanismRecipeDiscovery.invoke(handler, "getTicksRequired"));
    }
    return Map.copyOf(state);
  }

  /**
   * Only getters that take a Direction are called, in this fixed order. Containers are tracked by
   * identity, so a container returned by two getters keeps the kind of the first.
   */
  public static List<Port> ports(Object handler) {
    Map<Object, Role> roles = roles(handler);
    List<Port> ports = new ArrayList<>();
    Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    for (String getter : List.of("getInventorySlots", "getFluidTanks", "getChemicalTanks",
        "getGasTanks", "getInfusionTanks", "getPigmentTanks", "getSlurryTanks",
        "getEnergyContainers")) {
      try {
        handler.getClass().getMethod(getter, Direction.class);
      } catch (NoSuchMethodException absent) {
        continue;
      }
      Object result = MekanismRecipeDiscovery.invoke(handler, getter,
          new Class<?>[]{Direction.class}, new Object[]{null});
      if (!(result instanceof List<?> containers)) continue;
      for (Object container : containers) {
        if (!seen.add(container)) continue;
        // A container with no entry in the side configuration defaults to flags 3, both input and
        // output, with no role names.
        Role role = roles.getOrDefault(container, new Role(3, Set.of()));
        // Every getter other than the item, fluid and energy ones maps to the kind chemical.
        String kind = getter.equals("getInventorySlots") ? "item"
            : getter.equals("getFluidTanks") ? "fluid"
            : getter.equals("getEnergyContainers") ? "energy" : "chemical";
        // A container configured as neither input nor output, including any energy container
        // listed in the side configuration, is skipped unless it is a converter.
        if (role.flags() == 0 && !isConverter(container)) continue;
        ports.add(new Port(container, kind, (role.flags() & 1) != 0,
            (role.flags() & 2) != 0, role.names()));
      }
    }
    return List.copyOf(ports);
  }

  /**
   * Reads the side configuration: for each transmission's config and each supported data type,
   * every listed container gets flags from canInput (1) and canOutput (2). The ENERGY type is
   * fixed at 0. Entries for the same container are merged by OR-ing the flags and joining the
   * names, so input on one type and output on another gives 3.
   */
  private static Map<Object, Role> roles(Object handler) {
    Map<Object, Role> result = new IdentityHashMap<>();
    if (!MekanismRecipeDiscovery.hasMethod(handler, "getConfig")) return result;
    Object component = MekanismRecipeDiscovery.invoke(handler, "getConfig");
    if (component == null) return result;
    for (Object transmission : (List<?>) MekanismRecipeDiscovery.invoke(component, "getTransmissions")) {
      Object config = MekanismRecipeDiscovery.callCompatible(component, "getConfig", transmission);
      if (config == null) continue;
      for (Object type : (Set<?>) MekanismRecipeDiscovery.invoke(config, "getSupportedDataTypes")) {
        Object info = MekanismRecipeDiscovery.callCompatible(config, "getSlotInfo", type);
        if (info == null) continue;
        String getter = MekanismRecipeDiscovery.hasMethod(info, "getSlots") ? "getSlots"
            : MekanismRecipeDiscovery.hasMethod(info, "getTanks") ? "getTanks" : null;
        if (getter == null) continue;
        // Because 0 ORs with nothing, an ENERGY listing never adds flags when merged with another
        // listing.
        int role = type instanceof Enum<?> mode && mode.name().equals("ENERGY") ? 0
            : (Boolean.TRUE.equals(MekanismRecipeDiscovery.invoke(info, "canInput")) ? 1 : 0)
            | (Boolean.TRUE.equals(MekanismRecipeDiscovery.invoke(info, "canOutput")) ? 2 : 0);
        // The role name is the enum constant's name, or toString for data types that are not
        // enums.
        String name = type instanceof Enum<?> mode ? mode.name() : type.toString();
        for (Object nativePort : (List<?>) MekanismRecipeDiscovery.invoke(info, getter)) {
          result.merge(nativePort, new Role(role, Set.of(name)),
              (a, b) -> {
                Set<String> names = new HashSet<>(a.names());
                names.addAll(b.names());
                return new Role(a.flags() | b.flags(), Set.copyOf(names));
              });
        }
      }
    }
    return result;
  }

  public static final class Port {
    public final Object nativePort;
    public final String kind;
    public final boolean input;
    public final boolean output;
    public final boolean converter;
    public final Set<String> semanticRoles;

    private final Object execute;
    private final Object simulate;
    private final Object manual;

    /**
     * The Action and AutomationType constants are looked up each time a Port is built. If the
     * classes or fields are missing, construction fails with IllegalStateException.
     */
    Port(Object nativePort, String kind, boolean input, boolean output, Set<String> roles) {
      this.nativePort = nativePort;
      this.kind = kind;
      this.input = input;
      this.output = output;
      this.semanticRoles = roles;
      converter = MekanismMachineAccess.isConverter(nativePort);
      try {
        Class<?> action = Class.forName("mekanism.api.Action");
        Class<?> automation = Class.forName("mekanism.api.AutomationType");
        execute = action.getField("EXECUTE").get(null);
        simulate = action.getField("SIMULATE").get(null);
        manual = automation.getField("MANUAL").get(null);
      } catch (ReflectiveOperationException failure) {
        throw new IllegalStateException("Missing native Mekanism resource actions", failure);
      }
    }

    /**
     * Items and chemicals both use getStack; only fluid and energy have their own getters.
     */
    public Object stack() {
      return MekanismRecipeDiscovery.invoke(nativePort,
          kind.equals("fluid") ? "getFluid" : kind.equals("energy") ? "getEnergy" : "getStack");
    }

    /**
     * Energy is converted from native units to network units; other kinds are returned unchanged.
     */
    public long amount() {
      long amount = MekanismResourceSupport.amount(stack());
      return kind.equals("energy") ? MekanismResourceSupport.energyToNetwork(amount) : amount;
    }

    /**
     * A container holding amount 0 has no key and returns null.
     */
    public ResourceKey key() {
      Object value = stack();
      return MekanismResourceSupport.amount(value) == 0 ? null : MekanismResourceSupport.key(value);
    }

    /**
     * Returns the amount accepted, in the caller's units: sending 100 with a remainder of 30
     * returns 70. Nothing is inserted unless the port is an input or a converter, and the key's
     * kind matches the port's kind.
     */
    public long insert(ResourceKey key, long amount, boolean simulated) {
      if ((!input && !converter) || !kind.equals(MekanismResourceSupport.kind(key))) {
        return 0;
      }
      if (kind.equals("energy")) {
        // Energy is converted to native units before transfer and back afterwards, so rounding in
        // either conversion affects the reported amount.
        long nativeAmount = MekanismResourceSupport.energyFromNetwork(amount);
        Object remainder = invokeTransfer("insert", nativeAmount, simulated);
        return MekanismResourceSupport.energyToNetwork(nativeAmount - MekanismResourceSupport.amount(remainder));
      }
      Object sample = MekanismResourceSupport.sample(key, amount);
      if (kind.equals("chemical")) {
        Object nativeStack = stack();
        // A chemical insert is refused when the sample and the current stack are not instances of
        // each other's class.
        if (!nativeStack.getClass().isInstance(sample) && !sample.getClass().isInstance(nativeStack)) return 0;
      }
      Object remainder = invokeTransfer(kind.equals("item") ? "insertItem" : "insert", sample, simulated);
      return amount - MekanismResourceSupport.amount(remainder);
    }

    /**
     * A non-positive request returns 0 without calling the container.
     */
    public long extract(long amount, boolean simulated) {
      if (amount <= 0) return 0;
      Object extracted = invokeTransfer(kind.equals("item") ? "extractItem" : "extract",
          kind.equals("energy") ? MekanismResourceSupport.energyFromNetwork(amount) : amount, simulated);
      long result = MekanismResourceSupport.amount(extracted);
      return kind.equals("energy") ? MekanismResourceSupport.energyToNetwork(result) : result;
    }

    /**
     * Picks the first public, non-bridge method with this name and three parameters whose first
     * parameter is primitive or accepts the argument. A Long is narrowed to int by Math.toIntExact
     * when the parameter is int, which throws on overflow. The second and third arguments are
     * simulate or execute plus MANUAL. If no method matches, it throws IllegalStateException.
     */
    private Object invokeTransfer(String name, Object amount, boolean simulated) {
      for (Method method : nativePort.getClass().getMethods()) {
        if (!method.getName().equals(name) || method.getParameterCount() != 3 || method.isBridge()) continue;
        Class<?>[] types = method.getParameterTypes();
        Object first = amount;
        if (amount instanceof Long value) {
          if (types[0] == int.class) first = Math.toIntExact(value);
          else if (types[0] == long.class) first = value;
        }
        if (types[0].isPrimitive() || types[0].isInstance(first)) {
          try {
            method.setAccessible(true);
            return method.invoke(nativePort, first, simulated ? simulate : execute, manual);
          } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Native Mekanism transfer failed", failure);
          }
        }
      }
      throw new IllegalStateException("Unsupported native transfer " + name
          + " for " + nativePort.getClass().getName());
    }

    /**
     * True when any non-static, non-primitive field anywhere in this container's class hierarchy
     * holds exactly the other container object. Unreadable fields are skipped. The check only
     * looks one way, so a.linksTo(b) can differ from b.linksTo(a).
     */
    public boolean linksTo(Port other) {
      for (Class<?> type = nativePort.getClass(); type != null; type = type.getSuperclass()) {
        for (Field field : type.getDeclaredFields()) {
          if (Modifier.isStatic(field.getModifiers())
              || field.getType().isPrimitive()) continue;
          try {
            field.setAccessible(true);
            if (field.get(nativePort) == other.nativePort) return true;
          } catch (ReflectiveOperationException | RuntimeException ignored) {
          }
        }
      }
      return false;
    }
  }
}
