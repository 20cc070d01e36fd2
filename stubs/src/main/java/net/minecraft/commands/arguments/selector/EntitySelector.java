// Stand-in for Minecraft's net.minecraft.commands.arguments.selector.EntitySelector: a player name, UUID, @s or @p.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Comparator;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    private final String text;
    public EntitySelector(String text) { this.text = text; }
    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer found = null;
        // Only @s, @p, player names and UUIDs resolve here; Minecraft also handles @r, @a, @e and
        // bracketed selector arguments.
        if (text.equals("@s")) found = source.getPlayer();
        else if (text.equals("@p")) found = source.getServer().getPlayerList().getPlayers().stream()
                .min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition()))).orElse(null);
        else {
            found = source.getServer().getPlayerList().getPlayerByName(text);
            if (found == null) {
                try { found = source.getServer().getPlayerList().getPlayer(UUID.fromString(text)); } catch (IllegalArgumentException ignored) { }
            }
        }
        if (found == null) throw NO_PLAYERS_FOUND.create();
        return found;
    }
}
