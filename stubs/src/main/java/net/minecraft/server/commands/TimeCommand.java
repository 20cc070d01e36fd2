// Stand-in for Minecraft's net.minecraft.server.commands.TimeCommand: sets the day time of every level.
package net.minecraft.server.commands;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public class TimeCommand {
    public static int setTime(CommandSourceStack source, int time) {
        for (ServerLevel level : source.getServer().getAllLevels()) level.setDayTime(time);
        source.sendSuccess(() -> Component.translatable("commands.time.set", time), true);
        return (int) (source.getLevel().getDayTime() % 24000L);
    }
}
