/*
 * Keeps an on/off lamp flag in the prospector helmet's custom data and, on each server tick,
 * places or updates helmet light blocks around the wearer. toggle flips the flag and gives
 * feedback. tick asks PortableLightSources for a brightness, and lightPositions picks the blocks
 * to light: the head block, or else the feet block, plus the farthest open block up to three steps
 * in each horizontal direction while a torch is held. refreshLight writes each block, and
 * activeLightAt lets a light shared by several nearby wearers keep the highest brightness among
 * them.
 */
package com.alsavia.anotherscape.skill;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.ProspectorHelmetLightBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ProspectorHelmetLamp {
    /**
     * A stack counts as the helmet only when its item's registry key equals this id.
     */
    private static final ResourceLocation HELMET_ID = ResourceLocation.fromNamespaceAndPath(
            "anotherscape",
            "prospector_helmet");
    /**
     * The flag is stored as a byte boolean under this key in the stack's custom data.
     */
    private static final String ENABLED_TAG = "AnotherscapeProspectorLampEnabled";
    /**
     * The farthest number of blocks the light reaches horizontally from the center block when a
     * torch is held.
     */
    private static final int TORCH_SPREAD = 3;

    private ProspectorHelmetLamp() {}

    /**
     * Empty stacks are rejected before the registry lookup.
     */
    public static boolean isProspectorHelmet(final ItemStack stack) {
        return !stack.isEmpty() && HELMET_ID.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    public static boolean isEnabled(final ItemStack stack) {
        if (!isProspectorHelmet(stack)) {
            return false;
        }
        // A stack with no custom data yields an empty tag. A value stored under the key with a
        // type other than byte also fails the check below and reads as on.
        final CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // The lamp counts as on until it has been toggled off.
        return !custom.contains(ENABLED_TAG, Tag.TAG_BYTE) || custom.getBoolean(ENABLED_TAG);
    }

    /**
     * A dead player never counts as active, even while wearing an enabled helmet.
     */
    public static boolean isActive(final Player player) {
        return player.isAlive() && isEnabled(player.getItemBySlot(EquipmentSlot.HEAD));
    }

    public static void toggle(final ServerPlayer player) {
        final ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
        if (!isProspectorHelmet(helmet)) {
            return;
        }
        // The new state is the inverse of isEnabled, so the first toggle on a fresh helmet writes
        // false.
        final boolean enabled = !isEnabled(helmet);
        // The tag is edited and then stored back as a new component with set, because the change
        // only reaches the stack through set.
        final CompoundTag custom = helmet.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        custom.putBoolean(ENABLED_TAG, enabled);
        helmet.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
        // Marks the inventory changed and broadcasts the menu, so the client sees the updated
        // helmet data.
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        // Passing true shows the message on the action bar rather than in chat.
        player.displayClientMessage(Component.translatable(
                enabled
                        ? "message.anotherscape.prospector_lamp.on"
                        : "message.anotherscape.prospector_lamp.off"),
                true);
        // With a null player the click is sent to everyone nearby, including the toggler; the
        // pitch is higher when switching on.
        player.level().playSound(
                null,
                player.blockPosition(),
                SoundEvents.LEVER_CLICK,
                SoundSource.PLAYERS,
                0.45F,
                enabled ? 1.15F : 0.8F);
    }

    /**
     * Zero brightness places nothing. This method never removes lights, so any clearing must
     * happen elsewhere.
     */
    public static void tick(final ServerPlayer player) {
        final int brightness = PortableLightSources.lightLevel(player);
        if (brightness == 0) {
            return;
        }
        for (final BlockPos lightPos : lightPositions(player)) {
            refreshLight(player.serverLevel(), lightPos, brightness);
        }
    }

    private static void refreshLight(
            final ServerLevel level,
            final BlockPos lightPos,
            final int brightness) {
        final BlockState current = level.getBlockState(lightPos);
        if (current.is(ModBlocks.PROSPECTOR_HELMET_LIGHT.get())) {
            // A shared light keeps the brightest level among nearby wearers.
            final int sharedBrightness = Math.max(brightness, activeLightAt(level, lightPos));
            // The block is only written when its level differs, which avoids a block update on
            // every tick. Flag 3 updates neighbours and sends the change to clients.
            if (current.getValue(ProspectorHelmetLightBlock.LEVEL) != sharedBrightness) {
                level.setBlock(lightPos, current.setValue(ProspectorHelmetLightBlock.LEVEL, sharedBrightness), 3);
            }
            return;
        }
        // Vanilla light blocks are left untouched.
        if (current.is(Blocks.LIGHT)) {
            return;
        }
        // Only a water source counts; flowing water and any other non-air block stop placement.
        final boolean waterlogged = current.is(Blocks.WATER) && current.getFluidState().isSource();
        if (!current.isAir() && !waterlogged) {
            return;
        }
        // A new light starts at this wearer's brightness. Example: wearers at 12 and 15 light the
        // same spot; if the 12 wearer places it first, the 15 wearer's next refresh takes max(15,
        // 15) and raises it, and later refreshes by the 12 wearer take max(12, 15) and keep 15.
        final BlockState light = ModBlocks.PROSPECTOR_HELMET_LIGHT.get().defaultBlockState()
                .setValue(ProspectorHelmetLightBlock.WATERLOGGED, waterlogged)
                .setValue(ProspectorHelmetLightBlock.LEVEL, brightness);
        level.setBlock(lightPos, light, 3);
    }

    public static boolean hasActiveWearerAt(
            final ServerLevel level,
            final BlockPos pos) {
        return activeLightAt(level, pos) > 0;
    }

    /**
     * Returns the highest brightness among players whose light positions include pos, or 0 if
     * there are none.
     */
    public static int activeLightAt(
            final ServerLevel level,
            final BlockPos pos) {
        int brightness = 0;
        for (final ServerPlayer player : level.players()) {
            // Only players in this level whose squared distance to the block's center is under 36,
            // that is closer than 6 blocks, are checked.
            if (player.serverLevel() == level
                    && player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) < 36.0D) {
                final int carriedBrightness = PortableLightSources.lightLevel(player);
                // The cheap comparison runs first, so lightPositions is only computed for a player
                // who would raise the result.
                if (carriedBrightness > brightness
                        && lightPositions(player).contains(pos)) {
                    brightness = carriedBrightness;
                }
            }
        }
        return brightness;
    }

    /**
     * A null center gives no positions. Without a torch in either hand only the center is lit;
     * with one, up to four edge blocks are added.
     */
    private static List<BlockPos> lightPositions(final Player player) {
        final BlockPos center = lightPosition(player);
        if (center == null) {
            return List.of();
        }
        if (!PortableLightSources.isTorch(player.getMainHandItem())
                && !PortableLightSources.isTorch(player.getOffhandItem())) {
            return List.of(center);
        }
        final List<BlockPos> positions = new ArrayList<>(5);
        positions.add(center);
        for (final Direction direction : Direction.Plane.HORIZONTAL) {
            // Walks outward one block at a time and stops at an unloaded chunk or a block that
            // cannot hold light. Only the last reachable block is kept. Example: blocks at 1 and 2
            // are air and the block at 3 is stone, so the light goes at distance 2. If distance 1
            // is blocked, nothing is added for that direction.
            BlockPos edge = center;
            for (int distance = 1; distance <= TORCH_SPREAD; distance++) {
                final BlockPos next = center.relative(direction, distance);
                if (!player.level().hasChunkAt(next) || !canHoldLight(player, next)) {
                    break;
                }
                edge = next;
            }
            if (!edge.equals(center)) {
                positions.add(edge);
            }
        }
        return positions;
    }

    /**
     * Tries the block at eye height, then the feet block; returns null when neither can hold
     * light.
     */
    private static BlockPos lightPosition(final Player player) {
        final BlockPos head = BlockPos.containing(player.getX(), player.getEyeY(), player.getZ());
        if (canHoldLight(player, head)) {
            return head;
        }
        final BlockPos feet = player.blockPosition();
        return canHoldLight(player, feet) ? feet : null;
    }

    /**
     * A block can hold light if it is air, an existing helmet light, or a water source.
     */
    private static boolean canHoldLight(final Player player, final BlockPos pos) {
        final BlockState state = player.level().getBlockState(pos);
        return state.isAir()
                || state.is(ModBlocks.PROSPECTOR_HELMET_LIGHT.get())
                || (state.is(Blocks.WATER) && state.getFluidState().isSource());
    }
}
