// Stand-in for Minecraft's net.minecraft.world.level.BaseCommandBlock: the command text and output flag of a command block.
package net.minecraft.world.level;

public class BaseCommandBlock {
    private String command = "";
    private boolean trackOutput = true;
    public void setCommand(String command) { this.command = command; }
    public String getCommand() { return command; }
    public void setTrackOutput(boolean track) { trackOutput = track; }
}
