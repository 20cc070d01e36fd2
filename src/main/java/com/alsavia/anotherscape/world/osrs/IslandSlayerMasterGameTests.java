/*
 * Runs game tests on the island Slayer and Hunter masters and on tower-restricted Slayer task
 * pools. The first test reads five compressed island schematics from disk. For each one it decodes
 * every mob spawner's SpawnData with the vanilla codec and loads every embedded entity. It then
 * has each master assign a task to a FakePlayer through SlayerTaskSystem or HunterRumours. The
 * other tests build the "spria" NPC with master(), optionally restrict it with
 * restrictToTowerAssignments, and interact with many seeded players from player(). Each assigned
 * task is read back from the player's "AnotherscapeSlayerTask" compound.
 */
package com.alsavia.anotherscape.world.osrs;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.skill.HunterRumours;
import com.alsavia.anotherscape.skill.SlayerTaskSystem;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.SpawnData;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_slayer_masters")
@PrefixGameTestTemplate(false)
public final class IslandSlayerMasterGameTests {
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void exportedIslandNbtLoadsRegisteredNpcsAndSpawnerRules(GameTestHelper h) throws Exception {
        for (String name : java.util.List.of(
                "moonwell_grove", "willowfen_refuge", "emberwatch_crag", "starfall_sanctum", "brambleroot_hideaway")) {
            // The path is resolved against the process working directory, so the schematic files
            // must sit two directories above the directory the game tests run from.
            Path path = Path.of("..", "..", "pipeline", "unique-schematics", "output", name + ".schem");
            // readCompressed reads gzip NBT, and the unlimited accounter lifts the size cap; all
            // data below lives under the root "Schematic" compound.
            CompoundTag schematic = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap()).getCompound("Schematic");
            int spawners = 0;
            // Type id 10 selects compound tags, so the list comes back empty if the stored list
            // holds any other tag type.
            for (Tag value : schematic.getCompound("Blocks").getList("BlockEntities", 10)) {
                CompoundTag block = (CompoundTag) value;
                if (!block.getString("Id").equals("minecraft:mob_spawner")) continue;
                CompoundTag data = block.getCompound("Data").getCompound("SpawnData");
                // parse yields a DataResult, and result() is empty when decoding fails, which the
                // next assertion turns into a test failure.
                var decoded = SpawnData.CODEC.parse(net.minecraft.nbt.NbtOps.INSTANCE, data).result();
                h.assertTrue(decoded.isPresent(), name + " spawner rules decode with Minecraft's codec");
                h.assertTrue(
                        net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(
                                ResourceLocation.parse(data.getCompound("entity").getString("id"))
                        ),
                        "Spawner NPC is registered"
                );
                spawners++;
            }
            // Every island must hold exactly seven spawner block entities; other block entities
            // are skipped and don't count.
            h.assertValueEqual(spawners, 7, name + " has four underground and three surface spawners");
            int masters = 0;
            for (Tag value : schematic.getList("Entities", 10)) {
                CompoundTag entry = (CompoundTag) value;
                // The entity data is copied so that adding "id" and "Pos" doesn't change the
                // schematic tag being iterated.
                CompoundTag data = entry.getCompound("Data").copy();
                data.putString("id", entry.getString("Id"));
                // Type id 6 selects the double tags of the position list.
                data.put("Pos", entry.getList("Pos", 6).copy());
                // The identity mapper returns the entity without adding it to the level; an
                // unknown id gives null, which fails the instanceof check.
                Entity npc = net.minecraft.world.entity.EntityType.loadEntityRecursive(data, h.getLevel(), e -> e);
                h.assertTrue(npc instanceof OsrsNpcEntity, name + " embedded NPC loads");
                // Entities without NeoForgeData are not treated as masters, so they are neither
                // interacted with nor counted.
                if (!data.contains("NeoForgeData")) continue;
                h.assertValueEqual(
                        npc.getPersistentData(),
                        data.getCompound("NeoForgeData"),
                        "Schematic master restrictions survive entity loading"
                );
                // The master counter doubles as the seed, so the first and second master on an
                // island get differently seeded players.
                FakePlayer player = player(h, masters, true);
                player.setGameMode(GameType.CREATIVE);
                String pool = npc.getPersistentData().getString("anotherscapeSlayerTowerTaskPool");
                // A master with no Slayer tower pool is handled as a Hunter master.
                if (!pool.isEmpty()) {
                    SlayerTaskSystem.interact((OsrsNpcEntity) npc, player);
                    // Missing compounds read as empty, so a master that assigns nothing yields ""
                    // and fails the pool check.
                    String assigned = player.getPersistentData()
                            .getCompound("AnotherscapeSlayerTask")
                            .getString("Target");
                    h.assertTrue(
                            java.util.List.of(pool.split(",")).contains(assigned),
                            name + " exported Slayer master assigns a local monster"
                    );
                } else {
                    HunterRumours.interact(
                            player,
                            entry.getString("Id").split(":")[1],
                            false,
                            npc.getPersistentData()
                    );
                    CompoundTag state = player.getPersistentData().getCompound("AnotherscapeHunterRumours");
                    // "Active" names the sub-compound that holds the current rumour's Target.
                    String assigned = state.getCompound(state.getString("Active")).getString("Target");
                    pool = npc.getPersistentData().getString("anotherscapeHunterRumourPool");
                    h.assertTrue(
                            java.util.List.of(pool.split(",")).contains(assigned),
                            name + " exported Hunter master assigns a local creature"
                    );
                }
                masters++;
            }
            // Each island needs exactly two masters carrying NeoForgeData.
            h.assertValueEqual(masters, 2, name + " has a Slayer and Hunter master");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void savedIslandMasterNeverAddsUnrelatedBosses(GameTestHelper h) {
        java.util.List<String> pool = java.util.List.of("cave_crawler", "rockslug", "cockatrice");
        OsrsNpcEntity original = master(h);
        SlayerTaskSystem.restrictToTowerAssignments(original, pool);
        CompoundTag saved = new CompoundTag();
        // The restriction is saved with saveWithoutId and loaded into a fresh entity, so it must
        // travel through the NBT the entity writes.
        original.saveWithoutId(saved);
        OsrsNpcEntity restored = master(h);
        restored.load(saved);
        Set<String> assigned = new HashSet<>();
        // 160 differently seeded players make sure every draw stays inside the pool and that,
        // across all draws, each of the three families appears.
        for (int seed = 0; seed < 160; seed++) {
            FakePlayer player = player(h, seed, true);
            SlayerTaskSystem.interact(restored, player);
            String target = player.getPersistentData()
                    .getCompound("AnotherscapeSlayerTask")
                    .getString("Target");
            h.assertTrue(pool.contains(target), "Only the island's spawner families may be assigned: " + target);
            assigned.add(target);
        }
        // The comparison passes only if each of the three pool entries was drawn at least once.
        h.assertValueEqual(assigned, Set.copyOf(pool), "All three authored families can be assigned after reload");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void blockedOrEmptyIslandPoolDoesNotFallBackToBosses(GameTestHelper h) {
        OsrsNpcEntity master = master(h);
        SlayerTaskSystem.restrictToTowerAssignments(master, java.util.List.of("cave_crawler", "rockslug"));
        FakePlayer blocked = player(h, 0, true);
        // player() stored this rewards compound, so getCompound returns that same instance and the
        // comma-separated block list lands in the player's data.
        blocked.getPersistentData().getCompound("AnotherscapeSlayerRewards").putString("Blocked", "cave_crawler,rockslug");
        SlayerTaskSystem.interact(master, blocked);
        h.assertFalse(
                blocked.getPersistentData().contains("AnotherscapeSlayerTask"),
                "Blocking the whole pool must not silently assign an outside boss"
        );

        // An empty list is a restriction in its own right, unlike an unrestricted master, and must
        // yield no task at all.
        SlayerTaskSystem.restrictToTowerAssignments(master, java.util.List.of());
        FakePlayer empty = player(h, 1, true);
        SlayerTaskSystem.interact(master, empty);
        h.assertFalse(
                empty.getPersistentData().contains("AnotherscapeSlayerTask"),
                "An explicitly empty restricted pool stays empty"
        );
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void ordinaryMasterRetainsUnlockedBossAssignments(GameTestHelper h) {
        OsrsNpcEntity master = master(h);
        Set<String> bosses = Set.of(
                "hespori", "leviathan", "whisperer", "vorkath", "zulrah", "cerberus",
                "kalphite_queen", "the_nightmare"
        );
        boolean sawBoss = false;
        for (int seed = 0; seed < 160; seed++) {
            FakePlayer player = player(h, seed, true);
            SlayerTaskSystem.interact(master, player);
            // One boss hit among the 160 seeded players is enough; the |= keeps any earlier hit.
            sawBoss |= bosses.contains(
                    player.getPersistentData().getCompound("AnotherscapeSlayerTask").getString("Target")
            );
        }
        h.assertTrue(sawBoss, "Unrestricted masters retain the player's purchased boss unlock");
        h.succeed();
    }

    /**
     * The cast assumes the registered "anotherscape:spria" type creates an OsrsNpcEntity.
     */
    private static OsrsNpcEntity master(GameTestHelper h) {
        return (OsrsNpcEntity) net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .get(ResourceLocation.fromNamespaceAndPath("anotherscape", "spria"))
                .create(h.getLevel());
    }

    /**
     * Each call makes a new random profile id under a fixed name, and the bosses flag is stored as
     * BossTasks; every caller here passes true.
     */
    private static FakePlayer player(GameTestHelper h, int seed, boolean bosses) {
        FakePlayer player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), "IslandSlayerTest"));
        // The seed is multiplied as a long, e.g. seed 3 gives 59811, so each index gives a
        // distinct reproducible random stream.
        player.getRandom().setSeed(seed * 19937L);
        CompoundTag rewards = new CompoundTag();
        rewards.putBoolean("BossTasks", bosses);
        // This replaces any rewards compound the player already had.
        player.getPersistentData().put("AnotherscapeSlayerRewards", rewards);
        return player;
    }
}
