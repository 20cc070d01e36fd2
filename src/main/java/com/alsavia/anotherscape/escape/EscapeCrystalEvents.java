/*
 * Keeps per-player lockout timestamps and escape crystal destinations. When a player takes or
 * deals damage, or right-clicks an ender pearl, the current overworld game time is stamped into a
 * compound under ROOT in the player's persistent data. The seconds-remaining methods later compare
 * that stamp against a fixed lock length. A crystal's destination lives in the item's custom data.
 * Binding writes it there, and destination reads it back, falling back to the spawn hub when it is
 * missing or its level is absent. At login, an older binding stored on the player is copied onto
 * unbound crystals and then removed. The clone handler carries the compound over to the new player
 * entity.
 */
package com.alsavia.anotherscape.escape;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.world.SpawnHubDimension;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "anotherscape")
public final class EscapeCrystalEvents {
    private static final String ROOT = "AnotherscapeEscapeCrystal";
    private static final String LAST_COMBAT = "LastCombatTick";
    private static final String LAST_PEARL = "LastEnderPearlTick";
    private static final String BOUND = "Bound";
    private static final String DIMENSION = "Dimension";
    private static final String X = "X", Y = "Y", Z = "Z";
    private static final int COMBAT_LOCK_TICKS = 100;
    private static final int PEARL_LOCK_TICKS = 600;

    private EscapeCrystalEvents() {}

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        // Hits whose final damage is zero or less start no combat lock.
        if (event.getNewDamage() <= 0) return;
        if (event.getEntity() instanceof ServerPlayer player) {
            mark(player, LAST_COMBAT);
        }
        // The player named by the damage source is marked as well, so the lock applies to both
        // sides of a fight.
        if (event.getSource().getEntity() instanceof ServerPlayer attacker) {
            mark(attacker, LAST_COMBAT);
        }
    }

    @SubscribeEvent
    public static void onEnderPearlUse(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getItemStack().is(Items.ENDER_PEARL)) {
            recordEnderPearlUse(player);
        }
    }

    /**
     * Public so that a pearl use detected outside the right-click event can also start the lock.
     */
    public static void recordEnderPearlUse(ServerPlayer player) {
        mark(player, LAST_PEARL);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (!event.getOriginal().getPersistentData().contains(ROOT)) return;
        // The copy gives the new entity its own tag rather than one shared with the discarded
        // entity.
        event.getEntity().getPersistentData().put(ROOT, event.getOriginal().getPersistentData().getCompound(ROOT).copy());
    }

    public static void bind(ServerPlayer player, ItemStack stack) {
        // The destination is the player's current block position in the current dimension.
        BlockPos here = player.blockPosition();
        writeDestination(stack, GlobalPos.of(player.level().dimension(), here));
        player.sendSystemMessage(Component.translatable("message.anotherscape.escape_crystal.bound",
            here.getX(), here.getY(), here.getZ()));
    }

    public static Optional<GlobalPos> boundDestination(ItemStack stack) {
        // A stack without custom data reads as an empty tag. getCompound then yields an empty
        // compound, so readDestination returns empty.
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return readDestination(data.getCompound(ROOT));
    }

    private static Optional<GlobalPos> readDestination(CompoundTag data) {
        // The Bound flag and all three integer coordinates must be present; if any one is missing,
        // there is no destination.
        if (!data.getBoolean(BOUND) || !data.contains(X, Tag.TAG_INT)
                || !data.contains(Y, Tag.TAG_INT) || !data.contains(Z, Tag.TAG_INT)) {
            return Optional.empty();
        }
        // A malformed dimension id gives no destination. Whether that dimension exists is only
        // checked later, in destination.
        ResourceLocation id = ResourceLocation.tryParse(data.getString(DIMENSION));
        if (id == null) return Optional.empty();
        return Optional.of(GlobalPos.of(ResourceKey.create(Registries.DIMENSION, id),
            new BlockPos(data.getInt(X), data.getInt(Y), data.getInt(Z))));
    }

    private static void writeDestination(ItemStack stack, GlobalPos destination) {
        // A fresh compound replaces any earlier binding under ROOT as a whole. CustomData.update
        // leaves the item's other custom keys in place.
        CompoundTag data = new CompoundTag();
        data.putBoolean(BOUND, true);
        data.putString(DIMENSION, destination.dimension().location().toString());
        data.putInt(X, destination.pos().getX());
        data.putInt(Y, destination.pos().getY());
        data.putInt(Z, destination.pos().getZ());
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put(ROOT, data));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            migrateLegacyBinding(player);
        }
    }

    /** Moves a binding stored on the player onto the player's unbound crystals, then clears it. */
    static void migrateLegacyBinding(ServerPlayer player) {
        CompoundTag root = root(player);
        // root returns an empty compound when nothing is stored, so players without a legacy
        // binding return here with nothing written.
        if (!root.getBoolean(BOUND)) return;
        // If the stored binding is incomplete, no crystal is updated, but the keys below are still
        // cleared.
        readDestination(root).ifPresent(destination -> {
            migrateContainer(player.getInventory(), destination);
            migrateContainer(player.getEnderChestInventory(), destination);
        });
        // Only the binding keys are removed, so the combat and pearl timestamps in the same
        // compound survive.
        root.remove(BOUND);
        root.remove(DIMENSION);
        root.remove(X);
        root.remove(Y);
        root.remove(Z);
        save(player, root);
    }

    private static void migrateContainer(Container container, GlobalPos destination) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            // Crystals that already carry a destination keep it; only unbound ones take the legacy
            // one.
            if (stack.is(ModItems.ESCAPE_CRYSTAL.get()) && boundDestination(stack).isEmpty()) {
                writeDestination(stack, destination);
            }
        }
        container.setChanged();
    }

    public static int combatSecondsRemaining(ServerPlayer player) {
        return secondsRemaining(player, LAST_COMBAT, COMBAT_LOCK_TICKS);
    }

    public static int pearlSecondsRemaining(ServerPlayer player) {
        return secondsRemaining(player, LAST_PEARL, PEARL_LOCK_TICKS);
    }

    public static Destination destination(ServerPlayer player, ItemStack stack) {
        Optional<GlobalPos> bound = boundDestination(stack);
        if (bound.isPresent()) {
            // A dimension id that no longer resolves to a loaded level falls through to the spawn
            // hub.
            ServerLevel level = player.server.getLevel(bound.get().dimension());
            if (level != null) {
                return new Destination(level, bound.get().pos());
            }
        }
        ServerLevel spawnLevel = SpawnHubDimension.levelOrOverworld(player.server);
        return new Destination(spawnLevel, SpawnHubDimension.spawnPosition(player.server));
    }

    private static void mark(ServerPlayer player, String key) {
        CompoundTag root = root(player);
        // The overworld clock serves every dimension, so stamps made in different levels stay
        // comparable.
        root.putLong(key, player.server.overworld().getGameTime());
        save(player, root);
    }

    private static int secondsRemaining(ServerPlayer player, String key, int lockTicks) {
        CompoundTag root = root(player);
        if (!root.contains(key)) return 0;
        // Ticks left in the lock. For example, a combat stamp at 1000 with 100 lock ticks, read at
        // 1050, leaves 50.
        long ticks = root.getLong(key) + lockTicks - player.server.overworld().getGameTime();
        // Rounds up to whole seconds at 20 ticks each: 50 ticks gives (50+19)/20 = 3, and 1 tick
        // gives 1.
        return ticks <= 0 ? 0 : (int) ((ticks + 19) / 20);
    }

    private static CompoundTag root(ServerPlayer player) {
        // When ROOT is absent, the tag returned is detached, so any change to it is kept only
        // after save puts it into the persistent data.
        return player.getPersistentData().contains(ROOT) ? player.getPersistentData().getCompound(ROOT) : new CompoundTag();
    }

    private static void save(ServerPlayer player, CompoundTag root) {
        player.getPersistentData().put(ROOT, root);
    }

    /**
     * Pairs the resolved server level with the block position to arrive at.
     */
    public record Destination(ServerLevel level, BlockPos position) {}
}
