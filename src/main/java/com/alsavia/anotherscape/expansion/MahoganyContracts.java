/*
 * Runs a three-stage furniture-repair contract driven by the /mahogany command and by
 * right-clicking near the job. Contract state lives in a "Contract" compound inside the player's
 * ExpansionData and holds an Active flag, tier, target tile, town, furniture name, stage count and
 * a cooldown time. assign picks a random town, scans the map regions around it for named furniture
 * and stores one at random; repair then advances the stage count, consuming planks (plus a steel
 * bar on the last stage) and awarding Construction XP, until completion clears Active. Commands
 * return the result of ExpansionData.tell or status.
 */
package com.alsavia.anotherscape.expansion;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class MahoganyContracts {
    /**
     * Map-coordinate town centres, paired by index with NAMES.
     */
    private static final int[][] TOWNS = {{3210, 3424}, {2965, 3379}, {3092, 3245}};
    private static final String[] NAMES = {"Varrock", "Falador", "Draynor"};
    private MahoganyContracts() {}

    /**
     * The tier argument is limited to 1-4; travel with no active contract shows status instead,
     * and otherwise returns 1 or 0 from AdventureEvents.travel.
     */
    @SubscribeEvent public static void commands(RegisterCommandsEvent e) { e.getDispatcher().register(Commands.literal("mahogany").requires(s -> s.isPlayer()).executes(c -> status(c.getSource().getPlayerOrException())).then(Commands.literal("contract").then(Commands.argument("tier", IntegerArgumentType.integer(1, 4)).executes(c -> assign(c.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(c, "tier"))))).then(Commands.literal("travel").executes(c -> {ServerPlayer p=c.getSource().getPlayerOrException();CompoundTag s=state(p);if(!s.getBoolean("Active"))return status(p);return AdventureEvents.travel(p,s.getInt("X"),s.getInt("Y"),s.getInt("Plane"),"Mahogany Homes contract")?1:0;})).then(Commands.literal("repair").executes(c -> repair(c.getSource().getPlayerOrException()))).then(Commands.literal("rewards").executes(c -> AdventureEvents.rewards(c.getSource().getPlayerOrException(), "contracts")))); }

    /**
     * Creates the empty Contract compound on first access.
     */
    static CompoundTag state(ServerPlayer p) { CompoundTag d=ExpansionData.of(p); if(!d.contains("Contract"))d.put("Contract", new CompoundTag()); return d.getCompound("Contract"); }
    /**
     * An active contract only reports status. Otherwise the town is picked at random, then every
     * 64-tile region overlapping a square of ±22 tiles around its centre is scanned: for Varrock
     * (3210, 3424) floorDiv gives rx 49-50 and ry 53, two regions. Plane-0 objects inside the
     * square whose lowercased name exactly matches one of the five furniture words become
     * candidates; one is chosen at random. Next starts at 0 so the first stage has no wait.
     */
    private static int assign(ServerPlayer p, int tier) { if(!AdventureEvents.canPlay(p))return 0; CompoundTag s=state(p); if(s.getBoolean("Active"))return status(p); if(SkillProgress.level(p, "construction")<ExpansionRules.contractLevel(tier))return ExpansionData.tell(p,"Tier "+tier+" needs Construction "+ExpansionRules.contractLevel(tier)+"."); OsrsMapData map=OsrsMapData.forServer(p.server); int town=p.getRandom().nextInt(TOWNS.length); ArrayList<int[]> spots=new ArrayList<>(); int cx=TOWNS[town][0], cy=TOWNS[town][1]; for(int rx=Math.floorDiv(cx-22,64);rx<=Math.floorDiv(cx+22,64);rx++)for(int ry=Math.floorDiv(cy-22,64);ry<=Math.floorDiv(cy+22,64);ry++){Optional<OsrsMapData.RegionData> region=map.region(rx,ry);if(region.isEmpty())continue;for(OsrsMapData.MapLocation loc:region.get().locations()){String name=map.object(loc.objectId()).name().toLowerCase(Locale.ROOT);int x=rx*64+loc.localX(),y=ry*64+loc.localY();if(loc.plane()==0&&Math.abs(x-cx)<=22&&Math.abs(y-cy)<=22&&List.of("bed","chair","table","drawers","bookcase").contains(name))spots.add(new int[]{x,y,loc.plane(),loc.objectId()});}} if(spots.isEmpty())return ExpansionData.tell(p,"No repairable furniture was found in the town map."); int[] spot=spots.get(p.getRandom().nextInt(spots.size())); s.putBoolean("Active",true); s.putInt("Tier",tier); s.putInt("X",spot[0]); s.putInt("Y",spot[1]); s.putInt("Plane",spot[2]); s.putString("Town",NAMES[town]); s.putString("Furniture",map.object(spot[3]).name()); s.putInt("Repairs",0); s.putInt("Jobs",3); s.putLong("Next",0L); return status(p); }
    /**
     * Progress is shown out of 3, matching the three stages repair counts.
     */
    private static int status(ServerPlayer p) { CompoundTag s=state(p); if(!s.getBoolean("Active"))return ExpansionData.tell(p,"Mahogany Homes: /mahogany contract <1\u20134>. Level requirements: 1, 20, 50, 70. Repair town furniture using planks, one steel bar and a hammer. /mahogany rewards."); return ExpansionData.tell(p,s.getString("Town")+" contract: repair "+s.getString("Furniture")+" at "+s.getInt("X")+", "+s.getInt("Y")+". Progress "+s.getInt("Repairs")+"/3. Each stage uses 2 "+ExpansionRules.contractPlank(s.getInt("Tier"))+"; final stage also uses 1 steel_bar. Carry a hammer. /mahogany travel then right-click the furniture or /mahogany repair."); }
    /**
     * Checks run in order: playable, active, within 3 tiles, cooldown (silently returns 0),
     * hammer, materials. The stage where Repairs is already 2 is the third and final one. Each
     * stage adds 100×tier XP and sets a 60-unit cooldown on ExpansionData.now; completion adds
     * tier×3 points and 250×tier XP, so tier 2 gives 200 XP per stage, then 6 points and 500 XP.
     * Creative players get no XP or points but still spend materials.
     */
    private static int repair(ServerPlayer p) { if(!AdventureEvents.canPlay(p))return 0; CompoundTag s=state(p); if(!s.getBoolean("Active"))return status(p); if(!AdventureEvents.near(p,s.getInt("X"),s.getInt("Y"),3))return status(p); long now=ExpansionData.now(p); if(now<s.getLong("Next"))return 0; if(ExpansionData.count(p,"hammer")==0&&ExpansionData.count(p,"wieldable_hammer")==0)return ExpansionData.tell(p,"Carry a hammer or wieldable hammer."); String plank=ExpansionRules.contractPlank(s.getInt("Tier")); boolean finalStage=s.getInt("Repairs")==2; if(ExpansionData.count(p,plank)<2||finalStage&&ExpansionData.count(p,"steel_bar")<1)return ExpansionData.tell(p,"You need 2 "+plank+(finalStage?" and 1 steel_bar":"")+" for this repair stage."); ExpansionData.consume(p,plank,2); if(finalStage)ExpansionData.consume(p,"steel_bar",1); s.putLong("Next",now+60); s.putInt("Repairs",s.getInt("Repairs")+1); p.serverLevel().sendParticles(ParticleTypes.HAPPY_VILLAGER,p.getX(),p.getY()+1,p.getZ(),12,.5,.4,.5,.02); if(!p.isCreative())SkillProgress.addExperience(p,"construction",100L*s.getInt("Tier")); if(finalStage){int tier=s.getInt("Tier");s.putBoolean("Active",false);if(!p.isCreative()){ExpansionData.credit(p,"contracts",tier*3);SkillProgress.addExperience(p,"construction",250L*tier);}return ExpansionData.tell(p,"Contract complete: "+tier*3+" contract points and "+tier*250+" completion XP. /mahogany contract "+tier+" for another job.");} return status(p); }
    /**
     * Highest priority and cancellation with SUCCESS stop normal block use when a main-hand click
     * lands within 2 tiles on both axes of the target, whether or not the repair succeeds.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void use(PlayerInteractEvent.RightClickBlock e) { if(e.getHand()!=InteractionHand.MAIN_HAND||!(e.getEntity() instanceof ServerPlayer p))return; CompoundTag s=state(p); if(s.getBoolean("Active")&&AdventureEvents.near(p,s.getInt("X"),s.getInt("Y"),4)){int x=OsrsMapData.osrsX(e.getPos().getX()),y=OsrsMapData.osrsY(e.getPos().getZ());if(Math.abs(x-s.getInt("X"))<=2&&Math.abs(y-s.getInt("Y"))<=2){repair(p);e.setCanceled(true);e.setCancellationResult(InteractionResult.SUCCESS);}}}
}
