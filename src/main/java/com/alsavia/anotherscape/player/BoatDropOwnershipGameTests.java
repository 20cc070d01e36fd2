/*
 * Game tests checking that breaking a boat yields exactly one boat item whose pickup follows Group
 * Ironman ownership, that a drop capture already set on the boat receives that item, and that
 * creative mode or disabled entity drops produce no item. Test players are built by hand with a
 * connection that discards outgoing packets, so they can interact with entities without a real
 * client. The ownership tests set up teams in GroupIronmanSavedData and remove every player from
 * their team in a finally block, so the saved team data does not carry over into later tests.
 */
package com.alsavia.anotherscape.player;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.ChestBoat;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing turned off, each test's template name, "pvm_empty", is used as written rather
 * than prefixed with the class name.
 */
@GameTestHolder("anotherscape_boat_ownership")
@PrefixGameTestTemplate(false)
public final class BoatDropOwnershipGameTests {
    /**
     * A boat ridden by a group-ironman player breaks into exactly one boat item. That item can
     * be picked up by the owner and a teammate, but not an unrelated team.
     */
    @GameTest(template = "pvm_empty")
    public static void groupIronmanCanRecoverRiddenBoat(GameTestHelper h) {
        assertPickup(h, false, false, false);
    }

    /**
     * A hardcore team's boat is made a bamboo chest boat, so the dropped item is the chest raft;
     * the owner must first fail to pick it up with a full inventory.
     */
    @GameTest(template = "pvm_empty")
    public static void hardcoreGroupCanRecoverChestRaftWithFullInventory(GameTestHelper h) {
        assertPickup(h, true, true, true);
    }

    /**
     * The only case where the teammate, not the owner, makes the final pickup (chest true,
     * hardcore false).
     */
    @GameTest(template = "pvm_empty")
    public static void teammateCanRecoverRiddenChestBoat(GameTestHelper h) {
        assertPickup(h, true, false, false);
    }

    /**
     * chest selects a ChestBoat, hardcore makes the team hardcore and the boat bamboo, and
     * fullInventory adds a failed pickup attempt before the successful one.
     */
    private static void assertPickup(
            GameTestHelper h,
            boolean chest,
            boolean hardcore,
            boolean fullInventory
    ) {
        ServerPlayer owner = player(h, "BoatOwner");
        ServerPlayer teammate = player(h, "BoatTeammate");
        ServerPlayer outsider = player(h, "BoatOutsider");
        GroupIronmanSavedData groups = GroupIronmanSavedData.get(owner.getServer());
        // The owner creates a group, invites the teammate, the teammate accepts and the owner
        // forms it; the outsider gets a separate non-hardcore group. Group names include each
        // player's UUID, so every run uses new names.
        groups.create(owner.getUUID(), "BoatOwner", "Boat" + owner.getStringUUID(), hardcore);
        groups.invite(owner.getUUID(), teammate.getUUID());
        groups.accept(teammate.getUUID(), "BoatTeammate");
        groups.form(owner.getUUID());
        groups.create(outsider.getUUID(), "BoatOutsider", "Other" + outsider.getStringUUID(), false);

        Boat boat = boat(h, chest);
        if (hardcore) {
            boat.setVariant(Boat.Type.BAMBOO);
        }
        // Read after the variant is set, so a bamboo chest boat expects its raft item rather than
        // the default one.
        Item expectedItem = boat.getDropItem();
        boat.setCustomName(Component.literal("Return voyage"));
        AABB area = boat.getBoundingBox().inflate(3.0D);
        // A loose item of the same type placed at the boat's position; it is excluded from the
        // drop search and must not become owned.
        ItemEntity unrelated = new ItemEntity(
                h.getLevel(),
                boat.getX(),
                boat.getY(),
                boat.getZ(),
                new ItemStack(expectedItem)
        );
        h.getLevel().addFreshEntity(unrelated);

        try {
            // Boarding is checked first to show the boat accepted a rider; the owner then
            // dismounts before the boat is attacked.
            h.assertTrue(boat.interact(owner, InteractionHand.MAIN_HAND).consumesAction(),
                    "Player boards the boat");
            h.assertTrue(owner.getVehicle() == boat, "Player actually rides the boat");
            owner.stopRiding();

            // Boat damage grows by ten times the amount, so 5.0 gives 50, above the break
            // threshold of 40, and one hit destroys the boat.
            boat.hurt(h.getLevel().damageSources().playerAttack(owner), 5.0F);
            h.assertTrue(boat.isRemoved(), "Breaking a ridden boat removes it");
            List<ItemEntity> drops = h.getLevel().getEntitiesOfClass(
                    ItemEntity.class,
                    area,
                    item -> item != unrelated
            );
            // Requires exactly one item entity other than the decoy, holding exactly one of the
            // expected item, which rules out duplicate drops.
            h.assertTrue(
                    drops.size() == 1
                            && drops.getFirst().getItem().is(expectedItem)
                            && drops.getFirst().getItem().getCount() == 1,
                    "Exactly one correct boat item drops"
            );
            ItemEntity drop = drops.getFirst();
            // The boat's custom name must carry over to the dropped item.
            h.assertTrue(drop.getItem().getHoverName().getString().equals("Return voyage"),
                    "Boat name survives");
            h.assertTrue(GroupIronmanDropRules.canPickup(owner, drop), "Owner can recover the boat");
            h.assertTrue(
                    GroupIronmanDropRules.canPickup(teammate, drop),
                    "Teammate can recover the boat"
            );
            h.assertFalse(
                    GroupIronmanDropRules.canPickup(outsider, drop),
                    "Other teams cannot take the boat"
            );
            h.assertFalse(GroupIronmanDropRules.canPickup(owner, unrelated),
                    "Nearby unowned items stay unowned");
            // Clears the pickup delay so playerTouch is not ignored; the outsider's touch must
            // still leave the item in the world.
            drop.setNoPickUpDelay();
            drop.playerTouch(outsider);
            h.assertFalse(drop.isRemoved(), "Pickup event blocks other teams");

            // The collector is the teammate only for a non-hardcore chest boat; the other two
            // cases use the owner.
            ServerPlayer collector = chest && !hardcore ? teammate : owner;
            if (fullInventory) {
                // Fills every main inventory slot with a full stack of cobblestone so the boat has
                // no room, then empties slot 0 so the next touch can succeed.
                for (int slot = 0; slot < collector.getInventory().items.size(); slot++) {
                    collector.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
                }
                drop.playerTouch(collector);
                h.assertFalse(drop.isRemoved(),
                        "Full inventory leaves the owned boat on the ground");
                collector.getInventory().setItem(0, ItemStack.EMPTY);
            }
            // Success means the entity is gone and the collector holds exactly one boat item.
            drop.playerTouch(collector);
            h.assertTrue(
                    drop.isRemoved() && collector.getInventory().countItem(expectedItem) == 1,
                    "Normal pickup returns exactly one boat to inventory"
            );
        } finally {
            // Runs even when an assertion fails, removing the boat and every nearby item entity
            // and taking all three players out of their groups.
            owner.stopRiding();
            boat.discard();
            h.getLevel().getEntitiesOfClass(ItemEntity.class, area).forEach(Entity::discard);
            groups.leave(owner.getUUID());
            groups.leave(teammate.getUUID());
            groups.leave(outsider.getUUID());
        }
        h.succeed();
    }

    /**
     * A drop capture already set on the boat is restored afterwards and receives the single
     * owned boat item instead of it being spawned into the world.
     */
    @GameTest(template = "pvm_empty")
    public static void existingDropCaptureIsPreserved(GameTestHelper h) {
        // This player joins no group; the test checks the capture list and the owner tag, not
        // pickup rules.
        ServerPlayer owner = player(h, "CaptureOwner");
        Boat boat = boat(h, false);
        ArrayList<ItemEntity> captured = new ArrayList<>();
        // Installs an outer capture list before breaking; afterwards the getter must return the
        // same list instance, showing the earlier capture was put back.
        boat.captureDrops(captured);
        boat.hurt(h.getLevel().damageSources().playerAttack(owner), 5.0F);
        h.assertTrue(boat.captureDrops() == captured, "Existing drop capture is restored");
        h.assertTrue(captured.size() == 1, "Outer capture receives one boat");
        // The owner is stored in the item's persistent data under AnotherscapeGimDropOwner as the
        // UUID string.
        h.assertTrue(
                owner.getStringUUID().equals(
                        captured.getFirst().getPersistentData().getString("AnotherscapeGimDropOwner")
                ),
                "Captured boat retains ownership"
        );
        h.assertTrue(
                h.getLevel().getEntitiesOfClass(ItemEntity.class, boat.getBoundingBox().inflate(3.0D))
                        .isEmpty(),
                "Captured drops are not also spawned into the world"
        );
        h.succeed();
    }

    /**
     * Destruction by a player in creative mode or with entity drops disabled must not create
     * a boat item.
     */
    @GameTest(template = "pvm_empty")
    public static void creativeAndDisabledDropsDoNotDuplicateBoats(GameTestHelper h) {
        ServerPlayer owner = player(h, "CreativeOwner");
        owner.setGameMode(GameType.CREATIVE);
        Boat creativeBoat = boat(h, false);
        AABB area = creativeBoat.getBoundingBox().inflate(3.0D);
        // Creative mode breaks a boat with any damage, so 1.0 is enough, and no item should drop.
        creativeBoat.hurt(h.getLevel().damageSources().playerAttack(owner), 1.0F);
        h.assertTrue(creativeBoat.isRemoved(), "Creative breaking removes the boat");

        owner.setGameMode(GameType.SURVIVAL);
        GameRules rules = h.getLevel().getGameRules();
        // The previous gamerule value is saved and restored in the finally block so other tests
        // keep the world's setting.
        boolean previous = rules.getBoolean(GameRules.RULE_DOENTITYDROPS);
        try {
            rules.getRule(GameRules.RULE_DOENTITYDROPS).set(false, h.getLevel().getServer());
            Boat noDropBoat = boat(h, false);
            noDropBoat.hurt(h.getLevel().damageSources().playerAttack(owner), 5.0F);
            h.assertTrue(noDropBoat.isRemoved(), "Gamerule still allows destruction");
            // Both boats spawn at the same position, so the area taken from the first boat also
            // covers the second.
            h.assertTrue(
                    h.getLevel().getEntitiesOfClass(ItemEntity.class, area).isEmpty(),
                    "Creative and disabled drops create no boat items"
            );
        } finally {
            rules.getRule(GameRules.RULE_DOENTITYDROPS).set(previous, h.getLevel().getServer());
        }
        h.succeed();
    }

    /**
     * Builds a survival-mode player with a random UUID whose connection accepts calls without a
     * real client.
     */
    private static ServerPlayer player(GameTestHelper h, String name) {
        ServerLevel level = h.getLevel();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name),
                false
        );
        ServerPlayer player = new ServerPlayer(
                level.getServer(),
                level,
                cookie.gameProfile(),
                cookie.clientInformation()
        );
        // An empty handshake-listener override lets the Connection be used without a real network
        // handshake.
        Connection network = new Connection(PacketFlow.SERVERBOUND) {
            @Override
            public void setListenerForServerboundHandshake(PacketListener listener) {
            }
        };
        // Wrapping the connection in an in-memory EmbeddedChannel gives it a channel to work with.
        new EmbeddedChannel(network);
        player.connection = new ServerGamePacketListenerImpl(
                level.getServer(),
                network,
                player,
                cookie
        ) {
            // Outgoing packets are dropped because no client exists to receive them.
            @Override
            public void send(Packet<?> packet) {
            }

            @Override
            public void send(Packet<?> packet, PacketSendListener listener) {
            }

            // Moves the player directly instead of waiting for a client to confirm the teleport.
            @Override
            public void teleport(double x, double y, double z, float yaw, float pitch) {
                this.player.absMoveTo(x, y, z, yaw, pitch);
            }
        };
        player.setGameMode(GameType.SURVIVAL);
        // Placed at relative (2, 3, 2), next to the boat spawned at (3, 3, 3).
        player.setPos(h.absoluteVec(new Vec3(2.0D, 3.0D, 2.0D)));
        return player;
    }

    /**
     * Spawns a plain boat or a chest boat at relative (3, 3, 3) inside the test structure.
     */
    private static Boat boat(GameTestHelper h, boolean chest) {
        Boat boat = chest
                ? new ChestBoat(EntityType.CHEST_BOAT, h.getLevel())
                : new Boat(EntityType.BOAT, h.getLevel());
        boat.setPos(h.absoluteVec(new Vec3(3.0D, 3.0D, 3.0D)));
        h.getLevel().addFreshEntity(boat);
        return boat;
    }
}
