/*
 * Turns each Create sequenced-assembly recipe found in the level into a flat list of per-stage
 * Step records that can be planned like ordinary recipes. discover filters the native entries,
 * expands each assembly, and records a per-recipe failure message instead of aborting the whole
 * catalogue. Field reads and the assembly's getStep, appliesTo and progress encoding go through
 * handles that inspect builds once per class and CONTRACTS caches. Each non-final stage outputs
 * the transitional item carrying progress for the next stage, and that item becomes the next
 * stage's primary input; only the last stage yields the recipe's result pool.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;

/** Expands Create sequenced assembly recipes into exact per-stage steps. */
public final class CreateSequencedRecipes {
	/**
	 * Used both to pick assembly entries in discover and as the class inspect searches for up the
	 * superclass chain.
	 */
	private static final String ASSEMBLY="com.simibubi.create.content.processing.sequenced.SequencedAssemblyRecipe";
	/**
	 * MAX_STAGES bounds both one assembly's sequence length times loops and the combined stage
	 * count that discover returns.
	 */
	private static final int MAX_SEQUENCE=128,MAX_STAGES=8192;

	/**
	 * index is 0-based within total stages; guaranteed and possible differ only on a final stage
	 * whose result pool varies, which is what sets chanceOutput.
	 */
	public record Step(Identifier assemblyId,int index,int total,NativeRecipeSource.Entry entry,CraftRecipe.Ingredient<ResourceKey> primary,Map<ResourceKey,Long> guaranteed,Map<ResourceKey,Long> possible,boolean chanceOutput){
		public Step{guaranteed=Map.copyOf(guaranteed);possible=Map.copyOf(possible);}
	}
	/**
	 * diagnostics maps an assembly recipe id to the reason it could not be expanded.
	 */
	public record Expansion(List<Step> steps,Map<String,String> diagnostics){public Expansion{steps=List.copyOf(steps);diagnostics=Map.copyOf(diagnostics);}}
	private record Pool(Map<ResourceKey,Long> guaranteed,Map<ResourceKey,Long> possible){}
	/**
	 * When nbt is true, progressConstructor and component are left null, because progress is not
	 * encoded as a data component.
	 */
	private record Metadata(Class<?> owner,Map<String,java.lang.invoke.VarHandle> fields,MethodHandle step,MethodHandle applies,boolean appliesNeedsId,MethodHandle progressConstructor,Object component,boolean nbt){}
	/**
	 * If inspect throws, the exception reaches the caller of get and is turned into a diagnostic
	 * by discover.
	 */
	private static final ClassValue<Metadata> CONTRACTS=new ClassValue<>(){protected Metadata computeValue(Class<?> type){return inspect(type);}};

	private CreateSequencedRecipes(){}

	/**
	 * Drops the diagnostics that discover collects.
	 */
	public static List<Step> expand(CraftingService.NetworkAccess access){return discover(access).steps();}

	public static Expansion discover(CraftingService.NetworkAccess access){
		Map<ResourceKey,Long> snapshot=access.resourceSnapshot();
		// The item samples let native ingredients be resolved to exact item keys.
		NativeBackendReflection.ItemStock samples=NativeBackendReflection.itemStock(snapshot);
		List<Step>result=new ArrayList<>();
		Map<String,String>reasons=new LinkedHashMap<>();
		for(NativeRecipeSource.Entry entry:NativeRecipeSource.entries(access.level()))if(NativeBackendReflection.contract(entry.value(),ASSEMBLY)){
			try{
				List<Step>stages=expand(entry,samples,snapshot);
				// The comparison is written against the remaining room, so a catalogue is never
				// truncated: with 8000 stages already collected, an assembly of 300 stages is
				// rejected (300 > 192) and the others are kept.
				if(stages.size()>MAX_STAGES-result.size())throw new IllegalArgumentException("Native assembly catalogue exceeds"+MAX_STAGES+" exact stages");
				result.addAll(stages);
			}catch(RuntimeException|LinkageError unavailable){reasons.put(entry.id().toString(),unavailable.getMessage()==null?unavailable.getClass().getName():unavailable.getMessage());}
		}
		return new Expansion(result,reasons);
	}

	private static List<Step>expand(NativeRecipeSource.Entry assembly,NativeBackendReflection.ItemStock samples,Map<ResourceKey,Long>stock){
		Object raw=assembly.value();Metadata metadata=CONTRACTS.get(raw.getClass());
		// loops is read through Number, so any boxed numeric field type works.
		List<?>sequence=NativeBackendReflection.list(metadata.fields().get("sequence").get(raw));int loops=((Number)metadata.fields().get("loops").get(raw)).intValue();
		// Dividing instead of multiplying avoids overflow: a 3-entry sequence allows at most 2730
		// loops, which is 8190 stages.
		if(sequence.isEmpty()||sequence.size()>MAX_SEQUENCE||loops<1||loops>MAX_STAGES/sequence.size())throw new IllegalArgumentException("Native assembly needs1..128 sequence entries and at most8192 expanded stages");
		int total=sequence.size()*loops;
		if(!(metadata.fields().get("ingredient").get(raw)instanceof Ingredient first))throw new IllegalArgumentException("Unknown native assembly primary ingredient");
		Set<ResourceKey>alternatives=new LinkedHashSet<>();CraftRecipe.Ingredient<ResourceKey>initial=null;
		// An ingredient with no registered alternatives is tolerated, because stocked items may
		// still qualify below; any other ingredient error propagates.
		try{initial=NativeBackendReflection.ingredient(first,1L,samples);}catch(IllegalArgumentException empty){if(!"Native ingredient has no registered alternatives".equals(empty.getMessage()))throw empty;}
		// A start item has to be accepted by appliesTo and report stage 0, so items that are
		// already partly assembled are excluded.
		if(initial!=null)for(ResourceKey key:initial.alternatives())if(key instanceof ItemKey item&&applies(metadata,raw,assembly.id(),item.sample())&&stage(metadata,raw,item.sample())==0)alternatives.add(key);
		// Stocked items are added after the ingredient's own alternatives, and the LinkedHashSet
		// keeps that order while dropping duplicates.
		for(ResourceKey key:stock.keySet())if(key instanceof ItemKey item&&applies(metadata,raw,assembly.id(),item.sample())&&stage(metadata,raw,item.sample())==0)alternatives.add(key);
		if(alternatives.isEmpty())throw new IllegalArgumentException("Native assembly has no exact valid starting item");
		CraftRecipe.Ingredient<ResourceKey>primary=new CraftRecipe.Ingredient<>(List.copyOf(alternatives),1L,initial==null?"":initial.tag());
		Pool finalPool=pool(NativeBackendReflection.list(metadata.fields().get("resultPool").get(raw)));
		// The transitional item is the template for every intermediate output.
		ItemStack transition=NativeBackendReflection.item(NativeBackendReflection.call(raw,"getTransitionalItem"));
		if(transition.isEmpty())throw new IllegalArgumentException("Native assembly has no transitional item");
		List<Step>result=new ArrayList<>();
		for(int index=0;index<total;index++){
			// index modulo the sequence size repeats the sequence on each loop: with 3 entries and
			// 2 loops, indices 0 to 5 use entries 0,1,2,0,1,2.
			Object nativeStep=NativeBackendReflection.call(sequence.get(index%sequence.size()),"getRecipe");
			if(!(nativeStep instanceof Recipe<?> recipe))throw new IllegalArgumentException("Unknown native assembly processing-recipe contract");
			Map<ResourceKey,Long>guaranteed,possible;
			if(index+1==total){guaranteed=finalPool.guaranteed();possible=finalPool.possible();}
			else{
				ItemStack advanced=progress(metadata,transition,assembly.id(),index+1,total);
				// The generated progress stack is checked against the recipe's own appliesTo and
				// getStep, so a wrong encoding fails the whole assembly instead of producing
				// unreachable stages.
				if(!applies(metadata,raw,assembly.id(),advanced)||stage(metadata,raw,advanced)!=index+1)throw new IllegalArgumentException("Native assembly rejected its declarative progress metadata");
				guaranteed=possible=Map.of(new ItemKey(advanced),1L);
			}
			// Every stage keeps the assembly's id but carries the processing recipe for its own
			// position.
			result.add(new Step(assembly.id(),index,total,new NativeRecipeSource.Entry(assembly.id(),recipe),primary,guaranteed,possible,!guaranteed.equals(possible)));
			// The next stage consumes exactly the progress stack this stage produced.
			if(index+1<total)primary=CraftRecipe.Ingredient.of(new ItemKey(progress(metadata,transition,assembly.id(),index+1,total)));
		}
		return List.copyOf(result);
	}

	/**
	 * Zero-weight results are skipped. Same-item results merge to the largest count, with the
	 * smallest as the guaranteed amount: A×2 and A×1 give possible {A:2} and guaranteed {A:1}. Two
	 * different items, or any weighted empty result, leave guaranteed empty.
	 */
	private static Pool pool(List<?>declared){
		Map<ResourceKey,Long>possible=new LinkedHashMap<>();ItemKey only=null;long minimum=Long.MAX_VALUE;boolean varying=false,empty=false;float totalWeight=0f;
		for(Object result:declared){
			Object weightValue=NativeBackendReflection.call(result,"getChance");if(!(weightValue instanceof Number weightNumber))throw new IllegalArgumentException("Unknown native assembly result weight");float weight=weightNumber.floatValue();
			if(!Float.isFinite(weight)||weight<0f)throw new IllegalArgumentException("Invalid native assembly result weight");if(weight==0f)continue;totalWeight+=weight;
			ItemStack stack=NativeBackendReflection.item(NativeBackendReflection.call(result,"getStack"));if(stack.isEmpty()){empty=true;continue;}
			ItemKey key=new ItemKey(stack);possible.merge(key,(long)stack.getCount(),Math::max);
			if(only==null)only=key;else if(!only.equals(key))varying=true;minimum=Math.min(minimum,stack.getCount());
		}
		// The total weight must be finite and positive, and at least one non-empty item must
		// remain.
		if(!Float.isFinite(totalWeight)||totalWeight<=0f||possible.isEmpty())throw new IllegalArgumentException("Native assembly has no finite positive output pool");
		Map<ResourceKey,Long>guaranteed=empty||varying||only==null?Map.of():Map.of(only,minimum);
		return new Pool(guaranteed,Map.copyOf(possible));
	}

	/**
	 * Calls the assembly's getStep to read how many stages an item has completed.
	 */
	private static int stage(Metadata metadata,Object recipe,ItemStack input){return((Number)invoke(metadata.step(),recipe,input)).intValue();}
	/**
	 * The arity follows whichever appliesTo variant inspect found, and a null result counts as
	 * false.
	 */
	private static boolean applies(Metadata metadata,Object recipe,Identifier id,ItemStack input){return Boolean.TRUE.equals(metadata.appliesNeedsId()?invoke(metadata.applies(),recipe,id,input):invoke(metadata.applies(),recipe,input));}

	/**
	 * Only intermediate steps 1 to total-1 are built, with a progress fraction of step/total; step
	 * 2 of 6 gives about 0.333.
	 */
	private static ItemStack progress(Metadata metadata,ItemStack transition,Identifier id,int step,int total){
		if(step<1||step>=total)throw new IllegalArgumentException("Only nonfinal assembly progress can be previewed");
		// NBT-encoded progress goes to legacyProgress, which throws, so such assemblies show up in
		// the diagnostics.
		if(metadata.nbt())return legacyProgress(transition,id,step,total);
		ItemStack advanced=transition.copyWithCount(1);
		Object value=invoke(metadata.progressConstructor(),id,step,(float)step/total);
		NativeBackendReflection.call(advanced,"set",metadata.component(),value);
		return advanced;
	}

	private static ItemStack legacyProgress(ItemStack transition,Identifier id,int step,int total){
		throw new IllegalArgumentException("Native NBT assembly progress is unavailable on this edition");
	}

	/**
	 * Handles are bound to the ASSEMBLY class found in the superclass chain, so subclasses share
	 * them. Field types are taken from bytecode descriptors that NativeBytecode reads.
	 */
	private static Metadata inspect(Class<?>type){
		Class<?>owner=type;while(owner!=null&&!owner.getName().equals(ASSEMBLY))owner=owner.getSuperclass();
		if(owner==null)throw new IllegalArgumentException("Unknown native assembly recipe class");
		try{
			MethodHandles.Lookup lookup=MethodHandles.privateLookupIn(owner,MethodHandles.lookup());NativeBytecode.Shape shape=NativeBytecode.inspect(owner);
			Map<String,java.lang.invoke.VarHandle>fields=new HashMap<>();
			for(NativeBytecode.Field field:shape.fields())if(Set.of("sequence","loops","ingredient","resultPool").contains(field.name())){
				// Wrapping the field descriptor as a no-argument method descriptor reuses the
				// method-descriptor parser to resolve the type with the owner's class loader.
				Class<?>fieldType=MethodType.fromMethodDescriptorString("()"+field.descriptor(),owner.getClassLoader()).returnType();
				fields.put(field.name(),lookup.findVarHandle(owner,field.name(),fieldType));
			}
			if(fields.size()!=4)throw new IllegalArgumentException("Unknown native assembly data fields");
			// findSpecial with the owner as caller binds to the owner's own implementation, so
			// subclass overrides are bypassed.
			MethodHandle getStep=lookup.findSpecial(owner,"getStep",MethodType.methodType(int.class,ItemStack.class),owner),applies;boolean withId;
			// The two-argument appliesTo with an id is tried first, with a fallback to the
			// one-argument form.
			try{applies=lookup.findSpecial(owner,"appliesTo",MethodType.methodType(boolean.class,Identifier.class,ItemStack.class),owner);withId=true;}
			catch(NoSuchMethodException legacy){applies=lookup.findSpecial(owner,"appliesTo",MethodType.methodType(boolean.class,ItemStack.class),owner);withId=false;}
			// The bytecode of advance shows how progress is encoded on the item.
			NativeBytecode.Method advance=shape.methods().stream().filter(method->method.name().equals("advance")).findFirst().orElseThrow(()->new IllegalArgumentException("Native assembly progress metadata contract is missing"));
			MethodHandle constructor=null;Object component=null;
			for(NativeBytecode.Reference reference:advance.references()){
				if(!reference.name().equals("<init>"))continue;MethodType signature=MethodType.fromMethodDescriptorString(reference.descriptor(),owner.getClassLoader());
				// The first constructor call in advance that takes (Identifier, int, float) is
				// taken as the progress value's constructor.
				if(signature.parameterCount()==3&&signature.parameterType(0)==Identifier.class&&signature.parameterType(1)==int.class&&signature.parameterType(2)==float.class){
					Class<?>progressType=Class.forName(reference.owner(),false,owner.getClassLoader());constructor=MethodHandles.privateLookupIn(progressType,MethodHandles.lookup()).findConstructor(progressType,signature);break;
				}
			}
			if(constructor!=null)for(NativeBytecode.Reference reference:advance.references())if(reference.staticRead()){
				Object value=reference.readStatic(owner.getClassLoader());
				// A static value read by advance becomes the component only if a probe stack
				// accepts it through set together with a sample progress value.
				if(value!=null&&NativeBackendReflection.has(new ItemStack(Items.PAPER),"set",value,invoke(constructor,Identifier.withDefaultNamespace("air"),1,.5f))){component=value;break;}
			}
			Set<Object>constants=new HashSet<>();advance.instructions().forEach(instruction->{if(instruction.constant()!=null)constants.add(instruction.constant());});
			// NBT encoding is assumed only when there is no such constructor and advance loads all
			// four of these string constants.
			boolean nbt=constructor==null&&constants.containsAll(Set.of("SequencedAssembly","id","Step","Progress"));
			if(!nbt&&(constructor==null||component==null))throw new IllegalArgumentException("Unknown native assembly component/NBT progress encoding");
			return new Metadata(owner,Map.copyOf(fields),getStep,applies,withId,constructor,component,nbt);
		}catch(ReflectiveOperationException unavailable){throw new IllegalArgumentException("Native assembly metadata API unavailable",unavailable);}
	}

	/**
	 * asFixedArity keeps array arguments from being spread; runtime exceptions pass through
	 * unchanged, and any other Throwable is wrapped as IllegalArgumentException.
	 */
	private static Object invoke(MethodHandle handle,Object...arguments){try{return handle.asFixedArity().invokeWithArguments(arguments);}catch(RuntimeException failure){throw failure;}catch(Throwable failure){throw new IllegalArgumentException("Native assembly metadata could not be read",failure);}}
}
