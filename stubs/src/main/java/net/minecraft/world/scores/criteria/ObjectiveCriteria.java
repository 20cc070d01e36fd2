// Stand-in for Minecraft's net.minecraft.world.scores.criteria.ObjectiveCriteria: what an objective counts.
package net.minecraft.world.scores.criteria;

public class ObjectiveCriteria {
    public enum RenderType { INTEGER, HEARTS }
    public static final ObjectiveCriteria DUMMY = new ObjectiveCriteria("dummy", false);
    private final String name;
    private final boolean readOnly;
    public ObjectiveCriteria(String name, boolean readOnly) { this.name = name; this.readOnly = readOnly; }
    public String getName() { return name; }
    public boolean isReadOnly() { return readOnly; }
}
