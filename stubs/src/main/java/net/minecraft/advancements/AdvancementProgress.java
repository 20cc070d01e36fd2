// Stand-in for Minecraft's net.minecraft.advancements.AdvancementProgress: which of an advancement's criteria are done.
package net.minecraft.advancements;

import java.util.*;

public class AdvancementProgress {
    private final Set<String> criteria;
    private final Set<String> done = new HashSet<>();
    public AdvancementProgress(Collection<String> criteria) { this.criteria = new LinkedHashSet<>(criteria); }
    /**
     * Every criterion must be done here, unlike Minecraft, whose requirements can group criteria
     * so that any one of a group is enough.
     */
    public boolean isDone() { return !criteria.isEmpty() && done.containsAll(criteria); }
    public boolean grantProgress(String criterion) { return criteria.contains(criterion) && done.add(criterion); }
}
