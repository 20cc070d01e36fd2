/*
 * Handles an escape crystal on the server: sneak-use binds the held crystal, and a normal use
 * teleports the player to the destination that EscapeCrystalEvents works out from the player and
 * the stack. Before a teleport, the teleport-block check runs first, then the combat timer, then
 * the pearl timer, and any one of them can stop it. Binding sets a 10-tick cooldown and an escape
 * sets a 200-tick one. The tooltip reads the bound destination back from the stack.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.escape.EscapeCrystalEvents;
import com.alsavia.anotherscape.magic.TeleportBlockData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class EscapeCrystalItem extends Item {
    public EscapeCrystalItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // On the client the method returns success straight away; every check, bind and teleport
        // runs only for the server player.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.success(stack);
        }
        if (player.isShiftKeyDown()) {
            // A stack of several crystals is cut down to one before binding, so only a single
            // crystal gets the destination. For example, a held stack of 5 keeps 1 and the other 4
            // go to the first free slot; with no free slot the use fails before anything is bound.
            if (stack.getCount() > 1) {
                int slot = player.getInventory().getFreeSlot();
                if (slot < 0) {
                    player.sendSystemMessage(Component.translatable("message.anotherscape.escape_crystal.inventory_full").withStyle(ChatFormatting.RED));
                    return InteractionResultHolder.fail(stack);
                }
                // split removes count minus one items from the held stack and returns them as a
                // new stack, which goes into the free slot.
                player.getInventory().setItem(slot, stack.split(stack.getCount() - 1));
            }
            EscapeCrystalEvents.bind(serverPlayer, stack);
            player.getInventory().setChanged();
            player.getCooldowns().addCooldown(this, 10);
            return InteractionResultHolder.consume(stack);
        }
        // No message is sent here when teleporting is blocked, so any feedback for that case has
        // to come from TeleportBlockData itself.
        if (!TeleportBlockData.allowTeleport(serverPlayer)) {
            return InteractionResultHolder.fail(stack);
        }
        int combatRemaining = EscapeCrystalEvents.combatSecondsRemaining(serverPlayer);
        if (combatRemaining > 0) {
            player.sendSystemMessage(Component.translatable("message.anotherscape.escape_crystal.combat", combatRemaining).withStyle(ChatFormatting.RED));
            return InteractionResultHolder.fail(stack);
        }
        // Only reached when the combat timer is clear; like the combat check, it reports the
        // remaining seconds in red.
        int pearlRemaining = EscapeCrystalEvents.pearlSecondsRemaining(serverPlayer);
        if (pearlRemaining > 0) {
            player.sendSystemMessage(Component.translatable("message.anotherscape.escape_crystal.pearl", pearlRemaining).withStyle(ChatFormatting.RED));
            return InteractionResultHolder.fail(stack);
        }
        EscapeCrystalEvents.Destination destination = EscapeCrystalEvents.destination(serverPlayer, stack);
        ServerLevel targetLevel = destination.level();
        BlockPos target = destination.position();
        // The player is dismounted before being moved. Adding 0.5 to X and Z puts them in the
        // centre of the target block, while Y is used as given.
        serverPlayer.stopRiding();
        serverPlayer.teleportTo(targetLevel, target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, serverPlayer.getYRot(), serverPlayer.getXRot());
        // Velocity and fall distance are reset so that movement or a fall already under way before
        // the escape does not carry over to the destination.
        serverPlayer.setDeltaMovement(Vec3.ZERO);
        serverPlayer.fallDistance = 0.0F;
        // With a null player, the sound is not held back from anyone, so the user hears it too, at
        // the target position.
        targetLevel.playSound(null, target, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8F, 1.15F);
        // 200 ticks is ten seconds at the normal tick rate, compared with the short cooldown after
        // binding.
        player.getCooldowns().addCooldown(this, 200);
        player.sendSystemMessage(Component.translatable("message.anotherscape.escape_crystal.escaped").withStyle(ChatFormatting.AQUA));
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.anotherscape.escape_crystal.tooltip").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.anotherscape.escape_crystal.bind_tooltip").withStyle(ChatFormatting.DARK_AQUA));
        // A bound crystal shows the block coordinates and the dimension id; otherwise an unbound
        // line is added instead.
        EscapeCrystalEvents.boundDestination(stack).ifPresentOrElse(
                destination -> tooltip.add(Component.translatable(
                        "item.anotherscape.escape_crystal.destination_tooltip",
                        destination.pos().getX(),
                        destination.pos().getY(),
                        destination.pos().getZ(),
                        destination.dimension().location().toString()
                ).withStyle(ChatFormatting.AQUA)),
                () -> tooltip.add(Component.translatable("item.anotherscape.escape_crystal.unbound_tooltip").withStyle(ChatFormatting.DARK_GRAY))
        );
    }
}
