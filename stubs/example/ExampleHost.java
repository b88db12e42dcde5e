package example;

import io.github.weltavia.chunkcarts.fabric.ChunkCartsFabric;
import io.github.weltavia.chunkcarts.neoforge.ChunkCartsNeoForge;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.vehicle.minecart.Minecart;
import net.minecraft.world.entity.vehicle.minecart.MinecartChest;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The example host: does a dedicated server host's part on the stand-in server. It builds a small world, loads
 * the mod through the loader named by its argument ({@code fabric} or {@code neoforge}), starts the server, has
 * the player use the chest cart, sets the train moving, ticks 20 times a second and performs each line typed on
 * standard input as a console command ({@code stop}, or the end of the input, ends it).
 */
public final class ExampleHost {

    private static final int RAIL_Y = 64;
    private static final int LINE_CHUNKS = 30;

    private static volatile boolean stopping;

    public static void main(String[] args) throws Exception {
        String loader = args.length > 0 ? args[0] : "fabric";
        if (loader.equals("fabric")) {
            new ChunkCartsFabric().onInitialize();
        } else if (loader.equals("neoforge")) {
            IEventBus modBus = BusBuilder.builder().build();
            new ChunkCartsNeoForge(modBus);
            modBus.post(new RegisterEvent(Registries.TICKET_TYPE));
            modBus.post(new RegisterEvent(NeoForgeRegistries.Keys.ATTACHMENT_TYPES));
        } else {
            System.err.println("usage: ExampleHost fabric|neoforge");
            return;
        }

        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        // A rail line along +x from the player's chunk to well past the simulation distance.
        for (int x = 0; x < LINE_CHUNKS * 16; x++) {
            level.setBlock(new BlockPos(x, RAIL_Y - 1, 0), Blocks.STONE.defaultBlockState());
            level.setBlock(new BlockPos(x, RAIL_Y, 0), Blocks.RAIL.defaultBlockState());
        }
        for (int cx = -2; cx <= LINE_CHUNKS + 2; cx++) {
            for (int cz = -2; cz <= 2; cz++) {
                level.setGenerated(cx, cz);
            }
        }
        ServerPlayer player = new ServerPlayer(level, "Alex", 4.5, RAIL_Y, 2.5);
        server.getPlayerList().placeNewPlayer(player);
        MinecartChest chest = new MinecartChest(level, 8.5, RAIL_Y, 0.5);
        chest.setItem(0, new ItemStack(Items.DIAMOND, 12));
        chest.setItem(1, new ItemStack(Items.COBBLESTONE, 64));
        Minecart plain = new Minecart(level, 9.5, RAIL_Y, 0.5);
        level.addFreshEntity(chest);
        level.addFreshEntity(plain);

        server.start();
        player.interactOn(chest, InteractionHand.MAIN_HAND);
        chest.setDeltaMovement(0.4, 0, 0);
        plain.setDeltaMovement(0.4, 0, 0);

        Thread console = new Thread(() -> readConsole(server), "console");
        console.setDaemon(true);
        console.start();

        long next = System.nanoTime();
        while (!stopping) {
            server.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        }
        server.stop();
    }

    /** Hands each typed line to the server thread as a console command. */
    private static void readConsole(MinecraftServer server) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String command = line.trim();
                if (command.equals("stop")) {
                    break;
                }
                if (!command.isEmpty()) {
                    server.execute(() -> server.getCommands()
                            .performPrefixedCommand(server.createCommandSourceStack(), command));
                }
            }
        } catch (Exception e) {
            System.err.println("console: " + e);
        }
        // Queued behind the commands typed before it, so they still run.
        server.execute(() -> stopping = true);
    }
}
