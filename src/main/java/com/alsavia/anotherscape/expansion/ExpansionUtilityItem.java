/*
 * Implements one item class whose behaviour is chosen by the ExpansionData id stored on each
 * stack, not by the item type. Right-click does its work only on the server. After the play check
 * and the cooldown check, use() switches on the id and hands off to the upgrade, recharge,
 * ornament and reward helpers, most of which act on the offhand stack. description() supplies the
 * text shown both when an id has no action and in the tooltip. appendHoverText adds charge counts
 * read from the same stack data.
 */
package com.alsavia.anotherscape.expansion;

import com.alsavia.anotherscape.loot.ActivityRewardSources;
import com.alsavia.anotherscape.loot.CollectionLogData;
import com.alsavia.anotherscape.skill.SkillProgress;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public final class ExpansionUtilityItem extends Item {
    public ExpansionUtilityItem(Properties properties) { super(properties); }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player user, InteractionHand hand) {
        ItemStack held = user.getItemInHand(hand);
        // The client side does nothing and reports success; every effect and message comes from
        // the server-side call.
        if (!(user instanceof ServerPlayer p)) return InteractionResultHolder.success(held);
        String id = ExpansionData.id(held);
        if (!AdventureEvents.canPlay(p)) return InteractionResultHolder.fail(held);
        // The cooldown is keyed on this Item instance, so all stacks of it share one cooldown
        // whatever their id.
        if (p.getCooldowns().isOnCooldown(this)) return InteractionResultHolder.fail(held);
        switch (id) {
            case "salvage_magnet" -> {
                if (p.isShiftKeyDown()) {
                    ItemStack offhand = p.getOffhandItem();
                    if (offhand.is(Items.REDSTONE)) {
                        // At most 10 dust is taken per use. At 25 charges per dust, that is up to
                        // 250 charges, and the total is capped at 2,000. No more dust is taken than
                        // it needs to reach the cap.
                        int charges = held.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getInt("MagnetCharges");
                        // The +24 rounds the remaining room up to whole dust. With 1,990 charges,
                        // (10 + 24) / 25 = 1 dust. At exactly 2,000 charges, 24 / 25 = 0 and the
                        // refusal message is sent. At 0 charges, 2,024 / 25 = 80, so the limit of
                        // 10 per use applies.
                        int amount = Math.min(Math.min(10, offhand.getCount()), (2000 - charges + 24) / 25);
                        if (amount <= 0) ExpansionData.tell(p, "The magnet cannot hold another dust's worth of charges.");
                        else {
                            // The count is read again inside the update and clamped, so the last
                            // dust can take the total only up to 2,000 and any excess is lost.
                            CustomData.update(DataComponents.CUSTOM_DATA, held, t -> t.putInt("MagnetCharges", Math.min(2000, t.getInt("MagnetCharges") + amount * 25)));
                            offhand.shrink(amount);
                            ExpansionData.tell(p, "Magnet recharged. Hold it to collect nearby drops.");
                        }
                    } else ExpansionData.tell(p, "Sneak-use with redstone in your offhand to charge the magnet (25 pickups per dust).");
                } else ExpansionData.tell(p, "Hold the charged magnet to pull eligible drops within six blocks. Sneak-use with redstone in your offhand to recharge.");
            }
            // The 40-tick cooldown is applied only when cleaning succeeded, so a failed attempt
            // can be retried at once.
            case "archaeologists_brush" -> { if (TreasureExpansion.clean(p)) p.getCooldowns().addCooldown(this, 40); }
            case "uncleaned_relic" -> ExpansionData.tell(p, "Hold this relic in your offhand and use an archaeologist's brush to clean it.");
            // The casket is used up only if the fight actually started.
            case "mimic_casket" -> { if (TreasureExpansion.startMimic(p)) held.shrink(1); }
            case "crystal_tool_seed" -> upgrade(p, held);
            case "crystal_shard" -> rechargeCrystal(p, held);
            case "gem_pack" -> {
                // The pack is removed before the reward is given, so the reward can fill the slot
                // it freed. nextInt(5) returns 0 to 4, making the gem count 3 to 7.
                held.shrink(1);
                giveActivityReward(p, "shooting_stars", p.getRandom().nextBoolean() ? "minecraft:diamond" : "minecraft:emerald", 3 + p.getRandom().nextInt(5));
            }
            case "pest_supply_pack" -> {
                held.shrink(1);
                giveActivityReward(p, "pest_control", "minecraft:cooked_beef", 8);
                giveActivityReward(p, "pest_control", "minecraft:arrow", 32);
            }
            case "starlight_pickaxe_kit", "dragon_sword_ornament_kit", "rune_scimitar_ornament_kit" -> ornament(p, held, id);
            // Ids with no action only print their description.
            default -> ExpansionData.tell(p, description(id));
        }
        // Refusals inside the switch still return success. Only the play check and cooldown return
        // fail. The hand is read again: a reward can land in the slot that the last pack emptied. A
        // creative player's returned stack gets its count back, so it stays the used stack there.
        return InteractionResultHolder.success(p.isCreative() ? held : user.getItemInHand(hand));
    }

    /**
     * Turns the dragon tool in the offhand into its crystal counterpart. It checks both skill
     * levels, a supported offhand tool and at least 20 shards before changing anything.
     */
    private static void upgrade(ServerPlayer p, ItemStack seed) {
        if (SkillProgress.level(p, "smithing") < 70 || SkillProgress.level(p, "crafting") < 70) { ExpansionData.tell(p, "Crystal upgrades require 70 Smithing and 70 Crafting."); return; }
        ItemStack tool = p.getOffhandItem();
        String target = switch (ExpansionData.id(tool)) { case "dragon_pickaxe" -> "crystal_pickaxe"; case "dragon_axe" -> "crystal_axe"; case "dragon_harpoon" -> "crystal_harpoon"; default -> ""; };
        if (target.isEmpty() || ExpansionData.count(p, "crystal_shard") < 20) { ExpansionData.tell(p, "Hold a dragon axe, pickaxe or harpoon in your offhand and carry 20 crystal shards."); return; }
        // The new tool takes the old tool's component patch, so its stored data carries over. Its
        // damage is then clamped to one below its own maximum, so a different durability cap
        // cannot leave it at or past broken.
        ItemStack result = ExpansionData.stack(target, 1); result.applyComponents(tool.getComponentsPatch()); result.setDamageValue(Math.min(result.getMaxDamage() - 1, tool.getDamageValue())); CrystalToolItem.charge(result, 2000);
        // Shards and the seed are taken only after every check has passed, and the result replaces
        // the offhand stack outright.
        ExpansionData.consume(p, "crystal_shard", 20); seed.shrink(1); p.setItemInHand(InteractionHand.OFF_HAND, result); ExpansionData.tell(p, "Crystal tool upgraded with 2,000 charges. Each shard restores 100 charges.");
    }

    private static void giveActivityReward(ServerPlayer player, String source, String item, int count) {
        ItemStack reward = ExpansionData.stack(item, count);
        // The collection log gets its own copy, separate from the stack that is then handed to
        // give.
        CollectionLogData.recordActivityReward(player, ActivityRewardSources.id(source), List.of(reward.copy()));
        ExpansionData.give(player, reward);
    }

    private static void rechargeCrystal(ServerPlayer p, ItemStack shards) {
        ItemStack off = p.getOffhandItem();
        if (!ExpansionEquipment.isCrystal(off)) { ExpansionData.tell(p, "Hold a crystal tool in your offhand to recharge it."); return; }
        // Floor division means only whole shards that fit below 10,000 are used. At 9,850 charges,
        // room is 150, so 1 shard brings the tool to 9,950. At 9,950, room / 100 is 0 and the
        // method returns without a message.
        int room = 10000 - CrystalToolItem.charges(off); int count = Math.min(shards.getCount(), room / 100); if (count == 0) return;
        shards.shrink(count); CrystalToolItem.charge(off, count * 100); ExpansionData.tell(p, "Crystal charges: " + CrystalToolItem.charges(off) + "/10,000.");
    }

    private static void ornament(ServerPlayer p, ItemStack kit, String id) {
        ItemStack tool = p.getOffhandItem(); String target = ExpansionData.id(tool);
        // The starlight kit accepts any pickaxe. The dragon sword kit needs a dragon_sword, and
        // the remaining kit needs a rune_scimitar.
        boolean valid = id.equals("starlight_pickaxe_kit") ? tool.getItem() instanceof PickaxeItem : id.equals("dragon_sword_ornament_kit") ? target.equals("dragon_sword") : target.equals("rune_scimitar");
        if (!valid) { ExpansionData.tell(p, "Hold the matching weapon or pickaxe in your offhand."); return; }
        CompoundTag data = tool.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Applying the same kit again is refused and the kit is kept; a different kit overwrites
        // the stored ornament id.
        if (data.getString("AdventureOrnament").equals(id)) {
            ExpansionData.tell(p, "This ornament is already applied.");
            return;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, tool, t -> t.putString("AdventureOrnament", id));
        // The new name is built from the base item's description, so any existing custom name is
        // replaced.
        tool.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true); tool.set(DataComponents.CUSTOM_NAME, Component.literal((id.equals("starlight_pickaxe_kit") ? "Starlight " : "Ornate ") + tool.getItem().getDescription().getString())); kit.shrink(1);
    }

    /**
     * Shared by use() for ids without an action and by the tooltip, so a text change shows up in
     * both places.
     */
    public static String description(String id) {
        return switch (id) {
            case "hallowed_lantern" -> "Carry in the Sepulchre for Night Vision.";
            case "hallowed_grapple" -> "Carry in the Sepulchre to reduce coffin-search time by five seconds.";
            case "celestial_ring" -> "Equip in a ring slot or hold in offhand: +5% Mining XP.";
            case "ring_of_endurance" -> "Equip in a ring slot or hold in offhand: Speed I while sprinting.";
            case "wieldable_hammer" -> "Counts as a hammer for Mahogany Homes; can be held in either hand.";
            case "shoulder_parrot" -> "Equip in the cape slot to perch a decorative parrot on your shoulder.";
            case "salvage_magnet" -> "Hold to pull eligible drops within six blocks. Sneak-use with redstone in offhand: 25 charges per dust.";
            case "archaeologists_brush" -> "Use with an uncleaned relic in your offhand. Obtain relics at /museum sites.";
            case "mimic_casket" -> "Use to challenge the Mimic. Win for extra Master clue treasure. Consumed on entry.";
            case "crystal_tool_seed" -> "Craft with a dragon tool and 1 shard for 100 charges, or use with the tool in offhand and 20 shards for 2,000 charges. Requires 70 Smithing and Crafting.";
            case "crystal_shard" -> "Use with a crystal tool in offhand: 100 charges per shard, up to 10,000.";
            case "crystal_harpoon" -> "Fishing 71. Charged catches have a shorter cooldown. Recharge with crystal shards.";
            // Any unlisted id ending in _relic gets the museum text; everything else gets the
            // generic adventure text.
            default -> id.endsWith("_relic") ? "Donate at Varrock Museum with /museum donate. Complete all four relics for a collection bonus." : "Adventure reward. See /adventures for activities and rewards.";
        };
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        String id = ExpansionData.id(stack); lines.add(Component.literal(description(id)));
        // A magnet with no stored charges shows 0, because getInt returns 0 for a missing key.
        if (id.equals("salvage_magnet")) lines.add(Component.literal("Charges: " + stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getInt("MagnetCharges")));
        if (ExpansionEquipment.isCrystal(stack)) lines.add(Component.literal("Charges: " + CrystalToolItem.charges(stack)));
    }
}
