package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Stand-in for Minecraft's dedicated MinecraftServer: an overworld and a nether, a player list, commands,
 * a task queue and the start / tick / stop cycle. It fires both loaders' lifecycle, tick and command
 * registration events itself, as the loaders' hooks do in the game.
 */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Commands commands = new Commands();
    private boolean onlineMode = true;
    private boolean running;

    /** Host: a stopped server with an empty overworld and nether. */
    public MinecraftServer() {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    /** The level with {@code dimension}, or null. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public String getServerVersion() {
        return "1.21.11";
    }

    /** Online mode. */
    public boolean usesAuthentication() {
        return onlineMode;
    }

    /** Host: sets online mode (default true). */
    public void setUsesAuthentication(boolean onlineMode) {
        this.onlineMode = onlineMode;
    }

    /** Queues {@code task} to run on the server thread at the start of the next tick; any thread may call it. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The console: named "Server", every permission, output printed to standard output. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack("Server", PermissionSet.ALL_PERMISSIONS,
                message -> System.out.println(message.getString()));
    }

    /** Host: starts (or restarts) the server: fresh commands registered through both loaders, then started. */
    public void start() {
        if (running) {
            throw new IllegalStateException("server already running");
        }
        commands = new Commands();
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), new CommandBuildContext(),
                Commands.CommandSelection.DEDICATED);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        running = true;
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Host: one tick: queued tasks, then every level (time, tickets, entities), then the end-of-tick events. */
    public void tick() {
        for (int queued = tasks.size(); queued > 0; queued--) {
            Runnable task = tasks.poll();
            if (task == null) {
                break;
            }
            task.run();
        }
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Host: stops the server, firing the stopping events. */
    public void stop() {
        if (!running) {
            return;
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        running = false;
    }
}
