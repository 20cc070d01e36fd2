// Stand-in for Minecraft's net.minecraft.advancements.AdvancementProgress: which of an advancement's criteria are done.
package net.minecraft.advancements;

import java.util.*;

public class AdvancementProgress {
    private final Set<String> criteria;
    private final Set<String> done = new HashSet<>();
    public AdvancementProgress(Collection<String> criteria) { this.criteria = new LinkedHashSet<>(criteria); }
    public boolean isDone() { return !criteria.isEmpty() && done.containsAll(criteria); }
    public boolean hasProgress() { return !done.isEmpty(); }
    public boolean grantProgress(String criterion) { return criteria.contains(criterion) && done.add(criterion); }
    public boolean revokeProgress(String criterion) { return done.remove(criterion); }
    public float getPercent() { return criteria.isEmpty() ? 0F : done.size() / (float) criteria.size(); }
    public Iterable<String> getCompletedCriteria() { return done; }
    public Iterable<String> getRemainingCriteria() { List<String> r = new ArrayList<>(criteria); r.removeAll(done); return r; }
}
