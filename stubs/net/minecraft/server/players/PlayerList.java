package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Stand-in for Minecraft's PlayerList: the players online and the simulation distance. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private int simulationDistance = 10;

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    /** The online player with {@code id}, or null. */
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** In chunks; a player ticks the chunks this close to its own. */
    public int getSimulationDistance() {
        return simulationDistance;
    }

    /** Host: changes the simulation distance. */
    public void setSimulationDistance(int chunks) {
        simulationDistance = chunks;
    }

    /** Host: a player joins; it goes online and into its level (load events fire). */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.level().addFreshEntity(player);
    }

    /** Host: a player leaves; it goes offline and is removed from its level (unload events fire). */
    public void remove(ServerPlayer player) {
        if (players.remove(player)) {
            player.discard();
        }
    }
}
