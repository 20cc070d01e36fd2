/*
 * Fixed tiers of repair kit, each naming its kit item id, a plank id and a nail id by registry
 * path, plus how much the kit repairs; amounts rise from 5 for BASIC to 50 for ROSEWOOD.
 */
package com.alsavia.anotherscape.item;

public enum RepairKitTier {
    BASIC("repair_kit", "plank", "bronze_nails", 5),
    OAK("oak_repair_kit", "oak_plank", "iron_nails", 10),
    TEAK("teak_repair_kit", "teak_plank", "steel_nails", 20),
    MAHOGANY("mahogany_repair_kit", "mahogany_plank", "mithril_nails", 30),
    CAMPHOR("camphor_repair_kit", "camphor_plank", "adamantite_nails", 40),
    IRONWOOD("ironwood_repair_kit", "ironwood_plank", "rune_nails", 45),
    ROSEWOOD("rosewood_repair_kit", "rosewood_plank", "dragon_nails", 50);

    private final String id;
    private final String plankId;
    private final String nailId;
    /**
     * Read by RepairKitItem.repairAmount and passed as the tooltip's argument.
     */
    private final int repairAmount;

    RepairKitTier(String id, String plankId, String nailId, int repairAmount) {
        this.id = id;
        this.plankId = plankId;
        this.nailId = nailId;
        this.repairAmount = repairAmount;
    }

    public String id() {
        return id;
    }

    public String plankId() {
        return plankId;
    }

    public String nailId() {
        return nailId;
    }

    public int repairAmount() {
        return repairAmount;
    }
}
