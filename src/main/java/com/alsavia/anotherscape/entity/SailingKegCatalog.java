/*
 * Lists the fixed keg brewing offers and turns a keg tier into its food and regeneration benefits.
 */
package com.alsavia.anotherscape.entity;

import java.util.List;

public final class SailingKegCatalog {
    public record Offer(String id, int level, int coins, int marks, String recipe) {}
    private static final List<Offer> OFFERS = List.of(
            new Offer("grog_boat_keg",33,500,1,"Empty keg + 2 wheat"),
            new Offer("cider_boat_keg",33,1000,2,"Empty keg + 2 apples"),
            new Offer("whirlpool_surprise_boat_keg",33,2500,3,"Empty keg + 2 seagrass"),
            new Offer("kraken_ink_stout_boat_keg",40,5000,6,"Empty keg + 2 ink sacs"),
            new Offer("perildance_bitter_boat_keg",55,7500,9,"Empty keg + 2 red mushrooms"),
            new Offer("trawlers_trust_boat_keg",62,10000,12,"Empty keg + 2 kelp"),
            new Offer("horizons_lure_boat_keg",72,15000,15,"Empty keg + 2 chorus fruit"));
    private SailingKegCatalog() {}
    public static List<Offer> offers(){return OFFERS;}
    /**
     * Tier 0 or below gives nothing, and tiers above 7 count as 7. Tier 1 gives 3 food and tier 7
     * gives 9.
     */
    public static int food(int tier){return tier<=0?0:2+Math.min(7,tier);}
    /**
     * Tier 1 gives 100 ticks and tier 7 gives 340 ticks. benefits() divides by 20 to show seconds,
     * so 340 ticks shows as 17s.
     */
    public static int regenerationTicks(int tier){return tier<=0?0:60+Math.min(7,tier)*40;}
    public static String benefits(int tier){return tier<=0?"Fill this keg with a brewing recipe first.":"Restores "+food(tier)+" food and grants "+regenerationTicks(tier)/20+"s regeneration.";}
}
