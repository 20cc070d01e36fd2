/*
 * Runs a per-player smithing minigame. Players fill a crucible with metal, then heat, cool and
 * work the piece through nine tool stages to deliver a sword for Smithing XP and reputation. All
 * progress lives in a "Foundry" compound inside the player's expansion data, which every method
 * reaches through state(). Subcommands and right-clicks on station blocks both go through act(),
 * which dispatches to smelt, a heat/quench step, a tool step or finish. Every 40 server ticks the
 * stations are rebuilt if a player is inside the area.
 */
package com.alsavia.anotherscape.expansion;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.alsavia.anotherscape.skill.SkillProgress;

import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class FoundryActivity {
    /**
     * Maps the part of an item id after its first underscore to the metal units that item melts
     * into. For example, "iron_2h_sword" splits at the first underscore, giving "2h_sword" and 3
     * units.
     */
    private static final Map<String, Integer> SHAPES = Map.ofEntries(Map.entry("bar", 1), Map.entry("dagger", 1), Map.entry("sword", 2), Map.entry("scimitar", 2), Map.entry("axe", 2), Map.entry("pickaxe", 2), Map.entry("mace", 1), Map.entry("battleaxe", 3), Map.entry("2h_sword", 3), Map.entry("full_helm", 2), Map.entry("platelegs", 3), Map.entry("platebody", 5), Map.entry("kiteshield", 3), Map.entry("sq_shield", 2));

    private FoundryActivity() {
    }

    /**
     * Creates the Foundry compound on first use, so callers can write into the returned tag
     * without checking for it.
     */
    static CompoundTag state(ServerPlayer p) {
        CompoundTag root = ExpansionData.of(p);
        if (!root.contains("Foundry")) {
            root.put("Foundry", new CompoundTag());
        }
        return root.getCompound("Foundry");
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        LiteralArgumentBuilder<CommandSourceStack> node = Commands.literal("foundry")
                .requires(s -> s.isPlayer()).executes(c -> help(c.getSource().getPlayerOrException()));
        node.then(Commands.literal("join").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Stations are ensured and help shown only when travel succeeds; the command reports 1
            // either way.
            if (AdventureEvents.travel(p, 3367, 11491, 0, "Giants' Foundry")) {
                FoundryStations.ensure(p.serverLevel());
                help(p);
            }
            return 1;
        }));
        node.then(Commands.literal("status").executes(c -> status(c.getSource().getPlayerOrException())));
        // Each tool word becomes its own literal, and each lambda captures that loop's action
        // string.
        for (String action : new String[]{"smelt", "heat", "quench", "hammer", "grind", "polish", "finish"}) {
            node.then(Commands.literal(action)
                    .executes(c -> act(c.getSource().getPlayerOrException(), action)));
        }
        // Brigadier rejects any tier outside 2–3 before mould() runs.
        node.then(Commands.literal("mould").then(Commands.argument("tier", IntegerArgumentType.integer(2, 3))
                .executes(c -> mould(c.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(c, "tier")))));
        node.then(Commands.literal("rewards").executes(c -> AdventureEvents.rewards(c.getSource().getPlayerOrException(), "foundry")));
        e.getDispatcher().register(node);
    }

    static int help(ServerPlayer p) {
        return ExpansionData.tell(p, "Giants' Foundry: /foundry join. Hold bars or plain metal equipment and right-click the crucible to fill an 8-unit mould. Heat at the lava pool, quench at the waterfall, then hammer (70–99 heat), grind (40–69), polish (10–39). Three cycles finish a sword. Right-click the labeled controls beside each machine; /foundry status shows the next step. /foundry mould 2|3 buys a permanent mould upgrade.");
    }

    /**
     * Returns 0 when the id has no underscore, when its prefix is a metal ExpansionRules does not
     * know (MAX_VALUE level), or when the shape is not in SHAPES. The adamantite and runite bars
     * are answered before that lookup.
     */
    public static int metalUnits(String id) {
        if (id.equals("adamantite_bar") || id.equals("runite_bar")) return 1;
        int split = id.indexOf('_');
        if (split < 0 || ExpansionRules.metalLevel(id.substring(0, split)) == Integer.MAX_VALUE) return 0;
        return SHAPES.getOrDefault(id.substring(split + 1), 0);
    }

    /**
     * Turns the adamantite_ and runite_ prefixes into "adamant" and "rune"; otherwise it uses the
     * text before the first underscore, so "steel_platebody" gives "steel".
     */
    static String metal(String id) {
        return id.startsWith("adamantite_") ? "adamant" : id.startsWith("runite_") ? "rune" : id.split("_")[0];
    }

    private static boolean inside(ServerPlayer p) {
        return AdventureEvents.near(p, 3366, 11491, 16);
    }

    /**
     * The checks run in order: area access, cooldown, smelt (which needs no work in progress),
     * finish, station lookup, then standing near the station.
     */
    static int act(ServerPlayer p, String action) {
        if (!AdventureEvents.canPlay(p) || !inside(p)) {
            return ExpansionData.tell(p, "Enter Giants' Foundry first with /foundry join.");
        }
        CompoundTag s = state(p);
        long now = ExpansionData.now(p);
        // While the cooldown runs, the request is dropped silently with 0 and no message.
        if (now < s.getLong("NextAction")) return 0;
        if (action.equals("smelt")) return smelt(p, s, now);
        if (!s.getBoolean("Working")) {
            return ExpansionData.tell(p, "Hold metal supplies and right-click the labeled crucible first.");
        }
        if (action.equals("finish")) return finish(p, s);
        FoundryStations.Station station = FoundryStations.byAction(action);
        // An action with no matching station just reports status.
        if (station == null) return status(p);
        if (!station.near(p)) {
            return ExpansionData.tell(p, "Stand beside the " + station.name() + " control at "
                    + station.targetX() + ", " + station.targetY() + ".");
        }

        // The 20-tick cooldown starts before the action is judged, so a wrong-tool click also
        // costs a wait.
        s.putLong("NextAction", now + 20L);
        int temp = s.getInt("Temperature");
        if (action.equals("heat") || action.equals("quench")) {
            // Heat moves 15 per click and is clamped to 0–99. For example, 90 heated gives 99, and
            // 10 quenched gives 0.
            s.putInt("Temperature", Math.max(0, Math.min(99, temp + (action.equals("heat") ? 15 : -15))));
            return status(p);
        }
        int phase = s.getInt("Phase");
        // A piece already past stage nine goes straight to delivery.
        if (phase >= 9) return finish(p, s);
        // Using the wrong tool for the stage costs nothing but the cooldown.
        if (!action.equals(ExpansionRules.forgeTool(phase))) return status(p);
        // Working outside the stage's heat range costs 5 quality, floored at 0. It marks the sword
        // flawed, which loses the finish bonus, and adds no progress.
        if (!ExpansionRules.forgeTemperature(phase, temp)) {
            s.putInt("Quality", Math.max(0, s.getInt("Quality") - 5));
            s.putBoolean("Flawed", true);
            ExpansionData.tell(p, "Wrong heat! Quality −5. Adjust the temperature before working.");
        } else {
            // Progress holds 0–3. The fourth good hit wraps it to 0 and advances the phase; every
            // good hit also cools the metal by 2.
            int progress = s.getInt("Progress") + 1;
            s.putInt("Progress", progress % 4);
            s.putInt("Temperature", Math.max(0, temp - 2));
            if (progress >= 4) {
                s.putInt("Phase", phase + 1);
            }
            p.serverLevel().sendParticles(ParticleTypes.CRIT,
                    p.getX(), p.getY() + 1.0D, p.getZ(), 6, 0.3D, 0.3D, 0.3D, 0.1D);
            // Finishing the ninth stage delivers the sword at once, with no separate finish
            // command.
            if (s.getInt("Phase") == 9) return finish(p, s);
        }
        return status(p);
    }

    private static int smelt(ServerPlayer p, CompoundTag s, long now) {
        if (s.getBoolean("Working")) return status(p);
        ItemStack held = p.getMainHandItem();
        String id = ExpansionData.id(held);
        int units = metalUnits(id);
        // Items with no melt value and any enchanted item are refused before anything is taken.
        if (units == 0 || held.isEnchanted()) {
            return ExpansionData.tell(p, "Hold plain bronze, iron, steel, mithril, adamant or rune bars/equipment. Ornamented and enchanted items cannot be melted.");
        }
        String metal = metal(id);
        int level = ExpansionRules.metalLevel(metal);
        if (SkillProgress.level(p, "smithing") < level) {
            return ExpansionData.tell(p, "This metal requires " + level + " Smithing.");
        }
        // Units are banked per metal under Metal_<metal>, so different metals never combine, and
        // partial amounts persist between attempts.
        String key = "Metal_" + metal;
        int stored = s.getInt(key);
        // Only take as many items as needed to reach the 8 units of a full mould (rounded up).
        int take = Math.min(held.getCount(), Math.max(0, (8 - stored + units - 1) / units));
        // For example, with 3 stored and a 5-unit platebody, (8 − 3 + 4) / 5 = 1 item is taken and
        // 8 units are stored.
        if (take > 0) {
            held.shrink(take);
            stored += take * units;
            s.putInt(key, stored);
        }
        if (stored < 8) {
            return ExpansionData.tell(p, "Crucible: " + stored + "/8 " + metal + " units. Add more of the same metal.");
        }
        // Any surplus stays banked for the next sword. For example, 6 stored plus one platebody
        // gives 11, leaving 3.
        s.putInt(key, stored - 8);
        // Starting a sword resets every run field, so nothing from the previous sword carries
        // over.
        s.putBoolean("Working", true);
        s.putString("Metal", metal);
        s.putInt("MetalLevel", level);
        s.putInt("Quality", 100);
        s.putBoolean("Flawed", false);
        s.putInt("Temperature", 50);
        s.putInt("Phase", 0);
        s.putInt("Progress", 0);
        s.putLong("NextAction", now + 20L);
        // Flags the inventory as changed after the held stack was shrunk.
        p.getInventory().setChanged();
        return status(p);
    }

    private static int finish(ServerPlayer p, CompoundTag s) {
        if (s.getInt("Phase") < 9) return status(p);
        // Working is cleared before rewards are paid, so a second finish call returns 0 instead of
        // paying twice.
        if (!s.getBoolean("Working")) return 0;
        s.putBoolean("Working", false);
        int quality = s.getInt("Quality");
        // A missing Mould reads as 0 and is treated as tier 1.
        int mould = Math.max(1, s.getInt("Mould"));
        int xp = ExpansionRules.foundryXp(quality, mould, s.getInt("MetalLevel"));
        // A flawless sword adds a quarter, rounded down. For example, 40 XP becomes 50.
        if (!s.getBoolean("Flawed")) xp += xp / 4;
        // For example, quality 100 with mould 2 gives 10 + 20 + 6 = 36 reputation.
        int rep = 10 + quality / 5 + mould * 3;
        // Creative players see the delivery message but earn no XP or reputation.
        if (!p.isCreative()) {
            SkillProgress.addExperience(p, "smithing", xp);
            ExpansionData.credit(p, "foundry", rep);
        }
        return ExpansionData.tell(p, "Sword delivered: quality " + quality + ", " + xp
                + " Smithing XP, " + rep + " reputation" + (s.getBoolean("Flawed") ? "." : ". Flawless bonus included!"));
    }

    private static int mould(ServerPlayer p, int tier) {
        CompoundTag s = state(p);
        int current = Math.max(1, s.getInt("Mould"));
        // Only the next tier can be bought. At tier 1 only 2 is accepted, and at tier 2 only 3.
        if (tier != current + 1) return ExpansionData.tell(p, "Buy mould upgrades in order. Current tier: " + current + ".");
        // If spending fails, the tier stays the same.
        if (!ExpansionData.spend(p, "foundry", ExpansionRules.mouldCost(tier))) {
            return ExpansionData.tell(p, "This mould costs " + ExpansionRules.mouldCost(tier) + " reputation.");
        }
        s.putInt("Mould", tier);
        return ExpansionData.tell(p, "Mould tier " + tier + " unlocked: more XP and reputation per sword.");
    }

    private static int status(ServerPlayer p) {
        CompoundTag s = state(p);
        if (!s.getBoolean("Working")) {
            return ExpansionData.tell(p, "No sword in progress. Reputation: " + ExpansionData.balance(p, "foundry")
                    + ". Hold metal and right-click the labeled crucible to begin.");
        }
        // Stages are shown counting from 1, so phase 0 reads as "Stage 1/9".
        int phase = s.getInt("Phase");
        return ExpansionData.tell(p, "Foundry: " + s.getInt("Quality") + " quality, " + s.getInt("Temperature")
                + " heat. " + (phase >= 9 ? "Ready to finish."
                : "Stage " + (phase + 1) + "/9: " + ExpansionRules.forgeTool(phase)
                + " " + s.getInt("Progress") + "/4, heat " + ExpansionRules.forgeLow(phase) + "–" + ExpansionRules.forgeHigh(phase) + "."));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void use(PlayerInteractEvent.RightClickBlock e) {
        // Off-hand right-clicks are ignored so a single click cannot trigger a station action
        // twice. Players outside the area are also ignored.
        if (e.getHand() != InteractionHand.MAIN_HAND
                || !(e.getEntity() instanceof ServerPlayer p) || !inside(p)) return;
        FoundryStations.Station station = FoundryStations.at(e.getPos());
        if (station != null) {
            act(p, station.action());
            // Cancelling with SUCCESS, at HIGHEST priority, keeps the click from reaching vanilla
            // block interaction.
            e.setCancellationResult(InteractionResult.SUCCESS);
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void useEntity(PlayerInteractEvent.EntityInteract e) {
        // Cancels only when FoundryStations reports it handled the entity; other entity clicks
        // pass through untouched.
        if (e.getHand() == InteractionHand.MAIN_HAND
                && e.getEntity() instanceof ServerPlayer p
                && FoundryStations.interact(p, e.getTarget())) {
            e.setCancellationResult(InteractionResult.SUCCESS);
            e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void useEntitySpecific(PlayerInteractEvent.EntityInteractSpecific e) {
        // Uses the same handling as useEntity, covering the position-specific interaction event as
        // well.
        if (e.getHand() == InteractionHand.MAIN_HAND
                && e.getEntity() instanceof ServerPlayer p
                && FoundryStations.interact(p, e.getTarget())) {
            e.setCancellationResult(InteractionResult.SUCCESS);
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        // Checks only every 40 server ticks.
        if (e.getServer().getTickCount() % 40 != 0) return;
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
            if (inside(p)) {
                FoundryStations.ensure(p.serverLevel());
                // Returning after the first player found inside means ensure runs at most once per
                // check, on that player's level.
                return;
            }
        }
    }
}
