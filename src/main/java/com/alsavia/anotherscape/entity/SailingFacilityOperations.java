/*
 * Handles player use of installed boat facilities and runs the per-tick boat upkeep. Timers,
 * charges and progress counters live in the boat's shared operations tag. use() runs only on the
 * server and sends each facility to its action; most actions draw one item from cargo through
 * consume. tick() refreshes brazier and mermaid effects, stores and applies wind boosts, then
 * advances trawling and puts the catch in cargo through store. reduceDamage scales incoming damage
 * by keel tier and active shields.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.daily.DailyQuestEvents;
import com.alsavia.anotherscape.item.RepairKitItem;
import com.alsavia.anotherscape.skill.ProductionSkills;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.OsrsSailingActivities;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmokingRecipe;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;

public final class SailingFacilityOperations {
    private SailingFacilityOperations() {}

    /**
     * Returns on the client before any state changes, so charges, timers and cargo change only on
     * the server.
     */
    public static void use(SailingBoatEntity boat, Player player, SailingPart part) {
        if (boat.level().isClientSide()) return;
        long now = boat.level().getGameTime();
        switch (part.facility()) {
            case CARGO, SUPPLY -> boat.openCustomInventoryScreen(player);
            case SALVAGING -> boat.salvage(player);
            case SALVAGING_STATION -> SailingSalvaging.sortOnBoat(boat, player);
            case SAIL -> boat.toggleSail(player);
            case TRAWLING -> boat.toggleNets(player);
            case ANCHOR -> boat.toggleAnchor(player);
            case FATHOM -> tell(player, OsrsSailingActivities.locate(boat));
            // Spends one stored wind charge. The boost lasts 100 ticks plus 20 per sail tier, so
            // sail tier 2 gives 140 ticks. tick() applies the boost while WindUntil is in the
            // future.
            case WIND_CATCHER, CRYSTAL_EXTRACTOR -> {
                int charges = boat.operations.getInt("WindCharges");
                if (charges == 0) tell(player, "Sail with the wind catcher to store a boost.");
                else { boat.operations.putInt("WindCharges", charges - 1); boat.operations.putLong("WindUntil", now + 100 + boat.partTier(SailingFacility.SAIL) * 20L); tell(player, "Wind boost released."); }
            }
            case RANGE -> cook(boat, player);
            case BOSUN -> repair(boat, player);
            case WATER -> { if (boat.isInWater() && consume(boat, "minecraft:bucket")) { give(player, new ItemStack(Items.WATER_BUCKET)); tell(player, "Filled a cargo bucket with water."); } else tell(player, "Put an empty bucket in cargo and float on water."); }
            case INOCULATION -> { if (consume(boat, "minecraft:honey_bottle")) { player.removeEffect(MobEffects.POISON); give(player, new ItemStack(Items.GLASS_BOTTLE)); tell(player, "Inoculation removes poison."); } else tell(player, "Put a honey bottle in cargo to treat poison."); }
            // Tier 0 marks an unfilled keg. Wheat is only consumed once the 600-tick cooldown has
            // passed. For tier 3 the drink restores 5 food and gives 180 ticks of regeneration.
            case KEG -> { if (part.tier() == 0) { tell(player, "This keg is empty. Brew a filled keg, or visit /sailing kegs at a port."); return; } if (now < boat.operations.getLong("KegUntil")) { tell(player, "The keg is recovering."); return; } if (!consume(boat, "minecraft:wheat")) { tell(player, "Put wheat in cargo to supply the keg."); return; } boat.operations.putLong("KegUntil", now+600); player.getFoodData().eat(SailingKegCatalog.food(part.tier()), 0.3f); player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, SailingKegCatalog.regenerationTicks(part.tier()), 0)); tell(player, "You drink from the " + part.name() + "."); }
            case TELEPORT -> home(boat, player, part);
            case CHUM -> tell(player, "Keep fishing bait in cargo. Deployed nets consume it for an extra catch.");
            case BRAZIER -> tell(player, "The eternal brazier keeps you warm and melts ice in a 15x15 area around the boat. It uses no utility slot.");
            // The timer key is the facility name plus "Until", which is the key active() reads.
            // 1200 ticks is one minute. The hint text strips the namespace and turns underscores
            // into spaces.
            case RUNIC_SHIELD, HEAT_SHIELD, MERMAID -> { String fuel = part.facility() == SailingFacility.RUNIC_SHIELD ? "anotherscape:mind_rune" : part.facility() == SailingFacility.HEAT_SHIELD ? "minecraft:coal" : "minecraft:prismarine_shard"; if (!consume(boat, fuel)) { tell(player, "Cargo needs " + fuel.substring(fuel.indexOf(':') + 1).replace('_', ' ') + "."); return; } boat.operations.putLong(part.facility().name() + "Until", now + 1200L); tell(player, part.name() + " active for one minute."); }
            default -> tell(player, part.name() + " is installed. Sneak-use with its fitting to remove it.");
        }
    }

    /**
     * Movement sampling and salvaging run every tick. Everything after them needs a server player
     * at the helm; with no such player, trawl progress is reset.
     */
    public static void tick(SailingBoatEntity boat) {
        boat.sampleActivityMovement();
        SailingSalvaging.tick(boat);
        if (!(boat.getControllingPassenger() instanceof ServerPlayer player)) { boat.operations.putInt("TrawlProgress",0); return; }
        // Counts as sailing only when in water, not anchored and moving faster than 0.025 per
        // tick.
        long now=boat.level().getGameTime(); boolean sailing=boat.isInWater()&&!boat.anchored()&&boat.activitySpeed()>0.025;
        if(boat.has(SailingFacility.BRAZIER))player.setTicksFrozen(0);
        if(active(boat,SailingFacility.MERMAID))player.setAirSupply(player.getMaxAirSupply());
        if(sailing&&boat.isSailRaised()){
            // Counts ticks spent sailing with the sail raised. The crystal extractor needs 120
            // ticks per charge, otherwise 200. Charges cap at 2 plus the wind catcher tier, so
            // tier 1 holds at most 3.
            if(boat.has(SailingFacility.WIND_CATCHER)||boat.has(SailingFacility.CRYSTAL_EXTRACTOR)){int p=boat.operations.getInt("WindProgress")+1;int need=boat.has(SailingFacility.CRYSTAL_EXTRACTOR)?120:200;if(p>=need){boat.operations.putInt("WindCharges",Math.min(2+boat.partTier(SailingFacility.WIND_CATCHER),boat.operations.getInt("WindCharges")+1));p=0;}boat.operations.putInt("WindProgress",p);}
            // Horizontal velocity is multiplied by 1.035 each tick only while below sailSpeed plus
            // 0.3, so the boost stops adding speed at that limit.
            if(now<boat.operations.getLong("WindUntil")){var v=boat.getDeltaMovement();if(v.horizontalDistance()<boat.kind().sailSpeed+0.3)boat.setDeltaMovement(v.x*1.035,v.y,v.z*1.035);}
        }
        // Any break in sailing, deployed nets or cargo chest resets progress, so a trawl cycle
        // needs uninterrupted ticks.
        if(!(sailing&&boat.netsDeployed()&&boat.hasInstalledChest())){boat.operations.putInt("TrawlProgress",0);return;}
        // With OSRS activities enabled, one block of water under the boat is enough; otherwise
        // three are needed.
        int requiredDepth=OsrsSailingActivities.enabled(boat.level())?1:3;
        if(waterDepth(boat)<requiredDepth){boat.operations.putInt("TrawlProgress",0);return;}
        // The interval is 160 ticks minus 20 per trawling tier, so tier 2 catches every 120 ticks.
        // The counter resets before the catch rolls.
        int p=boat.operations.getInt("TrawlProgress")+1;int interval=160-boat.partTier(SailingFacility.TRAWLING)*20;if(p<interval){boat.operations.putInt("TrawlProgress",p);return;}boat.operations.putInt("TrawlProgress",0);
        // Each installed trawling net whose sailing requirement the player meets rolls its own
        // catch in the same cycle.
        for(SailingPart net:boat.installedParts().values()){
            if(net.facility()!=SailingFacility.TRAWLING||SkillProgress.level(player,"sailing")<net.sailing())continue;
            String[] fish={"raw_shrimps","raw_sardine","raw_herring","raw_mackerel","raw_cod","raw_tuna","raw_lobster"};
            // Parallel to fish: level[i] is the fishing level needed for fish[i].
            int[] level={1,5,10,16,23,35,40};
            // best fish allowed by both the net tier and the player's fishing level
            int highest=Math.min(fish.length-1,net.tier()+3);while(highest>=0&&SkillProgress.level(player,"fishing")<level[highest])highest--;if(highest<0)continue;
            // The fish is picked uniformly from the allowed range. A shoal at the boat's position
            // overrides both the fish and the experience awarded.
            int index=player.getRandom().nextInt(highest+1); SailingActivityCatalog.Shoal shoal=OsrsSailingActivities.shoalAt(boat,SkillProgress.level(player,"fishing"),net.tier()); ItemStack caught=new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("anotherscape:"+(shoal==null?fish[index]:shoal.fish()))));
            // A full hold stops the remaining nets for this cycle.
            if(caught.isEmpty()||!store(boat, caught)){tell(player,"Cargo is full. Empty the hold to keep trawling.");break;}
            DailyQuestEvents.caughtFish(player, caught, boat.blockPosition());
            // With chum and bait in cargo, a second copy is stored and one bait is consumed only
            // if that copy fits. The quest event fires again for it.
            if(boat.has(SailingFacility.CHUM)&&hasCargoItem(boat,"anotherscape:fishing_bait")&&store(boat,caught.copy())){consume(boat,"anotherscape:fishing_bait");DailyQuestEvents.caughtFish(player, caught, boat.blockPosition());}
            // Without a shoal, experience grows with the fish index: index 2 gives 18 fishing and
            // 7 sailing.
            SailingSalvaging.award(player,"fishing",shoal==null?12+index*3:shoal.fishingXp()); SailingSalvaging.award(player,"sailing",shoal==null?5+index:shoal.sailingXp());
        }
    }

    /**
     * A keel that is not integrated gives 4% per tier, capped at 30%. An active runic shield adds
     * 10% plus 5% per tier, and an active heat shield adds 35% against fire. The total is capped
     * at 75%. For example, keel tier 5 (20%) plus runic tier 2 (20%) gives 40%, so 10 damage
     * becomes 6.
     */
    public static float reduceDamage(SailingBoatEntity boat, DamageSource source, float amount) {
        SailingPart keel = boat.part(SailingFacility.KEEL);
        float reduction = keel != null && !keel.integrated() ? Math.min(0.30f, keel.tier()*0.04f) : 0f;
        if (active(boat, SailingFacility.RUNIC_SHIELD)) reduction += 0.10f + boat.partTier(SailingFacility.RUNIC_SHIELD) * 0.05f;
        if (source.is(DamageTypeTags.IS_FIRE) && active(boat, SailingFacility.HEAT_SHIELD)) reduction += 0.35f;
        return amount * (1f - Math.min(0.75f, reduction));
    }

    /**
     * True only while the facility is installed and its Until timer is still in the future.
     */
    private static boolean active(SailingBoatEntity boat, SailingFacility facility) { return boat.has(facility) && boat.operations.getLong(facility.name()+"Until") > boat.level().getGameTime(); }

    /**
     * Starts one block lower when the boat's own block is not water. It then counts consecutive
     * water blocks downward, up to 12.
     */
    static int waterDepth(SailingBoatEntity boat) {
        BlockPos p = boat.blockPosition(); if(!boat.level().getFluidState(p).is(FluidTags.WATER))p=p.below();
        int n=0; while(n<12&&boat.level().getFluidState(p.below(n)).is(FluidTags.WATER))n++; return n;
    }
    /**
     * First tries to merge into a matching stack that can take the whole amount. Failing that, it
     * copies the stack into the first empty slot. There is no partial merge, so a stack that fits
     * nowhere whole returns false and nothing is stored.
     */
    static boolean store(SailingBoatEntity boat, ItemStack stack){if(!boat.hasInstalledChest()||stack.isEmpty())return false;for(int i=0;i<boat.getContainerSize();i++){ItemStack cur=boat.getItem(i);if(ItemStack.isSameItemSameComponents(cur,stack)&&cur.getCount()+stack.getCount()<=cur.getMaxStackSize()){cur.grow(stack.getCount());boat.setChanged();return true;}}for(int i=0;i<boat.getContainerSize();i++)if(boat.getItem(i).isEmpty()&&stack.getCount()<=stack.getMaxStackSize()){boat.setItem(i,stack.copy());return true;}return false;}
    /**
     * Matches by registry id, and ignores slots that are empty.
     */
    private static boolean hasCargoItem(SailingBoatEntity boat,String id){for(int i=0;i<boat.getContainerSize();i++)if(BuiltInRegistries.ITEM.getKey(boat.getItem(i).getItem()).toString().equals(id)&&!boat.getItem(i).isEmpty())return true;return false;}

    /**
     * Removes one item from the first slot whose id matches. Returns false when there is no cargo
     * chest or no match.
     */
    private static boolean consume(SailingBoatEntity boat, String id) {
        if (!boat.hasInstalledChest()) return false;
        for (int i=0;i<boat.getContainerSize();i++) if (BuiltInRegistries.ITEM.getKey(boat.getItem(i).getItem()).toString().equals(id)) { boat.removeItem(i,1); return true; }
        return false;
    }

    /**
     * Uses during the 60-tick cooldown are ignored without a message. Only the first cargo slot
     * with a smoking recipe is cooked. The result goes to cargo, or to the player when cargo has
     * no room, and earns 30 cooking experience.
     */
    private static void cook(SailingBoatEntity boat, Player player) {
        if (!boat.hasInstalledChest()) { tell(player, "Install a cargo hold first."); return; }
        if (boat.level().getGameTime() < boat.operations.getLong("CookUntil")) return;
        for (int i=0;i<boat.getContainerSize();i++) {
            Optional<RecipeHolder<SmokingRecipe>> recipe = boat.level().getRecipeManager().getRecipeFor(RecipeType.SMOKING, new SingleRecipeInput(boat.getItem(i)), boat.level());
            if (recipe.isEmpty()) continue;
            ItemStack result = recipe.get().value().assemble(new SingleRecipeInput(boat.getItem(i)), boat.registryAccess());
            // Checked before coal is taken, so a refused result consumes nothing.
            if (!ProductionSkills.mayProduce(player,result)) return;
            if (!consume(boat,"minecraft:coal")) { tell(player, "The range needs coal in cargo."); return; }
            boat.removeItem(i,1); if(!store(boat,result))give(player,result);
            boat.operations.putLong("CookUntil", boat.level().getGameTime()+60); if(player instanceof ServerPlayer sp)SkillProgress.addExperience(sp,"cooking",30);
            tell(player,"Cooked one item from cargo.");
            return;
        }
        tell(player, "Put raw food and coal in cargo to cook.");
    }

    /**
     * Uses the first repair kit found in cargo. Its amount is scaled up 10% per bosun tier, so a
     * 20-point kit at tier 3 restores 26.
     */
    private static void repair(SailingBoatEntity boat, Player player) {
        if (boat.hullHealth() >= boat.maxHullHealth()) { tell(player, "The hull is already repaired."); return; }
        for (int i=0;i<boat.getContainerSize();i++) if (boat.getItem(i).getItem() instanceof RepairKitItem kit) {
            boat.setHullHealth(boat.hullHealth()+kit.repairAmount()*(1f+boat.partTier(SailingFacility.BOSUN)*0.10f)); boat.removeItem(i,1); tell(player,"Repaired the hull with a cargo repair kit."); return;
        }
        tell(player,"Put a repair kit in cargo for the bosun's workbench.");
    }

    /**
     * The player must be the driver and the boat nearly still, at 0.02 horizontal speed or less.
     * The first use binds the current block as the mooring. Later uses teleport only if the
     * mooring chunk is loaded, its block is water and the boat's box fits there. The pearl is
     * taken only after all these checks pass.
     */
    private static void home(SailingBoatEntity boat, Player player, SailingPart part) {
        if (player == boat.getControllingPassenger() && !(boat.getDeltaMovement().horizontalDistance()>0.02)) {
            if (!boat.operations.contains("Mooring")) { boat.operations.putLong("Mooring", boat.blockPosition().asLong()); tell(player, "Mooring bound. Use the focus again to return here for one ender pearl."); return; }
            BlockPos mooringPos = BlockPos.of(boat.operations.getLong("Mooring")); Vec3 target = Vec3.atBottomCenterOf(mooringPos);
            if (boat.level().hasChunkAt(mooringPos) && boat.level().getFluidState(mooringPos).is(FluidTags.WATER)
                    && boat.level().noCollision(boat, boat.getBoundingBox().move(target.subtract(boat.position())))) {
                if (!consume(boat, "minecraft:ender_pearl")) { tell(player, "Put an ender pearl in cargo."); return; }
                boat.setPos(target); boat.setDeltaMovement(Vec3.ZERO); tell(player, "Returned to the bound mooring."); return;
            }
            tell(player, "The bound mooring must be loaded, on water, and clear.");
            return;
        }
        tell(player, "Stop at the helm to use the focus.");
    }
    /**
     * give drops whatever the inventory cannot hold. tell shows the message on the action bar.
     */
    private static void give(Player p, ItemStack s){if(!p.addItem(s))p.drop(s,false);}private static void tell(Player p,String m){p.displayClientMessage(Component.literal(m),true);}
}
