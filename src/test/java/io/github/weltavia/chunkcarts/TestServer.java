package io.github.weltavia.chunkcarts;

import io.github.weltavia.chunkcarts.fabric.ChunkCartsFabric;
import io.github.weltavia.chunkcarts.neoforge.ChunkCartsNeoForge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.vehicle.minecart.Minecart;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The host's part for the tests: loads the mod once per JVM through one loader, with its game directory in a
 * temporary folder, and builds worlds on the stand-in server: a rail line along +x at z = 0, generated chunks
 * around it and a player at its start. The log (standard error, where the simple SLF4J binding writes) is kept.
 */
public final class TestServer {

    public static final int RAIL_Y = 64;

    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static Path gameDir;

    static {
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                LOG.write(b);
                err.write(b);
            }
        }, true, StandardCharsets.UTF_8));
    }

    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = server.overworld();
    public final ServerPlayer player;

    private TestServer(int railChunks) {
        for (int x = 0; x < railChunks * 16; x++) {
            level.setBlock(new BlockPos(x, RAIL_Y, 0), Blocks.RAIL.defaultBlockState());
        }
        level.setGenerated(-2, -2, railChunks + 2, 2);
        player = new ServerPlayer(level, "Alex", 2.5, RAIL_Y, 2.5);
        server.getPlayerList().placeNewPlayer(player);
    }

    /** A world whose rail line is {@code railChunks} chunks long, not yet started. */
    public static TestServer world(int railChunks) {
        return new TestServer(railChunks);
    }

    /** Loads the mod through Fabric, with {@code config} (YAML, or null for the packaged default). */
    public static ChunkCartsFabric fabric(String config) throws IOException {
        FabricLoader.getInstance().setGameDir(gameDir(config));
        ChunkCartsFabric mod = new ChunkCartsFabric();
        mod.onInitialize();
        return mod;
    }

    /** Loads the mod through NeoForge: constructs it on a mod bus and posts the two RegisterEvents. */
    public static IEventBus neoForge(String config) throws IOException {
        FMLPaths.loadAbsolutePaths(gameDir(config));
        IEventBus modBus = BusBuilder.builder().build();
        new ChunkCartsNeoForge(modBus);
        modBus.post(new RegisterEvent(Registries.TICKET_TYPE));
        modBus.post(new RegisterEvent(NeoForgeRegistries.Keys.ATTACHMENT_TYPES));
        return modBus;
    }

    private static Path gameDir(String config) throws IOException {
        gameDir = Files.createTempDirectory("chunkcarts-test");
        writeConfig(config);
        return gameDir;
    }

    /** Replaces config/chunkcarts.yml (null leaves it to the mod, which writes its packaged default). */
    public static void writeConfig(String config) throws IOException {
        if (config != null) {
            Files.createDirectories(gameDir.resolve("config"));
            Files.writeString(gameDir.resolve("config/chunkcarts.yml"), config);
        }
    }

    public static Path gameDir() {
        return gameDir;
    }

    /** Everything logged so far. */
    public static String log() {
        return LOG.toString(StandardCharsets.UTF_8);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    /** Ticks for about {@code millis} of wall-clock time, for the rules that the mod times by the clock. */
    public void tickFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            server.tick();
            Thread.sleep(2);
        }
    }

    /** Adds a plain minecart on the line at {@code x}, moving along +x at {@code speed} blocks per tick. */
    public Minecart cart(double x, double speed) {
        Minecart cart = new Minecart(level, x, RAIL_Y, 0.5);
        cart.setDeltaMovement(speed, 0, 0);
        level.addFreshEntity(cart);
        return cart;
    }

    /** Ticks as {@link #tickFor} does until {@code done} holds, for at most {@code maxMillis}; returns it. */
    public boolean tickUntil(BooleanSupplier done, long maxMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            tickFor(10);
        }
        return done.getAsBoolean();
    }

    /** Performs {@code line} as the console would, and returns what it was told. */
    public List<String> console(String line) {
        return perform(line, PermissionSet.ALL_PERMISSIONS);
    }

    /** Performs {@code line} for a source with {@code permissions}, and returns what it was told. */
    public List<String> perform(String line, PermissionSet permissions) {
        List<String> out = new ArrayList<>();
        server.getCommands().performPrefixedCommand(
                new CommandSourceStack("Test", permissions, message -> out.add(message.getString())), line);
        return out;
    }
}
