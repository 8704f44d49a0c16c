/*
 * Exposes machines and recipes from classes under com.enderio to the crafting service, reaching
 * them only through NativeContractAccess calls and NativeBytecode shape inspection rather than
 * direct references. machine() sorts a block entity into one of three Machine kinds: task-host
 * machines, configured crafters with a ghost crafting grid, and machines that cache a
 * fluid-container recipe. recipes() walks every stored recipe in the level and turns each
 * com.enderio recipe into zero or more Recipe entries, recording one or more Classification
 * decisions in audit as it goes. Each Recipe carries a Bound, TankBound or ConfiguredCraft
 * payload, and the matching Machine checks that payload in accepts() and uses it in ports() to
 * expose the right slots and tanks. Recipe-type discovery and the per-class fluid-machine check
 * are cached in static state shared by all instances.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.FluidKey;
import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.platform.fluids.FluidStack;
import com.talsatia.astralrepository.platform.items.IItemHandler;

import java.lang.invoke.MethodType;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluid;

public final class EnderIoBackend implements NativeMachineBackend {
	/**
	 * Per block-entity class result of findCachedFluidType. Optional.empty stores a negative
	 * answer, so a class that fails the check is not inspected again. Entries are never removed.
	 */
	private static final Map<Class<?>, Optional<StoredType>> CACHED_FLUID_TYPES = new HashMap<>();

	/**
	 * Classifications from the most recent recipes() call. The list is replaced as a whole at the
	 * end of that call and stays empty until the first call.
	 */
	private List<Classification> audit = List.of();

	@Override
	public String id() {
		return "enderio";
	}

	/**
	 * Values of the entity's fields whose type descriptor ends in MachineTaskHost; or mentions
	 * CraftingMachineTaskHost. An empty list means no task host. machine() then keeps only the
	 * hosts whose recipeType field holds a RecipeType.
	 */
	private static List<Object> hosts(Object entity) {
		return NativeContractAccess.fields(entity,
				field -> field.descriptor().endsWith("MachineTaskHost;") || field.descriptor().contains("CraftingMachineTaskHost"));
	}

	/**
	 * Each static field of the recipe holder whose generic signature is
	 * RecipeTypeSerializerPair<L...;> yields the recipe class named in that signature and the type
	 * from pair.type().get(). The first successful build is kept in the static storedTypes field.
	 * When neither holder class loads, List.of() is returned without caching, so the lookup runs
	 * again on the next call.
	 */
	private static List<StoredType> storedTypes() {
		if (storedTypes != null)
			return storedTypes;
		// Two holder class names are tried in turn. The same two-location fallback is used below
		// for the experience utility, the fluids holder and the block-entity registrations.
		Class<?> recipes = NativeContractAccess.optional("com.enderio.enderio.init.EIORecipes");
		if (recipes == null)
			recipes = NativeContractAccess.optional("com.enderio.machines.common.init.MachineRecipes");
		if (recipes == null)
			return List.of();
		List<StoredType> types = new ArrayList<>();
		for (NativeBytecode.Field field : NativeBytecode.inspect(recipes).fields()) {
			// group(1) is an internal name with slashes. For example, a signature containing
			// RecipeTypeSerializerPair<Lcom/a/B;... gives com/a/B, which is loaded as com.a.B.
			Matcher matcher = Pattern.compile("RecipeTypeSerializerPair<L([^;]+);").matcher(field.signature());
			if (!matcher.find())
				continue;
			Class<?> recipeClass = NativeContractAccess.optional(matcher.group(1).replace('/', '.'));
			Object pair = NativeContractAccess.staticField(recipes, field.name());
			Object holder = NativeContractAccess.call(pair, "type");
			Object type = NativeContractAccess.call(holder, "get");
			// A field whose recipe class cannot be loaded, or whose holder yields no type, is
			// skipped instead of failing the whole scan.
			if (recipeClass != null && type != null)
				types.add(new StoredType(type, recipeClass));
		}
		storedTypes = List.copyOf(types);
		return storedTypes;
	}

	private static StoredType cachedFluidType(Object entity) {
		return cachedFluidType(entity.getClass());
	}

	private static StoredType cachedFluidType(Class<?> entityClass) {
		// computeIfAbsent cannot store null, so the result is wrapped in an Optional. This lets a
		// class with no matching type be cached as well.
		return CACHED_FLUID_TYPES.computeIfAbsent(entityClass, key -> Optional.ofNullable(findCachedFluidType(key)))
				.orElse(null);
	}

	/**
	 * A stored type qualifies only when two conditions hold. First, its recipe class has a fluid
	 * field (SizedFluidIngredient or FluidStack) and a field named mode or isEmptying. Second, the
	 * entity's class hierarchy has a field whose generic signature mentions that recipe class and
	 * declares a serverTick method. The first qualifying type in storedTypes() order wins; null
	 * means none qualifies.
	 */
	private static StoredType findCachedFluidType(Class<?> entityClass) {
		for (StoredType type : storedTypes()) {
			NativeBytecode.Shape recipe = NativeBytecode.inspect(type.recipeClass);
			boolean structuredFluid = recipe.fields().stream()
					.anyMatch(field -> field.descriptor().endsWith("/SizedFluidIngredient;")
							|| field.descriptor().endsWith("/FluidStack;"));
			boolean mode = recipe.fields().stream().anyMatch(field -> field.name().equals("mode")
					|| field.name().equals("isEmptying"));
			if (!structuredFluid || !mode)
				continue;
			// Field signatures use slash-separated names, so the dotted class name is converted
			// before the contains test.
			String recipeOwner = type.recipeClass.getName().replace('.', '/');
			boolean cachesRecipe = NativeContractAccess.hierarchy(entityClass).stream()
					.flatMap(current -> NativeBytecode.inspect(current).fields().stream())
					.anyMatch(field -> field.signature().contains(recipeOwner));
			boolean cooperativeTick = NativeContractAccess.hierarchy(entityClass).stream()
					.flatMap(current -> NativeBytecode.inspect(current).methods().stream())
					.anyMatch(method -> method.name().equals("serverTick"));
			if (cachesRecipe && cooperativeTick)
				return type;
		}
		return null;
	}

	@Override
	public Object identityAt(ServerLevel level, BlockPos position) {
		BlockEntity entity = level.getBlockEntity(position);
		return entity != null && entity.getClass().getName().startsWith("com.enderio.")
				&& (!hosts(entity).isEmpty() || configuredCrafter(entity) || cachedFluidType(entity) != null) ? entity : null;
	}

	@Override
	public Machine machine(CraftingService.NetworkAccess access, GlobalPos position) {
		ServerLevel level = access.level().getServer().getLevel(position.dimension());
		// An unknown dimension or an unloaded chunk gives null, so no machine is built there.
		if (level == null || !level.hasChunkAt(position.pos()))
			return null;
		BlockEntity entity = level.getBlockEntity(position.pos());
		if (entity == null || !entity.getClass().getName().startsWith("com.enderio."))
			return null;
		// Hosts whose recipeType is not a RecipeType are dropped. If none remain, the entity falls
		// through to the crafter test and then the fluid test. That order (task host, configured
		// crafter, cached fluid) decides the kind when several checks would pass.
		List<Object> taskHosts = hosts(entity).stream()
				.filter(host -> NativeContractAccess.field(host, "recipeType") instanceof RecipeType<?>).toList();
		if (!taskHosts.isEmpty())
			return new TaskMachine(level, entity, taskHosts);
		if (configuredCrafter(entity))
			return new ConfiguredCrafter(level, entity);
		StoredType cachedFluid = cachedFluidType(entity);
		return cachedFluid == null ? null : new CachedFluidMachine(level, entity, cachedFluid);
	}

	/**
	 * Crafter test: the entity's recipe field must resolve to a stored entry whose type key is
	 * minecraft:crafting, and some class in the entity's hierarchy must declare craftItem. An
	 * unresolvable field gives false.
	 */
	private static boolean configuredCrafter(Object entity) {
		NativeRecipeSource.Entry stored = NativeRecipeSource.entry(NativeContractAccess.field(entity, "recipe"));
		return stored != null
				&& NativeRecipeSource.typeKey(stored.value()).toString().equals("minecraft:crafting")
				&& NativeBytecode.hierarchy(entity.getClass()).stream()
						.flatMap(shape -> shape.methods().stream())
						.anyMatch(method -> method.name().equals("craftItem"));
	}

	@Override
	public List<Recipe> recipes(CraftingService.NetworkAccess access, List<Machine> machines) {
		List<Recipe> recipes = new ArrayList<>();
		List<Classification> decisions = new ArrayList<>();
		for (NativeRecipeSource.Entry stored : NativeRecipeSource.entries(access.level())) {
			Object nativeRecipe = stored.value();
			// Recipes from other namespaces are skipped without any classification.
			if (!nativeRecipe.getClass().getName().startsWith("com.enderio."))
				continue;
			// Task recipes are those with a com.enderio class named MachineRecipe in their
			// hierarchy. Every other recipe takes the fluid-container branch below, which always
			// ends in continue.
			boolean task = NativeContractAccess.hierarchy(nativeRecipe.getClass()).stream()
					.anyMatch(type -> type.getSimpleName().equals("MachineRecipe")
							&& type.getName().startsWith("com.enderio."));
			if (!task) {
				Object fluidIngredient = NativeContractAccess.value(nativeRecipe, "fluid", "getFluid");
				Object mode = NativeContractAccess.value(nativeRecipe, "mode", "isEmptying");
				// The fluid-container branch needs a fluid value and a mode that is either an enum
				// or a Boolean. Anything else is recorded as native-condition.
				if (fluidIngredient == null || !(mode instanceof Enum<?>) && !(mode instanceof Boolean)) {
					decisions.add(new Classification(stored.id().toString(), nativeRecipe.getClass().getName(),
							"native-condition", "Manual, world-event or storage recipe outside native machine task execution"));
					continue;
				}
				Object rawItem = NativeContractAccess.value(nativeRecipe, "input", "getInput");
				Object rawOutput = NativeContractAccess.value(nativeRecipe, "output", "getOutput");
				if (!(rawItem instanceof Ingredient item) || !(rawOutput instanceof ItemStack output)) {
					decisions.add(new Classification(stored.id().toString(), nativeRecipe.getClass().getName(),
							"native-condition", "Manual, world-event or storage recipe outside native machine task execution"));
					continue;
				}
				try {
					List<CraftRecipe.Ingredient<ResourceKey>> inputs = new ArrayList<>();
					addInput(inputs, item, 1L, access.resourceSnapshot());
					// The amount comes from a plain FluidStack, or from amount/getAmount on a
					// sized ingredient. The 0 fallback is rejected at the check below.
					long amount = fluidIngredient instanceof FluidStack stack ? stack.getAmount()
							: NativeContractAccess.number(NativeContractAccess.value(fluidIngredient, "amount", "getAmount"), 0L);
					// An enum mode fills only when its constant is named FILL. The Boolean form is
					// the isEmptying flag, so filling is its negation: isEmptying true means an
					// emptying recipe.
					boolean fill = mode instanceof Enum<?> value ? value.name().equals("FILL") : !((Boolean) mode);
					// Alternatives are taken in the helper's preferred order. Only the first one
					// is used as the output when emptying.
					List<FluidStack> alternatives = fluidIngredient instanceof FluidStack stack ? List.of(stack.copy())
							: NativeContractAccess.list(NativeContractAccess.staticCall(
									NativeContractAccess.optional("com.enderio.enderio.foundation.util.SizedFluidIngredientHelper"),
									"getFluidStacksInPreferredOrder", fluidIngredient)).stream()
									.filter(FluidStack.class::isInstance).map(FluidStack.class::cast).toList();
					if (alternatives.isEmpty() || amount < 1)
						throw new IllegalArgumentException("Native fluid-container recipe has no fluid representation");
					Map<ResourceKey, Long> outputs = new LinkedHashMap<>();
					add(outputs, output);
					FluidKey outputFluid = null;
					// Filling adds one fluid ingredient that lists every distinct alternative at
					// the recipe amount, alongside the item input of count 1. Emptying instead
					// merges the first alternative into the outputs next to the item output.
					if (fill)
						inputs.add(new CraftRecipe.Ingredient<>(alternatives.stream().<ResourceKey> map(FluidKey::new)
								.distinct().toList(), amount));
					else {
						outputFluid = new FluidKey(alternatives.getFirst());
						outputs.merge(outputFluid, amount, Math::addExact);
					}
					String operation = fill ? "fill" : "empty";
					// Emptying profiles include the output fluid, so emptying recipes that yield
					// different fluids get different profiles. All filling recipes share one
					// profile.
					String profile = "enderio/native_fluid_container/" + operation
							+ (fill ? "" : "/" + NativeMachineAdapter.profile(access.level(), outputFluid));
					// Guaranteed and possible outputs share one map because nothing here is
					// chance-based. The TankBound payload keeps the stored type, which
					// CachedFluidMachine.accepts compares by identity.
					recipes.add(new Recipe("enderio:native_fluid_container/" + operation + "/" + stored.id(), profile,
							inputs, outputs, outputs, 5, 7_200, new TankBound(nativeRecipe, stored.type(), fill, outputFluid),
							false));
					decisions.add(new Classification(stored.id().toString(), nativeRecipe.getClass().getName(),
							"processing", "Native cached fluid-container conversion with protected input/output roles"));
				} catch (RuntimeException unsupported) {
					decisions.add(new Classification(stored.id().toString(), nativeRecipe.getClass().getName(),
							"unsupported-contract", unsupported.getMessage()));
				}
				continue;
			}
			try {
				// Candidates are the task machines given to this call whose hosts hold this exact
				// recipe type. An empty list is allowed for ordinary recipes.
				List<TaskMachine> candidates = machines.stream().filter(TaskMachine.class::isInstance)
						.map(TaskMachine.class::cast).filter(machine -> machine.acceptsType(stored.type())).toList();
				List<CraftRecipe.Ingredient<ResourceKey>> inputs = inputs(nativeRecipe, access.resourceSnapshot());
				// A recipe that reports a numeric getExpCost uses the legacy path. Its inputs
				// depend on a real machine's slots, so it cannot be projected without a candidate.
				boolean legacyExperience = NativeContractAccess.call(nativeRecipe, "getExpCost") instanceof Number;
				if (legacyExperience) {
					if (candidates.isEmpty()) {
						decisions.add(new Classification(stored.id().toString(), nativeRecipe.getClass().getName(),
								"awaiting-native-input", "Native legacy component binding requires its actual input container and filled soul stock"));
						continue;
					}
					// Only the first candidate's inventory shapes the inputs. An empty result
					// means some slot has no acceptable item in the snapshot.
					inputs = candidates.getFirst().completeLegacyInputs(nativeRecipe, inputs, access.resourceSnapshot());
					if (inputs.isEmpty()) {
						decisions.add(new Classification(stored.id().toString(), nativeRecipe.getClass().getName(),
								"awaiting-native-input", "Native component binding requires matching filled soul stock in its real input roles"));
						continue;
					}
				}
				// Evaluated so that unrepresentable guaranteed outputs fail early.
				outputs(nativeRecipe, access, false, null);
				Map<ResourceKey, Long> outputs = outputs(nativeRecipe, access, true, null);
				// The outputs check is done first, so a recipe with neither inputs nor outputs is
				// reported as having no collectable product.
				if (inputs.isEmpty() || outputs.isEmpty())
					decisions.add(new Classification(stored.id().toString(), nativeRecipe.getClass().getName(),
							"native-condition", outputs.isEmpty() ? "Native world-state effect has no collectable item/fluid product"
									: "No consumed-input recipe contract"));
				else {
					Object nativeOutputs = NativeContractAccess.value(nativeRecipe, "outputs", "getOutputs");
					// Outputs count as component-dependent when a craft method references
					// data-component or capability holders, or CompoundTag. In that case the
					// result must come from actually crafting sample inputs.
					boolean componentOutputs = NativeBytecode.inspect(nativeRecipe.getClass()).methods().stream()
							.filter(method -> method.name().equals("craft"))
							.flatMap(method -> method.references().stream())
							.anyMatch(reference -> reference.owner().endsWith("EIODataComponents")
									|| reference.owner().endsWith("EnderIOCapabilities")
									|| reference.owner().endsWith("EIOCapabilities")
									|| reference.owner().equals("net.minecraft.nbt.CompoundTag"));
					// Recipes exposing both reagents also have outputs that vary with the chosen
					// inputs, so they take the same enumeration path.
					boolean reagentTargets = NativeContractAccess.call(nativeRecipe, "firstReagent") != null
							&& NativeContractAccess.call(nativeRecipe, "secondReagent") != null;
					if (componentOutputs || reagentTargets) {
						// A singleton null list makes the loop run once without a machine.
						// previewInput then builds the input from the recipe's nested $Input
						// class.
						List<TaskMachine> candidatePools = candidates.isEmpty() ? Collections.singletonList(null) : candidates;
						int projected = 0;
						for (TaskMachine candidate : candidatePools) {
							// The count grows multiplicatively. With three inputs of four
							// alternatives each, 64 previews are tried for each candidate.
							for (List<ResourceKey> selection : combinations(inputs)) {
								Object preview = previewInput(nativeRecipe, candidate, selection, inputs);
								// A selection that cannot be previewed, or that the recipe
								// rejects, is skipped silently. Only recipes actually added are
								// counted in projected.
								if (preview == null || !NativeRecipeSource.matches(nativeRecipe, preview, access.level()))
									continue;
								Map<ResourceKey, Long> possibleOutputs = new LinkedHashMap<>();
								add(possibleOutputs, NativeContractAccess.call(nativeRecipe, "craft", preview,
										access.level().registryAccess()));
								if (possibleOutputs.isEmpty())
									continue;
								// Each ingredient is pinned to the chosen alternative with its
								// original count. For example, the selection [copper, water] over
								// inputs [[copper, iron] x2, [water] x1000] gives [copper] x2 and
								// [water] x1000.
								List<CraftRecipe.Ingredient<ResourceKey>> fixedInputs = new ArrayList<>();
								for (int index = 0; index < inputs.size(); index++)
									fixedInputs.add(new CraftRecipe.Ingredient<>(List.of(selection.get(index)),
											inputs.get(index).count()));
								// Uses ticks(), falling back to getBaseEnergyCost, then to 1, and
								// is never below 1.
								int baseTicks = (int) Math.max(1,
										NativeContractAccess.number(NativeContractAccess.call(nativeRecipe, "ticks"),
												NativeContractAccess.number(NativeContractAccess.call(nativeRecipe, "getBaseEnergyCost"), 1L)));
								Object setup = candidate == null ? new SetupConfiguration(List.of()) : candidate.setup(nativeRecipe);
								// The id profile combines the setup, the selection and the
								// outputs, so each variant gets its own id. The second argument
								// groups variants by recipe type and setup only.
								String profile = NativeMachineAdapter.profile(access.level(),
										List.of(immutableConfiguration(setup), selection, possibleOutputs));
								projected++;
								recipes.add(new Recipe("enderio:native_components/" + profile + "/" + stored.id(),
										BuiltInRegistries.RECIPE_TYPE.getKey(stored.type()) + "/setup/"
												+ NativeMachineAdapter.profile(access.level(), immutableConfiguration(setup)),
										fixedInputs, possibleOutputs, possibleOutputs, baseTicks,
										Math.max(7_200, baseTicks * 8), new Bound(nativeRecipe, stored.type(), setup), false));
							}
						}
						decisions.add(new Classification(stored.id().toString(), nativeRecipe.getClass().getName(),
								projected > 0 ? "processing" : "awaiting-native-input",
								projected > 0 ? "Exact native component or reagent-modifier output variants"
										: "Requires matching component-bearing inputs or a configured native template"));
						continue;
					}
					Set<Object> configurations = new LinkedHashSet<>();
					// Grinding data matters only when some output carries a chance. Each candidate
					// contributes its current grinding object, and the set drops duplicates that
					// are equal.
					if (nativeOutputs instanceof List<?> values && values.stream()
							.anyMatch(value -> NativeContractAccess.call(value, "chance") instanceof Number))
						for (TaskMachine candidate : candidates)
							configurations.add(candidate.grinding());
					// Without chance outputs or candidates, one empty-string configuration is
					// used. TaskMachine.accepts treats that configuration as matching any grinding
					// state.
					if (configurations.isEmpty())
						configurations.add("");
					for (Object configuration : configurations) {
						// Guaranteed and possible outputs are computed with this configuration's
						// multipliers. The final Recipe argument is true only when the two maps
						// differ.
						Map<ResourceKey, Long> guaranteed = outputs(nativeRecipe, access, false, configuration);
						Map<ResourceKey, Long> possible = outputs(nativeRecipe, access, true, configuration);
						// Same tick rule as above, with an extra floor of 1 applied to the
						// energy-cost fallback.
						int ticks = (int) Math.max(1L, NativeContractAccess.number(
								NativeContractAccess.call(nativeRecipe, "ticks"),
								Math.max(1L, NativeContractAccess.number(NativeContractAccess.call(nativeRecipe, "getBaseEnergyCost"), 1L))));
						String profile = NativeMachineAdapter.profile(access.level(), immutableConfiguration(configuration));
						recipes.add(new Recipe("enderio:native/" + profile + "/" + stored.id(),
								BuiltInRegistries.RECIPE_TYPE.getKey(stored.type()) + "/profile/" + profile, inputs,
								guaranteed, possible, ticks, Math.max(7_200, ticks * 8),
								new Bound(nativeRecipe, stored.type(), configuration), !guaranteed.equals(possible)));
					}
					decisions.add(new Classification(stored.id().toString(), nativeRecipe.getClass().getName(),
							"processing", "Native counted inputs, item/fluid outputs and task-host recipe association"));
				}
			} catch (RuntimeException unsupported) {
				decisions.add(new Classification(stored.id().toString(), nativeRecipe.getClass().getName(),
						"unsupported-contract", unsupported.getMessage()));
			}
		}
		// Each configured crafter adds at most one recipe, built from its current ghost grid. Null
		// means the grid does not match its stored crafting recipe.
		for (Machine machine : machines)
			if (machine instanceof ConfiguredCrafter crafter) {
				Recipe recipe = crafter.recipe();
				if (recipe != null) {
					recipes.add(recipe);
					decisions.add(new Classification(recipe.id(), "native-configured-crafting", "processing",
							"Native ghost template, registered crafting recipe, input/output layout and real output buffer"));
				}
			}
		// Both lists are copied so later edits to the working lists cannot leak into audit or into
		// the result.
		audit = List.copyOf(decisions);
		return List.copyOf(recipes);
	}

	/**
	 * Collects item ingredients, then an optional fluid ingredient, then an optional
	 * experience-fluid ingredient, in that order. The available snapshot widens item alternatives,
	 * and each item ingredient must resolve to at least one key or the call throws.
	 */
	private static List<CraftRecipe.Ingredient<ResourceKey>> inputs(Object nativeRecipe, Map<ResourceKey, Long> available) {
		List<CraftRecipe.Ingredient<ResourceKey>> inputs = new ArrayList<>();
		Object values = NativeContractAccess.value(nativeRecipe, "inputs", "getInputs");
		// Each element is either a bare Ingredient counted as 1, or a wrapper exposing
		// ingredient() and count(). Elements of any other shape are ignored. An absent or empty
		// list falls back to the generic ingredient list.
		if (values instanceof List<?> collection && !collection.isEmpty()) {
			for (Object value : collection) {
				if (value instanceof Ingredient ingredient)
					addInput(inputs, ingredient, 1L, available);
				else {
					Object nested = NativeContractAccess.call(value, "ingredient");
					if (nested instanceof Ingredient ingredient)
						addInput(inputs, ingredient,
								NativeContractAccess.number(NativeContractAccess.call(value, "count"), 1L), available);
				}
			}
		} else {
			for (Ingredient ingredient : NativeRecipeSource.ingredients(nativeRecipe))
				addInput(inputs, ingredient, 1L, available);
		}
		Object fluid = NativeContractAccess.call(nativeRecipe, "input");
		Object amount = fluid == null ? null : NativeContractAccess.call(fluid, "amount");
		// A fluid input needs a numeric amount and a FluidStack array from getFluids. Empty stacks
		// are dropped, and the ingredient is added only if some fluid remains.
		if (amount instanceof Number count) {
			Object fluids = NativeContractAccess.call(fluid, "getFluids");
			if (fluids instanceof FluidStack[] stacks) {
				List<ResourceKey> fluidKeys = Arrays.stream(stacks).filter(stack -> !stack.isEmpty())
						.<ResourceKey> map(FluidKey::new).distinct().toList();
				if (!fluidKeys.isEmpty())
					inputs.add(new CraftRecipe.Ingredient<>(fluidKeys, count.longValue()));
			}
		}
		Object legacyExperience = NativeContractAccess.value(nativeRecipe, "experience", "getExpCost");
		// Experience counts as an input only when it is an Integer level count and a craft method
		// references a capabilities holder.
		if (legacyExperience instanceof Integer levels
				&& NativeBytecode.inspect(nativeRecipe.getClass()).methods().stream()
						.anyMatch(method -> method.name().equals("craft") && method.references().stream()
								.anyMatch(reference -> reference.owner().endsWith("EnderIOCapabilities")
										|| reference.owner().endsWith("EIOCapabilities")))) {
			Class<?> experience = NativeContractAccess.optional("com.enderio.enderio.foundation.util.ExperienceUtil");
			if (experience == null)
				experience = NativeContractAccess.optional("com.enderio.base.common.util.ExperienceUtil");
			// Levels are converted to a fluid amount by the helper. A non-numeric result falls
			// back to 0, which skips the ingredient.
			long xpAmount = NativeContractAccess.number(NativeContractAccess.staticCall(experience, "getFluidFromLevel", levels), 0L);
			Object xpFluid = xpFluid();
			if (xpAmount > 0L && xpFluid instanceof Fluid experienceFluid)
				inputs.add(new CraftRecipe.Ingredient<>(List.of(new FluidKey(new FluidStack(experienceFluid, 1))), xpAmount));
		}
		return List.copyOf(inputs);
	}

	/**
	 * Cartesian product of every ingredient's alternatives. For example, [[a, b], [c]] gives [a,
	 * c] and [b, c]. No ingredients at all give one empty selection.
	 */
	private static List<List<ResourceKey>> combinations(List<CraftRecipe.Ingredient<ResourceKey>> inputs) {
		List<List<ResourceKey>> results = new ArrayList<>();
		combinations(inputs, 0, new ArrayList<>(), results);
		return results;
	}

	private static void combinations(List<CraftRecipe.Ingredient<ResourceKey>> inputs, int index, List<ResourceKey> prefix,
			List<List<ResourceKey>> results) {
		if (index == inputs.size()) {
			results.add(List.copyOf(prefix));
			return;
		}
		for (ResourceKey candidate : inputs.get(index).alternatives()) {
			prefix.add(candidate);
			combinations(inputs, index + 1, prefix, results);
			// Backtracking: the alternative is removed after recursing, so the shared prefix can
			// be reused for the next one. Each result is copied at the leaf.
			prefix.removeLast();
		}
	}

	/**
	 * Builds a native recipe-input object for the selection. It uses the machine's own
	 * createRecipeInput result as a template when there is one. Failing that, it tries the legacy
	 * container, then the recipe's nested $Input class. Returns null when no input class is
	 * available.
	 */
	private static Object previewInput(Object recipe, TaskMachine machine, List<ResourceKey> selected,
			List<CraftRecipe.Ingredient<ResourceKey>> required) {
		Object template = machine == null ? null : NativeContractAccess.call(machine.entity, "createRecipeInput");
		if (template == null && machine != null) {
			Object legacy = machine.legacyPreview(recipe, selected, required);
			if (legacy != null)
				return legacy;
		}
		Class<?> inputClass = template == null ? NativeContractAccess.optional(recipe.getClass().getName() + "$Input")
				: template.getClass();
		if (inputClass == null)
			return null;
		List<ItemStack> items = new ArrayList<>();
		List<FluidStack> fluids = new ArrayList<>();
		for (int i = 0; i < selected.size(); i++) {
			ResourceKey key = selected.get(i);
			long count = required.get(i).count();
			if (key instanceof ItemKey item)
				items.add(item.sample().copyWithCount(Math.toIntExact(count)));
			if (key instanceof FluidKey fluid)
				fluids.add((FluidStack) MekanismResourceSupport.sample(fluid, count));
		}
		List<Object> arguments = new ArrayList<>();
		int item = 0;
		int fluid = 0;
		// Arguments follow the declared order of the instance fields. Item and fluid fields take
		// the selected stacks in order, then template copies, then empty stacks. A List field
		// receives every selected item, an int field receives 1, and any other field receives the
		// template's value or null.
		for (NativeBytecode.Field field : NativeBytecode.inspect(inputClass).fields()) {
			if ((field.access() & Modifier.STATIC) != 0)
				continue;
			Object original = template == null ? null : NativeContractAccess.field(template, field.name());
			if (field.descriptor().equals("Lnet/minecraft/world/item/ItemStack;"))
				arguments.add(item < items.size() ? items.get(item++)
						: original instanceof ItemStack stack ? stack.copy() : ItemStack.EMPTY);
			else if (field.descriptor().endsWith("/FluidStack;"))
				arguments.add(fluid < fluids.size() ? fluids.get(fluid++)
						: original instanceof FluidStack stack ? stack.copy() : FluidStack.EMPTY);
			else if (field.descriptor().equals("Ljava/util/List;"))
				arguments.add(items);
			else if (field.descriptor().equals("I"))
				arguments.add(1);
			else
				arguments.add(original);
		}
		return NativeContractAccess.construct(inputClass, arguments.toArray());
	}

	private static void addInput(List<CraftRecipe.Ingredient<ResourceKey>> inputs, Ingredient ingredient, long count,
			Map<ResourceKey, Long> available) {
		// An empty ingredient adds nothing, so it does not shift later ingredient positions away
		// from consumed slots.
		if (ingredient.isEmpty())
			return;
		// Listed items come first, then snapshot items the ingredient accepts. This catches
		// stocked stacks whose components differ from the listed ones. The linked set removes
		// duplicates while keeping that order.
		Set<ResourceKey> values = new LinkedHashSet<>();
		for (ItemStack stack : ingredient.items().map(ItemStack::new).toArray(ItemStack[]::new))
			if (!stack.isEmpty())
				values.add(new ItemKey(stack));
		for (ResourceKey key : available.keySet())
			if (key instanceof ItemKey item && ingredient.test(item.sample()))
				values.add(key);
		// Throws when neither the ingredient's own items nor the stock offer a key. Callers turn
		// this into an unsupported-contract classification.
		if (values.isEmpty())
			throw new IllegalArgumentException("Native ingredient has no registry or current-stock representation");
		inputs.add(new CraftRecipe.Ingredient<>(List.copyOf(values), count));
	}

	/**
	 * Merges item and fluid stacks into outputs, summing equal keys with addExact, which throws on
	 * long overflow. Iterables are flattened recursively, and an OutputStack contributes both its
	 * item and its fluid. Empty stacks and other values are ignored.
	 */
	private static void add(Map<ResourceKey, Long> outputs, Object value) {
		if (value instanceof ItemStack stack && !stack.isEmpty())
			outputs.merge(new ItemKey(stack), (long) stack.getCount(), Math::addExact);
		else if (value instanceof FluidStack stack && !stack.isEmpty())
			outputs.merge(new FluidKey(stack), (long) stack.getAmount(), Math::addExact);
		else if (value instanceof Iterable<?> values)
			values.forEach(element -> add(outputs, element));
		else if (value != null && value.getClass().getName().equals("com.enderio.core.common.recipes.OutputStack")) {
			add(outputs, NativeContractAccess.call(value, "getItem"));
			add(outputs, NativeContractAccess.call(value, "getFluid"));
		}
	}

	private static Map<ResourceKey, Long> outputs(Object recipe, CraftingService.NetworkAccess access, boolean possible,
			Object task) {
		Map<ResourceKey, Long> outputs = new LinkedHashMap<>();
		List<?> values = NativeContractAccess.list(NativeContractAccess.value(recipe, "outputs", "getOutputs"));
		// Chance handling applies only when every output reports a numeric chance. Otherwise the
		// recipe's getResultStacks is used for both guaranteed and possible outputs.
		if (values.isEmpty() || !values.stream().allMatch(value -> NativeContractAccess.call(value, "chance") instanceof Number)) {
			add(outputs, NativeContractAccess.call(recipe, "getResultStacks", access.level().registryAccess()));
			return Map.copyOf(outputs);
		}
		Object bonus = NativeContractAccess.value(recipe, "bonusType", "getBonusType");
		// Multipliers come from the task configuration, usually grinding data, and only when the
		// bonus type allows them. A null task, or a bonus type that does not allow them, gives
		// 1.0.
		double outputMultiplier = Boolean.TRUE.equals(NativeContractAccess.call(bonus, "canMultiply")) ? decimal(
				NativeContractAccess.value(task, "outputMultiplier", "getOutputMultiplier"), 1.0) : 1.0;
		double bonusMultiplier = Boolean.TRUE.equals(NativeContractAccess.call(bonus, "doChance")) ? decimal(
				NativeContractAccess.value(task, "bonusMultiplier", "getBonusMultiplier"), 1.0) : 1.0;
		for (Object value : values) {
			if (Boolean.FALSE.equals(NativeContractAccess.call(value, "isPresent")))
				continue;
			double chance = decimal(NativeContractAccess.call(value, "chance"), 0.0) * bonusMultiplier;
			// Example: chance 0.5 with bonus 2.0 gives 1.0. With an output multiplier of 1.5,
			// guaranteed uses floor = 1 and possible uses ceil = 2, so a stack of 2 yields 2
			// guaranteed and 4 possible. A chance below 1 contributes nothing to the guaranteed
			// outputs.
			long multiplier = possible ? (long) Math.ceil(outputMultiplier) : chance >= 1.0 ? (long) Math.floor(outputMultiplier) : 0L;
			if (chance <= 0.0 || multiplier <= 0L)
				continue;
			Object stack = NativeContractAccess.call(value, "getItemStack");
			if (stack instanceof ItemStack item && !item.isEmpty())
				add(outputs, item.copyWithCount(Math.toIntExact(Math.multiplyExact(item.getCount(), multiplier))));
		}
		return Map.copyOf(outputs);
	}

	private static double decimal(Object value, double fallback) {
		return value instanceof Number number ? number.doubleValue() : fallback;
	}

	/**
	 * Reduces a configuration to a plain value for profiles and comparisons. A SetupConfiguration
	 * becomes its slot list, null becomes "", and a string is kept as is. Any other object becomes
	 * [outputMultiplier, bonusMultiplier, powerUse, durability], so two grinding objects with
	 * equal numbers compare equal.
	 */
	private static Object immutableConfiguration(Object configuration) {
		if (configuration instanceof SetupConfiguration setup)
			return setup.setup();
		if (configuration == null || configuration instanceof String)
			return configuration == null ? "" : configuration;
		return List.of(decimal(NativeContractAccess.value(configuration, "outputMultiplier", "getOutputMultiplier"), 1.0),
				decimal(NativeContractAccess.value(configuration, "bonusMultiplier", "getBonusMultiplier"), 1.0),
				decimal(NativeContractAccess.value(configuration, "powerUse", "getPowerUse"), 1.0),
				NativeContractAccess.number(NativeContractAccess.value(configuration, "durability", "getDurability"), 0L));
	}

	private static Object xpFluid() {
		Class<?> fluids = NativeContractAccess.optional("com.enderio.enderio.init.EIOFluids");
		if (fluids == null)
			fluids = NativeContractAccess.optional("com.enderio.base.common.init.EIOFluids");
		if (fluids == null)
			return null;
		Object holder = NativeContractAccess.staticField(fluids, "XP_JUICE");
		Object source = NativeContractAccess.value(holder, "source", "getSource");
		// Prefers the holder's source fluid and falls back to the holder itself before unwrapping.
		return NativeContractAccess.unwrap(source == null ? holder : source);
	}

	private static Object nativeTank(Object entity) {
		// Tries getFluidTank first, then tank 0 of the fluid handler.
		Object tank = NativeContractAccess.call(entity, "getFluidTank");
		return tank == null ? NativeContractAccess.call(NativeContractAccess.call(entity, "getFluidHandler"), "getTank", 0) : tank;
	}

	/**
	 * When the tank's handler field already points back to this handler, the base port is returned
	 * unchanged. Otherwise inserts and extracts are wrapped, so that a committed, nonzero transfer
	 * calls onContentsChanged(slot), then the changeListener IntConsumer if one is present, then
	 * setChanged on the entity. Simulated or zero transfers trigger nothing.
	 */
	private static Port fluidPort(BlockEntity entity, Object handler, int slot, boolean input, boolean output) {
		Object tank = NativeContractAccess.call(handler, "getTank", slot);
		Port base = NativeMachinePorts.fluidTank(tank, input, output);
		if (NativeContractAccess.field(tank, "handler") == handler)
			return base;
		Runnable changed = () -> {
			NativeContractAccess.call(handler, "onContentsChanged", slot);
			Object listener = NativeContractAccess.field(handler, "changeListener");
			if (listener instanceof IntConsumer consumer)
				consumer.accept(slot);
			entity.setChanged();
		};
		return NativeMachinePorts.callbacks(base.identity(), input, output, base::snapshot, (resource, amount, simulate) -> {
			long inserted = base.insert(resource, amount, simulate);
			if (!simulate && inserted > 0)
				changed.run();
			return inserted;
		}, (resource, amount, simulate) -> {
			long extracted = base.extract(resource, amount, simulate);
			if (!simulate && extracted > 0)
				changed.run();
			return extracted;
		});
	}

	/**
	 * One decision about a recipe: its id, the recipe class name or a fixed marker, the outcome
	 * string, and a human-readable reason.
	 */
	public record Classification(String id, String contract, String classification, String reason) {
	}

	/**
	 * One registered block-entity type: the registration field name, the entity class name, its
	 * kind, and the sorted com.enderio classes it references, client classes excluded.
	 */
	public record MachineContract(String registration, String blockEntity, String classification,
			List<String> nativeReferences) {
	}

	/**
	 * Empty until recipes() has run at least once.
	 */
	public List<Classification> audit() {
		return audit;
	}

	/**
	 * Lists every block-entity class named in the generic signatures of the registration holder's
	 * fields, each classified once. Classes that fail to load are skipped, and a missing holder
	 * gives an empty list.
	 */
	public List<MachineContract> machineInventory() {
		Class<?> holder = NativeContractAccess.optional("com.enderio.enderio.init.EIOBlockEntities");
		if (holder == null)
			holder = NativeContractAccess.optional("com.enderio.machines.common.init.MachineBlockEntities");
		if (holder == null)
			return List.of();
		List<MachineContract> result = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (var registration : NativeBytecode.inspect(holder).fields()) {
			// A single signature may name several types, so every match is consumed by the loop
			// below.
			Matcher generic = Pattern.compile("(?:BlockEntityType|BlockEntityEntry)<L(com/enderio/[^;]+);")
					.matcher(registration.signature());
			while (generic.find()) {
				String typeName = generic.group(1).replace('/', '.');
				// The same entity class can appear under several registrations, but only the first
				// one is reported.
				if (!seen.add(typeName))
					continue;
				Class<?> entity = NativeContractAccess.optional(typeName);
				if (entity == null)
					continue;
				boolean taskHost = NativeContractAccess.hierarchy(entity).stream()
						.flatMap(type -> NativeBytecode.inspect(type).fields().stream())
						.anyMatch(field -> field.descriptor().contains("MachineTaskHost"));
				List<String> nativeReferences = NativeBytecode.hierarchy(entity).stream()
						.flatMap(type -> type.references().stream())
						.map(NativeBytecode.Reference::owner)
						.filter(owner -> owner.startsWith("com.enderio.") && !owner.contains(".client."))
						.distinct()
						.sorted()
						.toList();
				boolean configuredCrafting = NativeBytecode.hierarchy(entity).stream()
						.flatMap(type -> type.references().stream())
						.anyMatch(reference -> reference.owner().equals("net.minecraft.world.item.crafting.RecipeType")
								&& reference.name().equals("CRAFTING"));
				// Classification priority is task host, then a reference to RecipeType.CRAFTING,
				// then the cached-fluid check, then storage or transport. These tests are broader
				// than the ones machine() applies.
				result.add(new MachineContract(registration.name(), typeName,
						taskHost ? "native-task-host"
								: configuredCrafting ? "native-configured-crafting"
										: cachedFluidType(entity) != null ? "native-cached-fluid-processing"
												: "native-world-storage-or-transport",
						nativeReferences));
			}
		}
		return List.copyOf(result);
	}

	/**
	 * A machine driven by task hosts. A recipe is started by placing inputs in its consumed slots,
	 * and it is done once no host reports a task. The entity is both identity and instance, and it
	 * stays valid only while that exact object is loaded at its position.
	 */
	private static final class TaskMachine implements Machine {
		/**
		 * Reads the slot-access static fields referenced by any createRecipeInput in the hierarchy
		 * and collects their indices, or the indices of their nested accesses. The order is first
		 * seen, without duplicates. A missing index falls back to -1, and those are dropped at the
		 * end.
		 */
		private static List<Integer> recipeSlots(Class<?> entityClass) {
			LinkedHashSet<Integer> values = new LinkedHashSet<>();
			for (Class<?> type : NativeContractAccess.hierarchy(entityClass)) {
				for (NativeBytecode.Method method : NativeBytecode.inspect(type).methods())
					if (method.name().equals("createRecipeInput"))
						for (NativeBytecode.Reference reference : method.references())
							if (reference.staticRead() && (reference.descriptor().endsWith("/SingleSlotAccess;")
									|| reference.descriptor().endsWith("/MultiSlotAccess;"))) {
								Object accessor = reference.readStatic(type.getClassLoader());
								Object direct = NativeContractAccess.call(accessor, "getIndex");
								if (direct instanceof Number index)
									values.add(index.intValue());
								for (Object access : NativeContractAccess.list(
										NativeContractAccess.call(accessor, "getAccesses")))
									values.add((int) NativeContractAccess.number(
											NativeContractAccess.call(access, "getIndex"), -1));
							}
			}
			return values.stream().filter(slot -> slot >= 0).toList();
		}

		private final ServerLevel level;
		private final BlockEntity entity;
		/**
		 * Only hosts whose recipeType is a RecipeType, as filtered in machine().
		 */
		private final List<Object> hosts;
		/**
		 * Computed once at construction. When empty, slots() derives slots for each recipe
		 * instead.
		 */
		private final List<Integer> recipeSlots;

		private TaskMachine(ServerLevel level, BlockEntity entity, List<Object> hosts) {
			this.level = level;
			this.entity = entity;
			this.hosts = hosts;
			this.recipeSlots = recipeSlots(entity.getClass());
		}

		@Override
		public Object identity() {
			return entity;
		}

		@Override
		public Object instance() {
			return entity;
		}

		@Override
		public boolean valid() {
			// The identity check ensures a replaced block entity at the same position invalidates
			// this machine.
			return !entity.isRemoved() && level.hasChunkAt(entity.getBlockPos())
					&& level.getBlockEntity(entity.getBlockPos()) == entity;
		}

		private boolean acceptsType(Object type) {
			// Compared by reference, because recipe types are matched by identity here.
			return hosts.stream().anyMatch(host -> NativeContractAccess.field(host, "recipeType") == type);
		}

		@Override
		public boolean accepts(Recipe recipe) {
			// Setup-bound recipes need the current extra slots to equal the setup recorded when
			// the recipe was projected. A "" configuration accepts any grinding state. Any other
			// configuration must have the same numbers as the current grinding data.
			if (!(recipe.nativeRecipe() instanceof Bound bound) || !acceptsType(bound.type))
				return false;
			if (bound.configuration instanceof SetupConfiguration setup)
				return setup.equals(setup(bound.recipe));
			return bound.configuration.equals("")
					|| immutableConfiguration(bound.configuration).equals(immutableConfiguration(grinding()));
		}

		private Object grinding() {
			// "" stands for no grinding data, matching the fallback configuration used in
			// recipes().
			var value = NativeContractAccess.call(entity, "getGrindingBallData");
			return value == null ? "" : value;
		}

		@Override
		public Object catalogState() {
			Object mode = NativeContractAccess.call(entity, "getMode");
			return List.of(mode == null ? "" : mode, immutableConfiguration(grinding()), setupState());
		}

		/**
		 * Takes the first stored recipe for the first host type that has any. It is used only to
		 * size the consumed slots in setupState.
		 */
		private Object templateRecipe() {
			for (Object host : hosts) {
				List<NativeRecipeSource.Entry> entries = NativeRecipeSource.allFor(level,
						NativeContractAccess.field(host, "recipeType"));
				if (!entries.isEmpty())
					return entries.getFirst().value();
			}
			return null;
		}

		/**
		 * Returns the container of the first host whose recipe type matches the recipe and that
		 * has a non-null container.
		 */
		private Object container(Object recipe) {
			for (Object host : hosts) {
				if (NativeContractAccess.field(host, "recipeType") != NativeRecipeSource.type(recipe))
					continue;
				Object value = NativeContractAccess.call(host, "getContainer");
				if (value != null)
					return value;
			}
			return null;
		}

		/**
		 * Slot sources are tried in order: the recipeSlots found at construction, the container's
		 * slot access, static slot accesses referenced by the recipe class hierarchy (sorted by
		 * the TreeSet), and finally an inventory scan.
		 */
		private List<Integer> slots(Object recipe) {
			if (!recipeSlots.isEmpty())
				return recipeSlots;
			Object container = container(recipe);
			Object access = NativeContractAccess.call(container, "getSlotAccess");
			List<Integer> result = accessSlots(access);
			if (!result.isEmpty())
				return result;
			TreeSet<Integer> slots = new TreeSet<>();
			for (Class<?> type : NativeContractAccess.hierarchy(recipe.getClass()))
				for (NativeBytecode.Reference reference : NativeBytecode.inspect(type).references())
					if (reference.staticRead() && (reference.descriptor().endsWith("/SingleSlotAccess;")
							|| reference.descriptor().endsWith("/MultiSlotAccess;")))
						slots.addAll(accessSlots(reference.readStatic(type.getClassLoader())));
			if (slots.isEmpty()) {
				Object handler = NativeContractAccess.call(entity, "getInventory");
				Object layout = NativeContractAccess.call(handler, "getLayout");
				// Inventory scan: takes insert-only slots in index order, skipping the capacitor
				// slot, until there is one per non-empty ingredient. For example, two ingredients
				// with slot 0 as the capacitor and slots 1 and 2 insert-only give [1, 2].
				long required = NativeRecipeSource.ingredients(recipe).stream().filter(value -> !value.isEmpty()).count();
				int capacitor = (int) NativeContractAccess.number(NativeContractAccess.call(layout, "getCapacitorSlot"), -1);
				if (handler instanceof IItemHandler items)
					for (int index = 0; index < items.getSlots() && slots.size() < required; index++)
						if (index != capacitor && Boolean.TRUE.equals(NativeContractAccess.call(layout, "canInsert", index))
								&& !Boolean.TRUE.equals(NativeContractAccess.call(layout, "canExtract", index)))
							slots.add(index);
			}
			return List.copyOf(slots);
		}

		/**
		 * A single access with getIndex gives one slot. Otherwise its nested accesses give their
		 * indices, with negatives dropped.
		 */
		private static List<Integer> accessSlots(Object access) {
			Object single = NativeContractAccess.call(access, "getIndex");
			if (single instanceof Number index)
				return List.of(index.intValue());
			return NativeContractAccess.list(NativeContractAccess.call(access, "getAccesses")).stream()
					.map(value -> (int) NativeContractAccess.number(NativeContractAccess.call(value, "getIndex"), -1))
					.filter(index -> index >= 0).toList();
		}

		/**
		 * True when the input reads a MultiSlotAccess, the container exposes slot access, or the
		 * recipe class hierarchy reads a MultiSlotAccess.
		 */
		private boolean multi(Object recipe) {
			return hasMultiInput(entity.getClass()) || NativeContractAccess.call(container(recipe), "getSlotAccess") != null
					|| NativeBytecode.hierarchy(recipe.getClass()).stream().flatMap(type -> type.references().stream())
							.anyMatch(reference -> reference.staticRead()
									&& reference.descriptor().endsWith("/MultiSlotAccess;"));
		}

		/**
		 * A non-multi, non-experience recipe with more slots than item inputs uses only the
		 * leading slots. For example, slots [0, 1, 2] with 1 item input give [0], and slots 1 and
		 * 2 count as setup slots in setup() and setupState().
		 */
		private List<Integer> consumedSlots(Object recipe, long itemInputCount) {
			List<Integer> slots = slots(recipe);
			if (multi(recipe) || NativeContractAccess.call(recipe, "getExpCost") instanceof Number || itemInputCount <= 0
					|| slots.size() <= itemInputCount)
				return slots;
			return slots.subList(0, (int) itemInputCount);
		}

		/**
		 * Maps legacy inputs onto the machine's real slots. Each slot takes the first unused item
		 * input that has an alternative valid there. If none fits, the slot takes a count-1
		 * ingredient of every stocked item valid there. Returns an empty list when neither option
		 * exists or the inventory is not an IItemHandler.
		 */
		private List<CraftRecipe.Ingredient<ResourceKey>> completeLegacyInputs(Object recipe,
				List<CraftRecipe.Ingredient<ResourceKey>> itemInputs, Map<ResourceKey, Long> available) {
			Object handler = NativeContractAccess.call(entity, "getInventory");
			if (!(handler instanceof IItemHandler items))
				return List.of();
			List<CraftRecipe.Ingredient<ResourceKey>> remaining = new ArrayList<>(itemInputs.stream()
					.filter(input -> input.alternatives().getFirst() instanceof ItemKey).toList());
			List<CraftRecipe.Ingredient<ResourceKey>> result = new ArrayList<>();
			for (int slot : slots(recipe)) {
				CraftRecipe.Ingredient<ResourceKey> exact = remaining.stream()
						.filter(input -> input.alternatives().stream().filter(ItemKey.class::isInstance)
								.map(ItemKey.class::cast).anyMatch(item -> items.isItemValid(slot, item.sample())))
						.findFirst().orElse(null);
				if (exact != null) {
					remaining.remove(exact);
					result.add(exact);
					continue;
				}
				List<ResourceKey> candidates = available.keySet().stream().filter(ItemKey.class::isInstance)
						.filter(item -> items.isItemValid(slot, ((ItemKey) item).sample())).toList();
				if (candidates.isEmpty())
					return List.of();
				result.add(new CraftRecipe.Ingredient<>(candidates, 1));
			}
			// Fluid ingredients, such as the experience fluid, are appended after the slot-ordered
			// items.
			itemInputs.stream().filter(input -> input.alternatives().getFirst() instanceof FluidKey).forEach(result::add);
			return List.copyOf(result);
		}

		// Rebuilds the native input container around a copy of the machine inventory.
		private Object legacyPreview(Object recipe, List<ResourceKey> selected,
				List<CraftRecipe.Ingredient<ResourceKey>> required) {
			// Starts from a copy of every slot so the real inventory is never changed. The
			// consumed slots are cleared and refilled with the selection in order. The count of
			// the last fluid in the selection becomes the experience value.
			Object container = container(recipe);
			Object input = NativeContractAccess.call(entity, "getInventory");
			if (container == null || !(input instanceof IItemHandler handler))
				return null;
			Class<?> stacksClass = NativeContractAccess.optional(IItemHandler.class.getPackageName() + ".ItemStackHandler");
			if (stacksClass == null)
				return null;
			Object stacks = NativeContractAccess.construct(stacksClass, handler.getSlots());
			for (int slot = 0; slot < handler.getSlots(); slot++)
				NativeContractAccess.call(stacks, "setStackInSlot", slot, handler.getStackInSlot(slot).copy());
			List<Integer> itemSlots = consumedSlots(recipe, selected.stream().filter(ItemKey.class::isInstance).count());
			for (int slot : itemSlots)
				NativeContractAccess.call(stacks, "setStackInSlot", slot, ItemStack.EMPTY);
			int nextItem = 0;
			long xp = 0;
			for (int index = 0; index < selected.size(); index++) {
				ResourceKey key = selected.get(index);
				if (key instanceof ItemKey item && nextItem < itemSlots.size())
					NativeContractAccess.call(stacks, "setStackInSlot", itemSlots.get(nextItem++),
							item.sample().copyWithCount(Math.toIntExact(required.get(index).count())));
				if (key instanceof FluidKey)
					xp = required.get(index).count();
			}
			// Tries each constructor of the container's class. It uses the first one whose
			// parameters can all be filled: the stack handler copy, a boolean copied from
			// isPrimitive, or a Supplier. Any other parameter type rejects that constructor. Null
			// is returned when none fits.
			for (NativeBytecode.Method method : NativeBytecode.inspect(container.getClass()).methods())
				if (method.name().equals("<init>")) {
					var parameters = MethodType.fromMethodDescriptorString(method.descriptor(),
							container.getClass().getClassLoader()).parameterArray();
					List<Object> arguments = new ArrayList<>();
					boolean constructed = true;
					for (Class<?> parameter : parameters) {
						if (parameter.isInstance(stacks))
							arguments.add(stacks);
						else if (parameter == boolean.class)
							arguments.add(Boolean.TRUE.equals(NativeContractAccess.field(container, "isPrimitive")));
						else if (Supplier.class.isAssignableFrom(parameter)) {
							// Legacy experience recipes get a supplier of the selected fluid
							// count. Other recipes reuse the container's existing supplier field,
							// and the constructor is rejected if there is none.
							if (NativeContractAccess.call(recipe, "getExpCost") instanceof Number) {
								int exactXp = Math.toIntExact(xp);
								arguments.add((Supplier<Integer>) () -> exactXp);
							} else {
								Object existing = NativeContractAccess.fields(container,
										field -> field.descriptor().equals("Ljava/util/function/Supplier;")).stream()
										.findFirst().orElse(null);
								if (existing == null) {
									constructed = false;
									break;
								}
								arguments.add(existing);
							}
						} else {
							constructed = false;
							break;
						}
					}
					if (constructed)
						return NativeContractAccess.construct(container.getClass(), arguments.toArray());
				}
			return null;
		}

		/**
		 * Records every insertable slot outside the template recipe's consumed slots as [key,
		 * count], or "" when empty. This ties the catalog state to the extra inputs.
		 */
		private List<Object> setupState() {
			Object handler = NativeContractAccess.call(entity, "getInventory");
			Object recipe = templateRecipe();
			if (!(handler instanceof IItemHandler items) || recipe == null)
				return List.of();
			long count = NativeRecipeSource.ingredients(recipe).stream()
					.filter(value -> !value.isEmpty()).count();
			List<Integer> consumed = consumedSlots(recipe, count);
			Object layout = NativeContractAccess.call(handler, "getLayout");
			List<Object> extra = new ArrayList<>();
			for (int slot = 0; slot < items.getSlots(); slot++) {
				if (consumed.contains(slot) || !Boolean.TRUE.equals(NativeContractAccess.call(layout, "canInsert", slot)))
					continue;
				ItemStack stack = items.getStackInSlot(slot);
				extra.add(stack.isEmpty() ? "" : List.of(new ItemKey(stack), stack.getCount()));
			}
			return List.copyOf(extra);
		}

		/**
		 * For a single-slot recipe, captures item keys (without counts) in the slots after the
		 * ingredient count, for example slot 2 when there are two ingredients and three slots.
		 * Multi-slot and experience recipes carry no setup.
		 */
		private SetupConfiguration setup(Object recipe) {
			long ingredients = NativeRecipeSource.ingredients(recipe).stream().filter(value -> !value.isEmpty()).count();
			if (multi(recipe) || NativeContractAccess.call(recipe, "getExpCost") instanceof Number)
				return new SetupConfiguration(List.of());
			Object handler = NativeContractAccess.call(entity, "getInventory");
			List<Object> extra = new ArrayList<>();
			List<Integer> allSlots = slots(recipe);
			if (handler instanceof IItemHandler items)
				for (int index = (int) ingredients; index < allSlots.size(); index++) {
					ItemStack stack = items.getStackInSlot(allSlots.get(index));
					extra.add(stack.isEmpty() ? "" : new ItemKey(stack));
				}
			return new SetupConfiguration(List.copyOf(extra));
		}

		@Override
		public List<GlobalPos> claimedPositions() {
			return List.of(GlobalPos.of(level.dimension(), entity.getBlockPos()));
		}

		@Override
		public boolean ready(Recipe recipe, List<CraftPlan.Selection<ResourceKey>> selected) {
			if (!valid() || !accepts(recipe))
				return false;
			for (Object host : hosts)
				if (Boolean.TRUE.equals(NativeContractAccess.call(host, "hasTask")))
					return false;
			if (Boolean.FALSE.equals(NativeContractAccess.call(entity, "canAct")))
				return false;
			Bound bound = (Bound) recipe.nativeRecipe();
			Object mode = NativeContractAccess.call(entity, "getMode");
			Object smelting = NativeContractAccess.call(bound.recipe, "isSmelting");
			if (smelting instanceof Boolean smelt && mode != null
					&& !Boolean.TRUE.equals(NativeContractAccess.call(mode,
							smelt ? "canSmelt" : "canAlloy")))
				return false;
			return true;
		}

		@Override
		public boolean completed(Recipe recipe, int polls) {
			return polls > 0 && hosts.stream().noneMatch(host -> Boolean.TRUE.equals(NativeContractAccess.call(host, "hasTask")));
		}

		@Override
		public List<Port> ports(Recipe selected) {
			List<Port> result = new ArrayList<>();
			Object handler = NativeContractAccess.call(entity, "getInventory");
			Object layout = NativeContractAccess.call(handler, "getLayout");
			long ingredients = selected.inputs().stream()
					.filter(input -> input.alternatives().stream().anyMatch(ItemKey.class::isInstance)).count();
			if (handler instanceof IItemHandler items) {
				int capacitor = (int) NativeContractAccess.number(NativeContractAccess.call(layout, "getCapacitorSlot"), -1L);
				List<Integer> inputSlots = consumedSlots(((Bound) selected.nativeRecipe()).recipe, ingredients);
				for (int slot = 0; slot < items.getSlots(); slot++) {
					if (slot == capacitor)
						continue;
					boolean output = Boolean.TRUE.equals(NativeContractAccess.call(layout, "canExtract", slot));
					boolean input = !output && Boolean.TRUE.equals(NativeContractAccess.call(layout, "canInsert", slot))
							&& inputSlots.contains(slot);
					if (input || output)
						result.add(NativeMachinePorts.itemSlot(items, slot, input, output));
				}
			}
			Object fluids = NativeContractAccess.call(entity, "getFluidHandler");
			Object fluidLayout = NativeContractAccess.call(fluids, "getLayout");
			int tanks = (int) NativeContractAccess.number(NativeContractAccess.call(fluids, "getTanks"), 0);
			for (int slot = 0; slot < tanks; slot++) {
				Object tank = NativeContractAccess.call(fluids, "getTank", slot);
				boolean input = Boolean.TRUE.equals(NativeContractAccess.call(fluidLayout, "canInsert", slot));
				boolean output = Boolean.TRUE.equals(NativeContractAccess.call(fluidLayout, "canExtract", slot));
				if (tank != null && (input || output))
					result.add(fluidPort(entity, fluids, slot, input, output));
			}
			return List.copyOf(result);
		}

		/**
		 * Checks whether any createRecipeInput in the hierarchy reads a MultiSlotAccess static
		 * field.
		 */
		private static boolean hasMultiInput(Class<?> type) {
			for (Class<?> owner : NativeContractAccess.hierarchy(type))
				for (NativeBytecode.Method method : NativeBytecode.inspect(owner).methods())
					if (method.name().equals("createRecipeInput"))
						for (NativeBytecode.Reference reference : method.references())
							if (reference.staticRead() && reference.descriptor().endsWith("/MultiSlotAccess;"))
								return true;
			return false;
		}

	}

	/**
	 * A crafter holding a ghost 3x3 grid and a stored crafting recipe. It is valid only while the
	 * grid profile equals the one captured at construction, so any edit to the grid makes it
	 * invalid.
	 */
	private static final class ConfiguredCrafter implements Machine {
		private final ServerLevel level;
		private final BlockEntity entity;
		/**
		 * The first MultiSlotAccess read by an updateRecipe method in the hierarchy, or null when
		 * none is found.
		 */
		private final Object ghostAccess;
		private final String initialProfile;

		private ConfiguredCrafter(ServerLevel level, BlockEntity entity) {
			this.level = level;
			this.entity = entity;
			Object access = null;
			search: for (Class<?> type : NativeContractAccess.hierarchy(entity.getClass()))
				for (NativeBytecode.Method method : NativeBytecode.inspect(type).methods())
					if (method.name().equals("updateRecipe"))
						for (NativeBytecode.Reference reference : method.references())
							if (reference.staticRead() && reference.descriptor().endsWith("/MultiSlotAccess;")) {
								access = reference.readStatic(type.getClassLoader());
								break search;
							}
			this.ghostAccess = access;
			this.initialProfile = profile();
		}

		/**
		 * Reads the ghost stacks either through getItemStacks on the access or slot by slot
		 * through its nested accesses. The copies are returned, so callers cannot change the
		 * inventory.
		 */
		private List<ItemStack> ghostItems() {
			Object handler = NativeContractAccess.call(entity, "getInventory");
			Object retained = NativeContractAccess.call(ghostAccess, "getItemStacks", handler);
			List<?> values = retained == null ? NativeContractAccess.list(
					NativeContractAccess.call(ghostAccess, "getAccesses")).stream()
					.map(access -> NativeContractAccess.call(access, "getItemStack", handler)).toList()
					: NativeContractAccess.list(retained);
			return values.stream().filter(ItemStack.class::isInstance).map(ItemStack.class::cast)
					.map(ItemStack::copy).toList();
		}

		private Object template() {
			List<ItemStack> stacks = ghostItems();
			// The shared crafting-input helper is called only when there are exactly 9 stacks; any
			// other count gives null.
			return stacks.size() != 9 ? null : NativeRecipeSource.craftingInput(stacks);
		}

		/**
		 * "" when no ghost stacks are found, otherwise a profile over the keys, with empty slots
		 * as "".
		 */
		private String profile() {
			List<ItemStack> stacks = ghostItems();
			if (stacks.isEmpty())
				return "";
			List<Object> profile = new ArrayList<>();
			for (ItemStack stack : stacks)
				profile.add(stack.isEmpty() ? "" : new ItemKey(stack));
			return NativeMachineAdapter.profile(level, profile);
		}

		/**
		 * Returns null unless the stored recipe matches the ghost template and yields some output.
		 * Each non-empty ghost stack becomes a separate exact input of count 1, so two identical
		 * ghosts give two ingredients. The outputs add the assembled result and the remaining
		 * items.
		 */
		private Recipe recipe() {
			NativeRecipeSource.Entry stored = NativeRecipeSource.entry(NativeContractAccess.field(entity, "recipe"));
			if (stored == null)
				return null;
			Object recipe = stored.value();
			Object template = template();
			if (template == null || !NativeRecipeSource.matches(recipe, template, level))
				return null;
			List<CraftRecipe.Ingredient<ResourceKey>> inputs = new ArrayList<>();
			for (ItemStack stack : ghostItems())
				if (!stack.isEmpty())
					inputs.add(new CraftRecipe.Ingredient<>(List.of(new ItemKey(stack)), 1L));
			Map<ResourceKey, Long> outputs = new LinkedHashMap<>();
			add(outputs, NativeRecipeSource.assemble(recipe, template, level.registryAccess()));
			add(outputs, NativeRecipeSource.remainingItems(recipe, template));
			if (inputs.isEmpty() || outputs.isEmpty())
				return null;
			String profile = profile();
			return new Recipe("enderio:configured_crafting/" + profile + "/" + stored.id(),
					"enderio/configured_crafting/" + profile, inputs, outputs, outputs, 20, 7_200,
					new ConfiguredCraft(recipe, template, profile), false);
		}

		@Override public Object identity() { return entity; }
		@Override public Object instance() { return entity; }
		/**
		 * A changed ghost grid invalidates the machine, even if it still matches a crafting
		 * recipe.
		 */
		@Override public boolean valid() {
			return !entity.isRemoved() && level.hasChunkAt(entity.getBlockPos())
					&& level.getBlockEntity(entity.getBlockPos()) == entity && profile().equals(initialProfile);
		}
		/**
		 * The recipe must be the same stored recipe object and the ghost profile must be unchanged
		 * since the recipe was built.
		 */
		@Override public boolean accepts(Recipe recipe) {
			NativeRecipeSource.Entry stored = NativeRecipeSource.entry(NativeContractAccess.field(entity, "recipe"));
			return recipe.nativeRecipe() instanceof ConfiguredCraft configured && stored != null
					&& stored.value() == configured.recipe && profile().equals(configured.profile);
		}
		@Override public Object catalogState() { return profile(); }
		@Override public List<GlobalPos> claimedPositions() {
			return List.of(GlobalPos.of(level.dimension(), entity.getBlockPos()));
		}
		/**
		 * An unfinished output buffer blocks the next run.
		 */
		@Override public boolean ready(Recipe recipe, List<CraftPlan.Selection<ResourceKey>> selected) {
			return valid() && accepts(recipe) && !Boolean.FALSE.equals(NativeContractAccess.call(entity, "canAct"))
					&& NativeContractAccess.list(NativeContractAccess.field(entity, "outputBuffer")).isEmpty();
		}
		/**
		 * Finished once at least one poll has passed and the output buffer is empty.
		 */
		@Override public boolean completed(Recipe recipe, int polls) {
			return polls > 0 && NativeContractAccess.list(NativeContractAccess.field(entity, "outputBuffer")).isEmpty();
		}
		/**
		 * Every insertable or extractable slot except the capacitor slot is exposed, regardless of
		 * recipe.
		 */
		@Override public List<Port> ports(Recipe recipe) {
			Object handler = NativeContractAccess.call(entity, "getInventory");
			Object layout = NativeContractAccess.call(handler, "getLayout");
			if (!(handler instanceof IItemHandler items)) return List.of();
			int capacitor = (int) NativeContractAccess.number(NativeContractAccess.call(layout, "getCapacitorSlot"), -1L);
			List<Port> result = new ArrayList<>();
			for (int slot = 0; slot < items.getSlots(); slot++) {
				if (slot == capacitor) continue;
				boolean input = Boolean.TRUE.equals(NativeContractAccess.call(layout, "canInsert", slot));
				boolean output = Boolean.TRUE.equals(NativeContractAccess.call(layout, "canExtract", slot));
				if (input || output) result.add(NativeMachinePorts.itemSlot(items, slot, input, output));
			}
			return List.copyOf(result);
		}
	}

	/**
	 * Payload for task recipes. configuration is "", a grinding-data object or a
	 * SetupConfiguration, and TaskMachine.accepts compares it.
	 */
	private record Bound(Object recipe, Object type, Object configuration) {
	}

	/**
	 * Extra-slot contents (item keys or "") that a machine must hold for a component recipe to
	 * apply.
	 */
	private record SetupConfiguration(List<Object> setup) {
	}

	private record ConfiguredCraft(Object recipe, Object template, String profile) {
	}

	/**
	 * Set on the first successful storedTypes() build and shared by all instances.
	 */
	private static List<StoredType> storedTypes;
	private record StoredType(Object type, Class<?> recipeClass) {
	}
	/**
	 * Payload for fluid-container recipes. output is null when filling.
	 */
	private record TankBound(Object recipe, Object type, boolean filling, FluidKey output) {
	}

	/**
	 * A machine that caches one fluid-container recipe type. It uses an item slot chosen by the
	 * fill direction plus tank 0, and it counts as complete after the first poll.
	 */
	private static final class CachedFluidMachine implements Machine {
		private final ServerLevel level;
		private final BlockEntity entity;
		private final StoredType type;
		private final List<Integer> recipeSlots;

		private CachedFluidMachine(ServerLevel level, BlockEntity entity, StoredType type) {
			this.level = level;
			this.entity = entity;
			this.type = type;
			List<Integer> slots = TaskMachine.recipeSlots(entity.getClass());
			// With fewer than two slots found, the static FLUID_DRAIN_INPUT and FLUID_FILL_INPUT
			// accesses supply [drain, fill] indices. A missing index becomes -1.
			if (slots.size() < 2) {
				Object drain = NativeContractAccess.staticField(entity.getClass(), "FLUID_DRAIN_INPUT");
				Object fill = NativeContractAccess.staticField(entity.getClass(), "FLUID_FILL_INPUT");
				if (drain != null && fill != null)
					slots = List.of((int) NativeContractAccess.number(NativeContractAccess.call(drain, "getIndex"), -1L),
							(int) NativeContractAccess.number(NativeContractAccess.call(fill, "getIndex"), -1L));
			}
			this.recipeSlots = slots;
		}

		@Override
		public Object identity() {
			return entity;
		}

		@Override
		public Object instance() {
			return entity;
		}

		@Override
		public boolean valid() {
			return !entity.isRemoved() && level.hasChunkAt(entity.getBlockPos())
					&& level.getBlockEntity(entity.getBlockPos()) == entity;
		}

		@Override
		public List<GlobalPos> claimedPositions() {
			return List.of(GlobalPos.of(level.dimension(), entity.getBlockPos()));
		}

		@Override
		public Object catalogState() {
			// The recipe type itself, so the catalog state changes only when the matched type
			// changes.
			return type.type;
		}

		@Override
		public boolean accepts(Recipe recipe) {
			// Filling is always accepted. Emptying is accepted only when the tank is empty, holds
			// no FluidStack, or already holds the recipe's output fluid.
			if (!(recipe.nativeRecipe() instanceof TankBound bound) || bound.type != type.type)
				return false;
			Object tank = nativeTank(entity);
			Object fluid = NativeContractAccess.call(tank, "getFluid");
			return bound.filling
					|| !(fluid instanceof FluidStack stack)
					|| stack.isEmpty()
					|| new FluidKey(stack).equals(bound.output);
		}

		@Override
		public boolean ready(Recipe recipe, List<CraftPlan.Selection<ResourceKey>> selected) {
			return valid() && accepts(recipe) && !Boolean.FALSE.equals(NativeContractAccess.call(entity, "canAct"));
		}

		@Override
		public boolean completed(Recipe recipe, int polls) {
			return polls > 0;
		}

		@Override
		public List<Port> ports(Recipe recipe) {
			if (!(recipe.nativeRecipe() instanceof TankBound bound) || recipeSlots.size() < 2)
				return List.of();
			Object handler = NativeContractAccess.call(entity, "getInventory");
			Object layout = NativeContractAccess.call(handler, "getLayout");
			if (!(handler instanceof IItemHandler items))
				return List.of();
			List<Port> ports = new ArrayList<>();
			// Filling uses the first recipe slot and emptying the second. In the fallback order
			// these are the drain and fill inputs.
			int inputSlot = recipeSlots.get(bound.filling ? 0 : 1);
			for (int slot = 0; slot < items.getSlots(); slot++) {
				boolean output = Boolean.TRUE.equals(NativeContractAccess.call(layout, "canExtract", slot));
				if (slot == inputSlot || output)
					ports.add(NativeMachinePorts.itemSlot(items, slot, slot == inputSlot, output));
			}
			Object tank = nativeTank(entity);
			// Tank 0 is the input when filling and the output when emptying.
			if (tank != null)
				ports.add(fluidPort(entity, NativeContractAccess.call(entity, "getFluidHandler"), 0,
						bound.filling, !bound.filling));
			return List.copyOf(ports);
		}
	}
}
