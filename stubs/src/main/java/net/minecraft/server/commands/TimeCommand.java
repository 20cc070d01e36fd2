// Stand-in for Minecraft's net.minecraft.server.commands.TimeCommand: sets and adds to the day time of every level.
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
    public static int addTime(CommandSourceStack source, int amount) {
        for (ServerLevel level : source.getServer().getAllLevels()) level.setDayTime(level.getDayTime() + amount);
        int now = (int) (source.getLevel().getDayTime() % 24000L);
        source.sendSuccess(() -> Component.translatable("commands.time.set", now), true);
        return now;
    }
}
