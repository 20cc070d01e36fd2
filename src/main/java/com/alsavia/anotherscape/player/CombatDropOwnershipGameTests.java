/*
 * Game tests check who may pick up item drops under the group-ironman ownership rules.
 * `assertBurnKill` runs a real NPC kill where a player's hit gives kill credit and fire ticks deal
 * the final, unattributed damage. It then checks `GroupIronmanDropRules.canPickup` for the
 * igniter, a teammate, another team and a regular player, and that a real touch moves the stack.
 * The other tests skip combat by passing a hand-built `LivingDropsEvent` to `onLivingDrops` and
 * reading the owner UUID stored under the `AnotherscapeGimDropOwner` persistent-data key.
 */
package com.alsavia.anotherscape.player;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Integration coverage for actual mob kills and the fire-tick edge case.
 */
@GameTestHolder("anotherscape_combat_drop_ownership")
@PrefixGameTestTemplate(false)
public final class CombatDropOwnershipGameTests {
    @GameTest(template = "pvm_empty")
    public static void groupIronmanCanCollectBurnKill(GameTestHelper h) {
        assertBurnKill(h, false);
    }

    @GameTest(template = "pvm_empty")
    public static void hardcoreTeammateCanCollectBurnKill(GameTestHelper h) {
        assertBurnKill(h, true);
    }

    /**
     * Shared body of the two burn-kill tests; `hardcore` sets the mode of the owner's team only.
     */
    private static void assertBurnKill(GameTestHelper h, boolean hardcore) {
        FakePlayer owner = player(h, "BurnOwner");
        FakePlayer teammate = player(h, "BurnTeammate");
        FakePlayer outsider = player(h, "BurnOutsider");
        // The regular player joins no team.
        FakePlayer regular = player(h, "RegularPlayer");
        GroupIronmanSavedData groups = GroupIronmanSavedData.get(owner.server);
        groups.create(owner.getUUID(), "BurnOwner", "Burn" + owner.getStringUUID(), hardcore);
        groups.invite(owner.getUUID(), teammate.getUUID());
        groups.accept(teammate.getUUID(), "BurnTeammate");
        groups.form(owner.getUUID());
        // The outsider's team is always non-hardcore, whatever the parameter.
        groups.create(outsider.getUUID(), "BurnOutsider", "Other" + outsider.getStringUUID(), false);

        OsrsNpcEntity npc = OsrsGeneratedContent.COW.get().create(h.getLevel());
        h.assertTrue(npc != null, "Test NPC exists");
        npc.setPos(owner.position());
        // With AI and gravity off, the NPC stays where the drop search box is centred.
        npc.setNoAi(true);
        npc.setNoGravity(true);
        AABB area = npc.getBoundingBox().inflate(3.0);
        // A bone placed before the kill is left out of the drop list and later checked to stay
        // unowned, so nearby loose items do not pick up an owner.
        ItemEntity unrelated = new ItemEntity(h.getLevel(), npc.getX(), npc.getY(), npc.getZ(),
                new ItemStack(Items.BONE));
        h.getLevel().addFreshEntity(unrelated);
        try {
            // One point of player damage leaves the NPC alive but makes `owner` its kill credit.
            npc.hurt(npc.damageSources().playerAttack(owner), 1f);
            h.assertTrue(npc.isAlive() && npc.getKillCredit() == owner,
                    "Initial player hit leaves a living NPC with kill credit");
            // At 1 health the first fire damage kills. The loop ticks at most 75 times and stops
            // early once the NPC dies.
            npc.setHealth(1f);
            npc.igniteForTicks(75);
            for (int tick = 0; tick < 75 && npc.isAlive(); tick++) {
                npc.tick();
            }
            h.assertTrue(npc.isDeadOrDying(), "Burn damage kills the NPC");
            h.assertTrue(npc.getLastDamageSource() != null
                            && npc.getLastDamageSource().is(DamageTypes.ON_FIRE)
                            && npc.getLastDamageSource().getEntity() == null,
                    "Final damage is an unattributed fire tick");

            // Every item in the box except the pre-placed bone counts as loot from this kill.
            List<ItemEntity> drops = h.getLevel().getEntitiesOfClass(ItemEntity.class, area,
                    item -> item != unrelated);
            h.assertTrue(!drops.isEmpty(), "Burn kill creates actual NPC loot");
            for (ItemEntity drop : drops) {
                h.assertTrue(GroupIronmanDropRules.canPickup(owner, drop), "Igniter can collect every drop");
                h.assertTrue(GroupIronmanDropRules.canPickup(teammate, drop), "Teammate can collect every drop");
                h.assertFalse(GroupIronmanDropRules.canPickup(outsider, drop), "Other teams cannot collect the loot");
                h.assertFalse(GroupIronmanDropRules.canPickup(regular, drop), "Regular players cannot collect team loot");
            }
            h.assertFalse(GroupIronmanDropRules.canPickup(owner, unrelated), "Nearby unowned loot stays unowned");

            ItemEntity drop = drops.getFirst();
            // Clearing the pickup delay lets `playerTouch` try the pickup at once, so the
            // outsider's touch really checks the blocking rule.
            drop.setNoPickUpDelay();
            drop.playerTouch(outsider);
            h.assertFalse(drop.isRemoved(), "Pickup event blocks another team");
            // The hardcore run collects with the teammate and the normal run with the owner, so
            // together the two tests cover both pickup paths.
            FakePlayer collector = hardcore ? teammate : owner;
            Item item = drop.getItem().getItem();
            int count = drop.getItem().getCount();
            drop.playerTouch(collector);
            h.assertTrue(drop.isRemoved()
                            && collector.getInventory().countItem(item) == count,
                    "Normal pickup transfers the earned stack exactly once");
        } finally {
            // Cleanup discards the NPC and every item in the box and removes all three team
            // members, so no entities or memberships carry over to other tests.
            npc.discard();
            h.getLevel().getEntitiesOfClass(ItemEntity.class, area).forEach(Entity::discard);
            groups.leave(owner.getUUID());
            groups.leave(teammate.getUUID());
            groups.leave(outsider.getUUID());
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void uncreditedFireDeathStaysUnowned(GameTestHelper h) {
        Cow victim = EntityType.COW.create(h.getLevel());
        // A fire death with no last-hurt mob records no owner key.
        ItemEntity drop = markDrop(h, victim, victim.damageSources().onFire());
        h.assertFalse(drop.getPersistentData().contains("AnotherscapeGimDropOwner"),
                "Environmental deaths without combat credit cannot earn ownership");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void directKillerTakesPriorityOverPreviousCredit(GameTestHelper h) {
        FakePlayer previous = player(h, "PreviousHit");
        FakePlayer killer = player(h, "FinalHit");
        Cow victim = EntityType.COW.create(h.getLevel());
        // `previous` is recorded as the last attacker, but the damage source names `killer`, and
        // the direct killer must win.
        victim.setLastHurtByMob(previous);
        ItemEntity drop = markDrop(h, victim, victim.damageSources().playerAttack(killer));
        assertOwner(h, drop, killer, "Direct killer still owns the drop");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void tameAnimalCreditBelongsToOwner(GameTestHelper h) {
        FakePlayer owner = player(h, "PetOwner");
        // Anonymous wolf whose `getOwner` returns the player without any taming step.
        Wolf wolf = new Wolf(EntityType.WOLF, h.getLevel()) {
            @Override
            public LivingEntity getOwner() {
                return owner;
            }
        };
        Cow victim = EntityType.COW.create(h.getLevel());
        victim.setLastHurtByMob(wolf);
        // Fire damage has no attacker, so ownership can only come from the wolf's credit, resolved
        // through its owner.
        ItemEntity drop = markDrop(h, victim, victim.damageSources().onFire());
        assertOwner(h, drop, owner, "Tame animal kill credit resolves to its player");
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void playerDeathDropsRemainOwnedByVictim(GameTestHelper h) {
        FakePlayer victim = player(h, "DeadPlayer");
        FakePlayer killer = player(h, "PlayerKiller");
        // For a player victim the drop stays with the victim, not the killer.
        victim.setLastHurtByMob(killer);
        ItemEntity drop = markDrop(h, victim, victim.damageSources().playerAttack(killer));
        assertOwner(h, drop, victim, "Player death items still belong to the dead player");
        h.succeed();
    }

    /**
     * Wraps one bone in a mutable list and fires the drops handler directly. The drop's position
     * is irrelevant because only its persistent data is read.
     */
    private static ItemEntity markDrop(GameTestHelper h, LivingEntity victim, DamageSource source) {
        ItemEntity drop = new ItemEntity(h.getLevel(), 0, 0, 0, new ItemStack(Items.BONE));
        GroupIronmanDropRules.onLivingDrops(new LivingDropsEvent(victim, source,
                new ArrayList<>(List.of(drop)), true));
        return drop;
    }

    /**
     * Compares the stored owner string with the expected player's UUID string.
     */
    private static void assertOwner(GameTestHelper h, ItemEntity drop, FakePlayer owner, String message) {
        h.assertTrue(owner.getStringUUID().equals(
                drop.getPersistentData().getString("AnotherscapeGimDropOwner")), message);
    }

    /**
     * Puts a survival-mode fake player at the centre of the block at relative position (2, 2, 2)
     * in the test structure. The burn test spawns its NPC at this position.
     */
    private static FakePlayer player(GameTestHelper h, String name) {
        FakePlayer player = new FakePlayer(h.getLevel(), new GameProfile(UUID.randomUUID(), name));
        player.setGameMode(GameType.SURVIVAL);
        var pos = h.absolutePos(new BlockPos(2, 2, 2));
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        return player;
    }
}
