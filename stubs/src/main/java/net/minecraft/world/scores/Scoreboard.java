// Stand-in for Minecraft's net.minecraft.world.scores.Scoreboard: objectives and per-holder scores kept in maps.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<String, Map<Objective, int[]>> scores = new HashMap<>();
    @Nullable public Objective getObjective(@Nullable String name) { return name == null ? null : objectives.get(name); }
    /**
     * displayAutoUpdate and numberFormat are ignored here.
     */
    public Objective addObjective(String name, ObjectiveCriteria criteria, Component displayName, ObjectiveCriteria.RenderType renderType, boolean displayAutoUpdate, @Nullable Object numberFormat) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        Objective objective = new Objective(this, name, criteria, displayName, renderType);
        objectives.put(name, objective);
        return objective;
    }
    /**
     * set writes the cell even for read-only criteria and notifies no one, unlike Minecraft.
     */
    public ScoreAccess getOrCreatePlayerScore(ScoreHolder holder, Objective objective) {
        int[] cell = scores.computeIfAbsent(holder.getScoreboardName(), k -> new HashMap<>()).computeIfAbsent(objective, k -> new int[1]);
        return new ScoreAccess() {
            @Override public int get() { return cell[0]; }
            @Override public void set(int value) { cell[0] = value; }
        };
    }
    @Nullable public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        Map<Objective, int[]> map = scores.get(holder.getScoreboardName());
        int[] cell = map == null ? null : map.get(objective);
        return cell == null ? null : () -> cell[0];
    }
    public void resetAllPlayerScores(ScoreHolder holder) { scores.remove(holder.getScoreboardName()); }
}
