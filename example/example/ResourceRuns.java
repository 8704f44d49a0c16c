/*
 * Exercises the mod's resource layer against storages from other mods. It registers test blocks
 * for a Fabric fluid tank, a Fabric energy battery and a Mekanism machine, plus two Mekanism
 * chemicals; run then calls keys, storages, mekanism and costs in turn. keys compares item, fluid
 * and chemical keys and round-trips them through the codec, including a tag for an item not
 * registered here. storages reaches the chest, tank and battery through Capabilities.find and
 * moves resources with simulate and execute; mekanism does the same through three providers on one
 * machine. costs prints capacity costs for three stack sizes.
 */
package example;

import com.talsatia.astralrepository.api.ChemicalKey;
import com.talsatia.astralrepository.api.FluidKey;
import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.api.ResourceKeyCodec;
import com.talsatia.astralrepository.api.ResourceKinds;
import com.talsatia.astralrepository.api.ResourceProvider;
import com.talsatia.astralrepository.compat.CapacityCosts;
import com.talsatia.astralrepository.compat.ChemicalResourceProvider;
import com.talsatia.astralrepository.compat.MekanismEnergyResourceProvider;
import com.talsatia.astralrepository.compat.MekanismFluidResourceProvider;
import com.talsatia.astralrepository.platform.capabilities.Capabilities;
import com.talsatia.astralrepository.platform.energy.IEnergyStorage;
import com.talsatia.astralrepository.platform.fluids.FluidStack;
import com.talsatia.astralrepository.platform.fluids.capability.IFluidHandler.FluidAction;
import com.talsatia.astralrepository.platform.fluids.capability.IFluidHandler;
import com.talsatia.astralrepository.platform.items.IItemHandler;

import java.util.List;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.common.tile.base.TileEntityMekanism;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidConstants;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleVariantStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import team.reborn.energy.api.EnergyStorage;
import team.reborn.energy.api.base.SimpleEnergyStorage;

/** Jobs 2, 3, 4 and 14: resource keys and their codec, Fabric storages through the mod's handlers, Mekanism providers, capacity costs. */
public final class ResourceRuns {
    /** What other mods would add: a fluid tank and a battery holding Fabric storages, Mekanism's machine and two chemicals. */
    public static final Block TANK = block("tank", Tank::new);
    /**
     * Same hosting block as TANK but with a battery entity; the static block below exposes its
     * energy storage.
     */
    public static final Block BATTERY = block("battery", Battery::new);
    /**
     * The machine's entity is built with a null block entity type from the block's position and
     * state.
     */
    public static final Block MACHINE = block("machine", (pos, state) -> new TileEntityMekanism(null, pos, state));
    /**
     * Both chemicals are registered under the mekanism namespace when the class initialises.
     */
    public static final Chemical HYDROGEN = Registry.register(MekanismAPI.CHEMICAL_REGISTRY, Identifier.parse("mekanism:hydrogen"), new Chemical());
    public static final Chemical OXYGEN = Registry.register(MekanismAPI.CHEMICAL_REGISTRY, Identifier.parse("mekanism:oxygen"), new Chemical());

    static {
        // Static fields initialise in order, so TANK and BATTERY exist here, and the lookups are
        // in place before run can call storages. Each lookup returns the entity's storage for any
        // side, or null for another entity.
        FluidStorage.SIDED.registerForBlocks((level, pos, state, entity, side) -> entity instanceof Tank tank ? tank.fluid : null, TANK);
        EnergyStorage.SIDED.registerForBlocks((level, pos, state, entity, side) -> entity instanceof Battery battery ? battery.energy : null, BATTERY);
    }

    public static void run(MinecraftServer server) {
        ServerLevel level = server.overworld();
        // keys runs first, then storages and mekanism, which place blocks, then costs.
        keys(level);
        storages(level);
        mekanism(level);
        costs();
    }

    private static void keys(ServerLevel level) {
        // A diamond stack given a custom name, to test whether components enter the key.
        ItemStack named = new ItemStack(Items.DIAMOND, 3);
        named.set(DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal("Shiny"));
        // A key built from five diamonds is compared with one from a single diamond, to test
        // whether count is part of the key.
        ItemKey diamond = new ItemKey(new ItemStack(Items.DIAMOND, 5));
        System.out.println("keys: item diamond x5 == diamond x1: " + diamond.equals(new ItemKey(new ItemStack(Items.DIAMOND)))
                + ", == named diamond: " + diamond.equals(new ItemKey(named)));
        // The same checks for fluids: amount against fluid type.
        FluidKey water = new FluidKey(new FluidStack(Fluids.WATER, 1000));
        System.out.println("keys: fluid water 1000 mB == water 250 mB: " + water.equals(new FluidKey(new FluidStack(Fluids.WATER, 250)))
                + ", == lava: " + water.equals(new FluidKey(new FluidStack(Fluids.LAVA, 1000))));
        // Chemical keys built from Mekanism stacks of 100, 5 and 100 mB.
        ChemicalKey hydrogen = ChemicalKey.fromNative(HYDROGEN.getStack(100));
        System.out.println("keys: chemical " + hydrogen + " (100 mB) == hydrogen 5 mB: " + hydrogen.equals(ChemicalKey.fromNative(HYDROGEN.getStack(5)))
                + ", == oxygen: " + hydrogen.equals(ChemicalKey.fromNative(OXYGEN.getStack(100))));
        // One key of each kind, FE included, is saved, loaded back and compared with the original.
        for (ResourceKey key : List.of(new ItemKey(named), water, hydrogen, ResourceKinds.FE)) {
            CompoundTag saved = ResourceKeyCodec.save(key, level.registryAccess());
            ResourceKey loaded = ResourceKeyCodec.load(saved, level.registryAccess());
            System.out.println("codec: " + saved + " loads as " + loaded.getClass().getSimpleName() + " " + loaded.id()
                    + ", equal to the saved key: " + loaded.equals(key));
        }
        // A tag for othermod:gizmo, an item not registered here, shaped like a saved item key with
        // Type, Resource and the item's own tag.
        CompoundTag gizmo = new CompoundTag();
        gizmo.putString("id", "othermod:gizmo");
        gizmo.putInt("count", 1);
        CompoundTag unresolved = new CompoundTag();
        unresolved.putString("Type", ResourceKinds.ITEM.toString());
        unresolved.putString("Resource", "othermod:gizmo");
        unresolved.put("Item", gizmo);
        ResourceKey deferred = ResourceKeyCodec.load(unresolved, level.registryAccess());
        // The deferred key is saved again and compared with the hand-built tag by equals.
        System.out.println("codec: unknown item loads as " + deferred.getClass().getSimpleName() + " " + deferred.type() + " " + deferred.id()
                + ", saves back its tag unchanged: " + ResourceKeyCodec.save(deferred, level.registryAccess()).equals(unresolved));
    }

    private static void storages(ServerLevel level) {
        // The chest is at (0, 64, 0), with the tank and battery one and two blocks east.
        BlockPos chestPos = new BlockPos(0, 64, 0), tankPos = chestPos.relative(Direction.EAST), batteryPos = tankPos.relative(Direction.EAST);
        level.setBlockAndUpdate(chestPos, Blocks.CHEST.defaultBlockState());
        level.setBlockAndUpdate(tankPos, TANK.defaultBlockState());
        level.setBlockAndUpdate(batteryPos, BATTERY.defaultBlockState());
        // Plain stone under the chest, later looked up for an item handler with a null side.
        level.setBlockAndUpdate(chestPos.below(), Blocks.STONE.defaultBlockState());

        IItemHandler chest = Capabilities.find(level, Capabilities.ItemHandler.BLOCK, chestPos, Direction.UP);
        ItemStack offered = new ItemStack(Items.DIAMOND, 64);
        // Simulate first, then slot 0 is read again to show what a simulation leaves in place.
        ItemStack simulated = chest.insertItem(0, offered, true);
        System.out.println("items: chest has " + chest.getSlots() + " slots; simulated insert of " + offered + " leaves " + simulated
                + ", slot 0 still holds " + chest.getStackInSlot(0));
        chest.insertItem(0, offered, false);
        // Diamonds stack to 64, so after 64 go into slot 0 these 10 more meet a full slot; 20 are
        // then taken back out.
        ItemStack overflow = chest.insertItem(0, new ItemStack(Items.DIAMOND, 10), false);
        ItemStack taken = chest.extractItem(0, 20, false);
        System.out.println("items: inserted 64, then 10 more into the full slot leaves " + overflow + "; extracted " + taken
                + ", slot 0 now " + chest.getStackInSlot(0) + "; stone has a handler: " + (Capabilities.find(level, Capabilities.ItemHandler.BLOCK, chestPos.below(), null) != null));

        // The registered tank lookup does not read the side, so NORTH here is arbitrary.
        IFluidHandler tank = Capabilities.find(level, Capabilities.FluidHandler.BLOCK, tankPos, Direction.NORTH);
        // 5000 mB is offered to a tank of four buckets.
        int filled = tank.fill(new FluidStack(Fluids.WATER, 5000), FluidAction.EXECUTE);
        System.out.println("fluids: filling 5000 mB into a " + tank.getTankCapacity(0) + " mB tank fills " + filled + ", tank holds " + tank.getFluidInTank(0));
        // The block entity is fetched to reach its Fabric storage directly, beside the handler
        // view.
        Tank stored = (Tank) level.getBlockEntity(tankPos);
        tank.drain(4000, FluidAction.EXECUTE);
        // 8150 droplets go straight into the Fabric storage in a committed transaction; at 81
        // droplets per millibucket that is 100 mB and 50 droplets, not a whole number of
        // millibuckets.
        try (Transaction transaction = Transaction.openOuter()) {
            stored.fluid.insert(FluidVariant.of(Fluids.WATER), 8150, transaction);
            transaction.commit();
        }
        // The same 1000 mB request is simulated and then executed, so the two results can be
        // compared.
        FluidStack simulatedDrain = tank.drain(new FluidStack(Fluids.WATER, 1000), FluidAction.SIMULATE);
        FluidStack drained = tank.drain(new FluidStack(Fluids.WATER, 1000), FluidAction.EXECUTE);
        System.out.println("fluids: with 8150 droplets (100.6 mB) stored, a simulated drain of 1000 mB gives " + simulatedDrain
                + " and moves nothing; the real drain gives " + drained + ", leaving " + stored.fluid.getAmount() + " droplets, read as " + tank.getFluidInTank(0));

        IEnergyStorage battery = Capabilities.find(level, Capabilities.EnergyStorage.BLOCK, batteryPos, null);
        // The battery takes at most 1000 FE per move, so 1500 offered exceeds one move; stored is
        // read between the simulated and the real receive.
        int simulatedReceive = battery.receiveEnergy(1500, true);
        int stored0 = battery.getEnergyStored();
        int received = battery.receiveEnergy(1500, false);
        // 300 FE lies within the 1000 FE extraction limit.
        int extracted = battery.extractEnergy(300, false);
        System.out.println("energy: offering 1500 FE to a battery taking 1000 a move: simulated " + simulatedReceive + " (stored stays " + stored0
                + "), received " + received + ", extracted 300 gives " + extracted + ", stored " + battery.getEnergyStored() + "/" + battery.getMaxEnergyStored());
    }

    private static void mekanism(ServerLevel level) {
        // The machine goes at (0, 64, 4), away from the chest, tank and battery row.
        BlockPos pos = new BlockPos(0, 64, 4);
        level.setBlockAndUpdate(pos, MACHINE.defaultBlockState());
        // Takes the first chemical provider the machine offers; get(0) throws if none is found.
        ResourceProvider chemical = ChemicalResourceProvider.discover(level, pos, Direction.UP).get(0);
        // The 1 mB stack only builds the key; the amounts to move are passed separately to insert
        // and extract.
        ChemicalKey hydrogen = ChemicalKey.fromNative(HYDROGEN.getStack(1));
        // A simulated then a real insert of the same 1500, then 400 extracted; oxygen and FE are
        // offered afterwards to the same provider.
        long simulated = chemical.insert(hydrogen, 1500, true);
        long inserted = chemical.insert(hydrogen, 1500, false);
        long extracted = chemical.extract(hydrogen, 400, false);
        System.out.println("mekanism: " + chemical.id() + " (capacity " + chemical.capacity() + ") takes " + simulated + " of 1500 hydrogen simulated, "
                + inserted + " for real; extracting 400 gives " + extracted + "; snapshot " + chemical.snapshot()
                + "; oxygen accepted " + chemical.insert(ChemicalKey.fromNative(OXYGEN.getStack(1)), 100, false)
                + ", FE accepted " + chemical.insert(ResourceKinds.FE, 100, false));

        // orElseThrow fails if no energy provider is found, and get(0) takes the first one.
        ResourceProvider energy = MekanismEnergyResourceProvider.discover(level, pos, Direction.UP).orElseThrow().get(0);
        long feIn = energy.insert(ResourceKinds.FE, 1001, false);
        long feOut = energy.extract(ResourceKinds.FE, 301, false);
        System.out.println("mekanism: " + energy.id() + " (capacity " + energy.capacity() + " FE) takes " + feIn + " of 1001 FE (2.5 J each, stepped to whole joules), gives "
                + feOut + " of 301; snapshot " + energy.snapshot() + "; hydrogen accepted " + energy.insert(hydrogen, 100, false));

        // The fluid provider is found the same way; lava is extracted and hydrogen inserted to
        // test how it handles other resource types.
        ResourceProvider fluid = MekanismFluidResourceProvider.discover(level, pos, Direction.UP).orElseThrow().get(0);
        FluidKey water = new FluidKey(new FluidStack(Fluids.WATER, 1));
        long fluidIn = fluid.insert(water, 5000, false);
        long fluidOut = fluid.extract(water, 1500, false);
        System.out.println("mekanism: " + fluid.id() + " (capacity " + fluid.capacity() + " mB) takes " + fluidIn + " of 5000 mB water, gives " + fluidOut
                + " of 1500; snapshot " + fluid.snapshot().values() + " mB; lava extracted " + fluid.extract(new FluidKey(new FluidStack(Fluids.LAVA, 1)), 100, false)
                + ", hydrogen accepted " + fluid.insert(hydrogen, 100, false));
    }

    private static void costs() {
        // A stick given max stack sizes of 64, 16 and 1 through its component, so only the
        // stacking limit varies.
        for (int size : new int[] {64, 16, 1}) {
            ItemStack stack = new ItemStack(Items.STICK);
            stack.set(DataComponents.MAX_STACK_SIZE, size);
            System.out.println("capacity: an item stacking to " + size + " costs " + CapacityCosts.exactCost(stack) + " = " + CapacityCosts.unitCost(stack) + " units");
        }
    }

    /** A fluid tank of four buckets. */
    public static final class Tank extends BlockEntity {
        /**
         * Capacity is four buckets of any fluid, 4 × 81000 = 324000 droplets.
         */
        public final SingleVariantStorage<FluidVariant> fluid = new SingleVariantStorage<>() {
            @Override protected FluidVariant getBlankVariant() { return FluidVariant.blank(); }
            @Override protected long getCapacity(FluidVariant variant) { return 4 * FluidConstants.BUCKET; }
        };

        /**
         * The block entity type is passed as null.
         */
        Tank(BlockPos pos, BlockState state) { super(null, pos, state); }
    }

    /** A battery of 10000 FE that moves at most 1000 FE at a time. */
    public static final class Battery extends BlockEntity {
        public final SimpleEnergyStorage energy = new SimpleEnergyStorage(10000, 1000, 1000);

        Battery(BlockPos pos, BlockState state) { super(null, pos, state); }
    }

    private static Block block(String path, BlockEntityType.Factory<?> entity) {
        // A local block class that builds its entity from the given factory, so each call makes a
        // block of its own entity kind.
        final class HostedBlock extends Block implements EntityBlock {
            HostedBlock() { super(BlockBehaviour.Properties.of()); }
            @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return entity.create(pos, state); }
        }
        // Registered under the example namespace with default properties.
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath("example", path), new HostedBlock());
    }

    private ResourceRuns() {}
}
