/*
 * Builds a lookup from compiled method calls to short semantic names by reading the calls made
 * inside this class's own minecraft$ wrapper methods. Code elsewhere can then recognise a
 * Minecraft call by what it means, even when its compiled name differs. name and known look a
 * reference up first in the exact table, then through a cached search of the owner's supertypes.
 * runtimeNames works the other way: for a receiver class it lists every compiled name that carries
 * a given semantic. The table is built once during class initialisation and never changes
 * afterwards, while the two caches fill lazily and can be read from several threads.
 */
package com.talsatia.astralrepository.crafting;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluid;

/** Maps compiled Minecraft call signatures to the semantic names of the minecraft$ methods below. */
public final class NativeMinecraftCalls {
  private NativeMinecraftCalls() {}

  /**
   * Key for one call target: the owner as NativeBytecode reports it, the method name and the JVM
   * descriptor. Record equality lets it serve as a map key, and overloads with the same name stay
   * separate because their descriptors differ.
   */
  private record Signature(String owner, String name, String descriptor) {}

  /**
   * Filled by discover during class initialisation, before any lookup can run. If discover throws,
   * the class fails to initialise and every later use of it fails too.
   */
  private static final Map<Signature, String> NAMES = discover();

  /**
   * Caches the supertype search for each signature, misses included as empty, so a signature that
   * is absent from the table triggers class loading at most once. computeIfAbsent on a
   * ConcurrentHashMap runs inherited at most once per key, even under concurrent callers.
   */
  private static final Map<Signature, Optional<String>> INHERITED = new ConcurrentHashMap<>();

  /**
   * Returns the exact semantic if there is one, otherwise a semantic declared on a supertype of
   * the owner, otherwise the compiled name unchanged. Example: a call to Level.getRandom resolves
   * to worldRandom, and so does the same name and descriptor called on a subclass of Level.
   */
  public static String name(final NativeBytecode.Reference reference) {
    final Signature signature =
        new Signature(reference.owner(), reference.name(), reference.descriptor());
    final String exact = NAMES.get(signature);
    if (exact != null) return exact;
    return INHERITED.computeIfAbsent(signature, NativeMinecraftCalls::inherited).orElse(reference.name());
  }

  /**
   * True exactly when name would find a semantic rather than fall back. It shares the INHERITED
   * cache with name, so calling both for one reference searches only once.
   */
  public static boolean known(final NativeBytecode.Reference reference) {
    final Signature signature =
        new Signature(reference.owner(), reference.name(), reference.descriptor());
    return NAMES.containsKey(signature) || INHERITED.computeIfAbsent(signature, NativeMinecraftCalls::inherited).isPresent();
  }

  /**
   * Only table entries with the same name and descriptor can apply. The first of them whose
   * declared owner is the reference's owner or one of its supertypes wins. Candidates come from a
   * HashMap, so if two listed supertypes both match, which one is chosen is not fixed.
   */
  private static Optional<String> inherited(final Signature signature) {
    final List<Map.Entry<Signature, String>> candidates =
        NAMES.entrySet().stream()
            .filter(
                candidate ->
                    candidate.getKey().name().equals(signature.name())
                        && candidate.getKey().descriptor().equals(signature.descriptor()))
            .toList();
    // Returns before any class loading when no listed method shares the name and descriptor, which
    // is the usual case for unrelated calls.
    if (candidates.isEmpty()) return Optional.empty();
    try {
      final ClassLoader loader = NativeMinecraftCalls.class.getClassLoader();
      // Passing false loads the owner without running its static initialisers just for this check.
      final Class<?> owner = Class.forName(signature.owner(), false, loader);
      for (final Map.Entry<Signature, String> entry : candidates) {
        final Signature declared = entry.getKey();
        if (declared.name().equals(signature.name())
            && declared.descriptor().equals(signature.descriptor())
            && Class.forName(declared.owner(), false, loader).isAssignableFrom(owner))
          return Optional.of(entry.getValue());
      }
    } catch (final ClassNotFoundException | LinkageError ignored) {
      // An owner or candidate class that cannot be found or linked counts as no match, and that
      // empty result is cached like any other.
      return Optional.empty();
    }
    return Optional.empty();
  }

  /**
   * For each receiver class, maps a semantic to the compiled names of the table entries whose
   * owner the receiver extends or implements. ClassValue computes the map once per class and keeps
   * it associated with that class.
   */
  private static final ClassValue<Map<String, Set<String>>> RUNTIME_NAMES =
      new ClassValue<>() {
        @Override
        protected Map<String, Set<String>> computeValue(final Class<?> receiver) {
          final Map<String, Set<String>> result = new HashMap<>();
          NAMES.forEach(
              (signature, semantic) -> {
                try {
                  // Owners are resolved through the receiver's own class loader. A type that
                  // loader cannot see is skipped without failing the whole map.
                  final Class<?> contract =
                      Class.forName(signature.owner(), false, receiver.getClassLoader());
                  if (contract.isAssignableFrom(receiver))
                    result
                        .computeIfAbsent(semantic, ignored -> new LinkedHashSet<>())
                        .add(signature.name());
                } catch (final ClassNotFoundException | LinkageError ignored) {
                }
              });
          // Both the inner name sets and the outer map are copied into unmodifiable form, because
          // the computed value is cached and handed to every caller.
          final Map<String, Set<String>> immutable = new HashMap<>();
          result.forEach((name, values) -> immutable.put(name, Set.copyOf(values)));
          return Map.copyOf(immutable);
        }
      };

  /**
   * Always adds the semantic itself, so a caller searching reflectively tries both spellings, and
   * an unknown semantic yields just itself. Example: for ItemStack and getCraftingRemainingItem it
   * returns getCraftingRemainder and getCraftingRemainingItem. The copy is unmodifiable and its
   * iteration order is not fixed.
   */
  public static Set<String> runtimeNames(final Class<?> receiver, final String semantic) {
    final Set<String> names =
        new LinkedHashSet<>(RUNTIME_NAMES.get(receiver).getOrDefault(semantic, Set.of()));
    names.add(semantic);
    return Set.copyOf(names);
  }

  // Reads this class's own bytecode: each call made inside a minecraft$ method is named after it.
  private static Map<Signature, String> discover() {
    final Map<Signature, String> result = new HashMap<>();
    for (final NativeBytecode.Method method : NativeBytecode.inspect(NativeMinecraftCalls.class).methods()) {
      // Only methods carrying the prefix contribute, so the lookup methods above never add
      // entries.
      if (!method.name().startsWith("minecraft$")) continue;
      final String semantic = method.name().substring("minecraft$".length());
      for (final NativeBytecode.Reference reference : method.references()) {
        // Constructor calls are skipped, so creating an object inside a wrapper never gives a
        // constructor a semantic.
        if (reference.name().equals("<init>")) continue;
        final Signature signature =
            new Signature(reference.owner(), reference.name(), reference.descriptor());
        // One signature may appear in several wrappers only if they all give it the same semantic.
        // A conflicting second semantic throws IllegalStateException and aborts initialisation.
        final String old = result.putIfAbsent(signature, semantic);
        if (old != null && !old.equals(semantic))
          throw new IllegalStateException("Ambiguous compiled Minecraft semantic " + signature);
      }
    }
    // Kept immutable so that concurrent readers need no locking.
    return Map.copyOf(result);
  }

  // Item stack contract.
  private static boolean minecraft$isEmpty(final ItemStack stack) {
    // Each wrapper's name after the prefix becomes the semantic for the calls in its body. Here
    // the semantic matches the compiled name.
    return stack.isEmpty();
  }

  private static net.minecraft.world.item.Item minecraft$getItem(final ItemStack stack) {
    return stack.getItem();
  }

  private static int minecraft$getCount(final ItemStack stack) {
    return stack.getCount();
  }

  private static int minecraft$getMaxStackSize(final ItemStack stack) {
    return stack.getMaxStackSize();
  }

  private static ItemStack minecraft$copy(final ItemStack stack) {
    return stack.copy();
  }

  private static ItemStack minecraft$copyWithCount(final ItemStack stack, final int count) {
    return stack.copyWithCount(count);
  }

  private static boolean minecraft$is(
      final ItemStack stack, final TagKey<net.minecraft.world.item.Item> tag) {
    return stack.is(tag);
  }

  private static boolean minecraft$is(
      final ItemStack stack, final net.minecraft.world.item.Item item) {
    return stack.is(item);
  }

  private static void minecraft$shrink(final ItemStack stack, final int count) {
    stack.shrink(count);
  }

  private static void minecraft$grow(final ItemStack stack, final int count) {
    stack.grow(count);
  }

  private static void minecraft$setCount(final ItemStack stack, final int count) {
    stack.setCount(count);
  }

  private static Object minecraft$getCraftingRemainingItem(final ItemStack stack) {
    // Here the semantic and the compiled name differ: ItemStack.getCraftingRemainder is recorded
    // under getCraftingRemainingItem.
    return stack.getCraftingRemainder();
  }

  private static boolean minecraft$isEnchanted(final ItemStack stack) {
    return stack.isEnchanted();
  }

  private static boolean minecraft$has(
      final ItemStack stack,
      final net.minecraft.core.component.DataComponentType<?> type) {
    return stack.has(type);
  }

  private static <T> T minecraft$get(
      final ItemStack stack, final net.minecraft.core.component.DataComponentType<T> type) {
    return stack.get(type);
  }

  private static <T> T minecraft$set(
      final ItemStack stack,
      final net.minecraft.core.component.DataComponentType<T> type,
      final T value) {
    return stack.set(type, value);
  }

  private static <T> T minecraft$remove(
      final ItemStack stack, final net.minecraft.core.component.DataComponentType<T> type) {
    return stack.remove(type);
  }

  private static <T> T minecraft$getOrDefault(
      final ItemStack stack,
      final net.minecraft.core.component.DataComponentType<T> type,
      final T fallback) {
    return stack.getOrDefault(type, fallback);
  }

  private static int minecraft$getMaxDamage(final ItemStack stack) {
    return stack.getMaxDamage();
  }

  private static boolean minecraft$isDamageableItem(final ItemStack stack) {
    return stack.isDamageableItem();
  }

  private static void minecraft$setDamageValue(final ItemStack stack, final int value) {
    stack.setDamageValue(value);
  }

  private static int minecraft$flightDuration(
      final net.minecraft.world.item.component.Fireworks fireworks) {
    return fireworks.flightDuration();
  }

  private static List<?> minecraft$explosions(
      final net.minecraft.world.item.component.Fireworks fireworks) {
    return fireworks.explosions();
  }

  private static FireworkExplosion.Shape minecraft$shape(final FireworkExplosion explosion) {
    return explosion.shape();
  }

  private static IntList minecraft$colors(final FireworkExplosion explosion) {
    return explosion.colors();
  }

  private static IntList minecraft$fadeColors(final FireworkExplosion explosion) {
    return explosion.fadeColors();
  }

  private static boolean minecraft$hasTrail(final FireworkExplosion explosion) {
    return explosion.hasTrail();
  }

  private static boolean minecraft$hasTwinkle(final FireworkExplosion explosion) {
    return explosion.hasTwinkle();
  }

  private static ItemStack minecraft$enchantItem(
      final RandomSource random,
      final ItemStack input,
      final int level,
      final RegistryAccess registries,
      final Optional<? extends HolderSet<net.minecraft.world.item.enchantment.Enchantment>>
          candidates) {
    // A static call, so the recorded owner is EnchantmentHelper rather than any argument's type.
    return net.minecraft.world.item.enchantment.EnchantmentHelper.enchantItem(
        random, input, level, registries, candidates);
  }

  private static boolean minecraft$isEnchantable(final ItemStack stack) {
    return stack.isEnchantable();
  }

  // World and block-entity contract.
  private static BlockPos minecraft$above(final BlockPos position) {
    return position.above();
  }

  private static BlockEntity minecraft$getBlockEntity(
      final Level level, final BlockPos position) {
    return level.getBlockEntity(position);
  }

  private static RecipeManager minecraft$getRecipeManager(final MinecraftServer server) {
    return server.getRecipeManager();
  }

  private static Object minecraft$id(final net.minecraft.world.item.crafting.RecipeHolder<?> holder) {
    // The key comes from the descriptor of RecipeHolder.id as called here; the wrapper's Object
    // return type plays no part in it.
    return holder.id();
  }

  private static Identifier minecraft$parse(final String value) {
    return Identifier.parse(value);
  }

  private static int minecraft$nutrition(final net.minecraft.world.food.FoodProperties food) {
    return food.nutrition();
  }

  private static float minecraft$saturation(final net.minecraft.world.food.FoodProperties food) {
    return food.saturation();
  }

  private static boolean minecraft$isSame(
      final net.minecraft.world.level.material.Fluid fluid,
      final net.minecraft.world.level.material.Fluid other) {
    return fluid.isSame(other);
  }

  private static boolean minecraft$is(
      final net.minecraft.world.level.material.Fluid fluid,
      final TagKey<Fluid> tag) {
    return fluid.is(tag);
  }

  private static DyeColor minecraft$byId(final int id) {
    return DyeColor.byId(id);
  }

  private static RandomSource minecraft$worldRandom(final Level level) {
    // Records Level.getRandom under worldRandom, a semantic that is not the name of the compiled
    // method.
    return level.getRandom();
  }

  private static Iterable<MobEffectInstance> minecraft$getAllEffects(
      final net.minecraft.world.item.alchemy.PotionContents contents) {
    return contents.getAllEffects();
  }

  private static int minecraft$getDuration(final MobEffectInstance effect) {
    return effect.getDuration();
  }

  private static int minecraft$getAmplifier(final MobEffectInstance effect) {
    return effect.getAmplifier();
  }

  private static net.minecraft.world.item.crafting.RecipeType<?> minecraft$getType(
      final net.minecraft.world.item.crafting.Recipe<?> recipe) {
    return recipe.getType();
  }

  private static int minecraft$getCookingTime(final AbstractCookingRecipe recipe) {
    // The compiled accessor cookingTime is recorded under getCookingTime.
    return recipe.cookingTime();
  }

  private static float minecraft$getExperience(final AbstractCookingRecipe recipe) {
    // Likewise, the accessor experience is recorded under getExperience.
    return recipe.experience();
  }

  private static boolean minecraft$matches(
      final net.minecraft.world.item.crafting.Recipe recipe,
      final net.minecraft.world.item.crafting.RecipeInput input,
      final Level level) {
    return recipe.matches(input, level);
  }

  private static ItemStack minecraft$assemble(
      final net.minecraft.world.item.crafting.Recipe recipe,
      final net.minecraft.world.item.crafting.RecipeInput input,
      final net.minecraft.core.HolderLookup.Provider registries) {
    // Only the signature of the assemble call in this body is recorded; this wrapper's own
    // parameter list does not affect the key.
    return recipe.assemble(input);
  }

  private static net.minecraft.world.item.crafting.Recipe<?> minecraft$value(
      final net.minecraft.world.item.crafting.RecipeHolder<?> holder) {
    // This value wrapper and the next are kept apart because RecipeHolder.value and Holder.value
    // are separate signatures, both recorded under value.
    return holder.value();
  }

  private static Object minecraft$value(final net.minecraft.core.Holder<?> holder) {
    return holder.value();
  }

  private static RegistryAccess minecraft$registryAccess(final Level level) {
    return level.registryAccess();
  }

  // Enchantment contract.
  private static ItemEnchantments minecraft$getEnchantmentsForCrafting(final ItemStack stack) {
    return EnchantmentHelper.getEnchantmentsForCrafting(stack);
  }

  private static void minecraft$setEnchantments(
      final ItemStack stack, final ItemEnchantments enchantments) {
    EnchantmentHelper.setEnchantments(stack, enchantments);
  }

  private static void minecraft$set(
      final ItemEnchantments.Mutable enchantments,
      final net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment,
      final int level) {
    enchantments.set(enchantment, level);
  }

  private static void minecraft$upgrade(
      final ItemEnchantments.Mutable enchantments,
      final net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment,
      final int level) {
    enchantments.upgrade(enchantment, level);
  }

  private static int minecraft$getLevel(
      final ItemEnchantments.Mutable enchantments,
      final net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment) {
    return enchantments.getLevel(enchantment);
  }

  private static ItemEnchantments minecraft$toImmutable(
      final ItemEnchantments.Mutable enchantments) {
    return enchantments.toImmutable();
  }

  private static Set<net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment>>
      minecraft$keySet(final ItemEnchantments.Mutable enchantments) {
    return enchantments.keySet();
  }

  private static void minecraft$removeIf(
      final ItemEnchantments.Mutable enchantments,
      final Predicate<net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment>> predicate) {
    enchantments.removeIf(predicate);
  }

  private static Set<?> minecraft$entrySet(final ItemEnchantments enchantments) {
    return enchantments.entrySet();
  }

  private static <T> boolean minecraft$is(
      final net.minecraft.core.Holder<T> holder, final TagKey<T> tag) {
    return holder.is(tag);
  }

  private static int minecraft$calculateIncreasedRepairCost(final int cost) {
    // A static helper, so AnvilMenu is the recorded owner.
    return AnvilMenu.calculateIncreasedRepairCost(cost);
  }

  private static Set<net.minecraft.core.Holder<Enchantment>> minecraft$keySet(
      final ItemEnchantments enchantments) {
    return enchantments.keySet();
  }

  private static int minecraft$getLevel(
      final ItemEnchantments enchantments,
      final net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment) {
    return enchantments.getLevel(enchantment);
  }

  private static boolean minecraft$isValidRepairItem(
      final ItemStack input, final ItemStack material) {
    return input.isValidRepairItem(material);
  }

  private static boolean minecraft$canEnchant(
      final Enchantment enchantment, final ItemStack stack) {
    return enchantment.canEnchant(stack);
  }

  private static int minecraft$getAnvilCost(final Enchantment enchantment) {
    return enchantment.getAnvilCost();
  }

  private static boolean minecraft$areCompatible(
      final net.minecraft.core.Holder<Enchantment> first,
      final net.minecraft.core.Holder<Enchantment> second) {
    return Enchantment.areCompatible(first, second);
  }

  private static Enchantment.EnchantmentDefinition minecraft$definition(
      final Enchantment enchantment) {
    return enchantment.definition();
  }

  private static int minecraft$weight(final Enchantment.EnchantmentDefinition definition) {
    return definition.weight();
  }

  private static int minecraft$getMaxLevel(final Enchantment enchantment) {
    return enchantment.getMaxLevel();
  }

  private static boolean minecraft$test(
      final net.minecraft.world.item.crafting.Ingredient ingredient, final ItemStack stack) {
    return ingredient.test(stack);
  }

  private static boolean minecraft$isEmpty(
      final net.minecraft.world.item.crafting.Ingredient ingredient) {
    return ingredient.isEmpty();
  }

  private static ItemStack[] minecraft$getItems(
      final net.minecraft.world.item.crafting.Ingredient ingredient) {
    // Ingredient.items is recorded here under getItems; each element is wrapped in a new ItemStack
    // to build the returned array.
    return ingredient.items().map(ItemStack::new).toArray(ItemStack[]::new);
  }

  private static int minecraft$getDamageValue(final ItemStack stack) {
    return stack.getDamageValue();
  }

  private static BlockPos minecraft$getBlockPos(final BlockEntity entity) {
    return entity.getBlockPos();
  }

  private static Level minecraft$getLevel(final BlockEntity entity) {
    // BlockEntity.getLevel shares the semantic getLevel with the enchantment getLevel wrappers.
    // Their signatures differ, so discover accepts all of them.
    return entity.getLevel();
  }

  private static boolean minecraft$isRemoved(final BlockEntity entity) {
    return entity.isRemoved();
  }

  private static void minecraft$setChanged(final BlockEntity entity) {
    entity.setChanged();
  }

  // Runtime registries.
  private static net.minecraft.core.component.DataComponentPatch minecraft$getComponentsPatch(
      final ItemStack stack) {
    return stack.getComponentsPatch();
  }

  private static Optional<?> minecraft$getTag(
      final net.minecraft.core.Registry<net.minecraft.world.item.Item> registry,
      final TagKey<net.minecraft.world.item.Item> tag) {
    // The owner in the compiled call follows the receiver's static type. A call through Registry
    // and one through DefaultedRegistry are therefore different signatures, and each needs its own
    // wrapper to record get under getTag.
    return registry.get(tag);
  }

  private static Optional<?> minecraft$getTag(
      final net.minecraft.core.DefaultedRegistry<net.minecraft.world.item.Item> registry,
      final TagKey<net.minecraft.world.item.Item> tag) {
    return registry.get(tag);
  }

  private static Optional<?> minecraft$getRandomElement(
      final net.minecraft.core.HolderSet<net.minecraft.world.item.Item> values,
      final RandomSource random) {
    // For the same reason, HolderSet and HolderSet.Named each get a wrapper recording
    // getRandomElement.
    return values.getRandomElement(random);
  }

  private static Optional<?> minecraft$getRandomElement(
      final net.minecraft.core.HolderSet.Named<net.minecraft.world.item.Item> values,
      final RandomSource random) {
    return values.getRandomElement(random);
  }

  private static Object minecraft$getCraftingRemainingItem(final net.minecraft.world.item.Item item) {
    // Item.getCraftingRemainder gets the same semantic as the ItemStack call earlier. Its
    // signature differs, so discover does not treat the two as ambiguous.
    return item.getCraftingRemainder();
  }
}
