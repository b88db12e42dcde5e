/*
 * Adapts ChunkCarts to NeoForge. The constructor registers listeners on the mod bus and the game
 * bus. A server start builds the runtime: config, world query, ticket backend, engine, cart
 * tracker, a repeating travel loop and metrics. Server ticks drive the ticket backend and the
 * scheduler, whose loop polls the tracker. Entity join, leave and interaction events feed the
 * tracker and the engine. stop() nulls the runtime fields, and each handler checks them so it does
 * nothing in between; debug, journeys and metrics stay across a reload.
 */
package io.github.weltavia.chunkcarts.neoforge;

import io.github.weltavia.chunkcarts.core.CartEvent;
import io.github.weltavia.chunkcarts.core.ChunkCartsEngine;
import io.github.weltavia.chunkcarts.core.Config;
import io.github.weltavia.chunkcarts.core.ConfigReader;
import io.github.weltavia.chunkcarts.loader.CartTracker;
import io.github.weltavia.chunkcarts.loader.ChunkCarts;
import io.github.weltavia.chunkcarts.loader.ChunkCartsCommand;
import io.github.weltavia.chunkcarts.loader.ChunkCartsMod;
import io.github.weltavia.chunkcarts.loader.ConfigFile;
import io.github.weltavia.chunkcarts.loader.JourneyStore;
import io.github.weltavia.chunkcarts.loader.JourneyTicket;
import io.github.weltavia.chunkcarts.loader.LevelTicketBackend;
import io.github.weltavia.chunkcarts.loader.LevelWorldQuery;
import io.github.weltavia.chunkcarts.loader.LoaderMetricsPlatform;
import io.github.weltavia.chunkcarts.loader.SystemClock;
import io.github.weltavia.chunkcarts.loader.TickScheduler;
import io.github.weltavia.chunkcarts.metrics.ChunkCartsMetrics;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MinecartItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The NeoForge loader entry point — a thin adapter that wires events, ticket registration,
 * metadata storage, the command and optional metrics to the engine.
 *
 * <h2>Lifecycle</h2>
 * {@link ServerStartedEvent} creates the runtime and the stopping event tears it down; handlers
 * do nothing while no runtime exists.
 *
 * <h2>Placement-as-interaction</h2>
 * NeoForge fires {@code RightClickBlock} (not {@code EntityInteract}) when placing a minecart, so
 * the handler records an intent that the following {@code EntityJoinLevelEvent} (same game time,
 * near the target position) consumes to credit the placer.
 */
@Mod(ChunkCarts.MOD_ID)
public final class ChunkCartsNeoForge implements ChunkCartsMod {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChunkCarts.MOD_ID);
    /**
     * Name of the repeating scheduler task; it is used to schedule the loop, read its current
     * interval and reschedule it.
     */
    private static final String TRAVEL_LOOP = "chunkcarts-travel-loop";

    /**
     * Mods known to do the same chunk-keeping job: running one alongside ChunkCarts means another
     * mod may hold chunks ChunkCarts has released.
     */
    private static final List<String> RIVALS = List.of(
        "cartload", "cartloader", "cartloaders",
        "minecartsloadchunks", "chunkenforcer", "keepchunks"
    );

    /**
     * Kept so reloadRuntime can restart against the same server after stop() clears it.
     */
    private MinecraftServer server;
    private ChunkCartsEngine engine;
    private CartTracker tracker;
    private LevelTicketBackend tickets;
    private TickScheduler scheduler;
    private LevelWorldQuery worlds;
    /**
     * Final and built in the constructor, so the attachment type is registered on the mod bus
     * before any server starts; stop() leaves it in place.
     */
    private final JourneyStore journeys;
    private ChunkCartsMetrics metrics;
    /**
     * Outlives stop(), so a reload can push it into the new tracker and ticket backend.
     */
    private boolean debug;
    /**
     * Holds at most one placement intent; a newer minecart right-click overwrites an unclaimed
     * one.
     */
    private PendingPlacement pendingPlacement;

    /** A just-right-clicked minecart placement awaiting {@code EntityJoinLevelEvent} — see class doc. */
    private record PendingPlacement(UUID player, double x, double y, double z, long gameTime) {}

    public ChunkCartsNeoForge(IEventBus modEventBus) {
        // Built first because constructing the store registers the journey attachment on the mod
        // event bus, and every later tracker is given this store.
        journeys = new NeoForgeJourneyStore(modEventBus);

        modEventBus.addListener(RegisterEvent.class, event -> {
            if (event.getRegistryKey().equals(Registries.TICKET_TYPE)) {
                JourneyTicket.register();
            }
        });

        // The runtime exists only between these two events.
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, event -> start(event.getServer()));
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> serverStopping());
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> onServerTick(event.getServer()));

        // Each of these handlers returns early while tracker is null; onUseBlock checks only the
        // client side.
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, this::onEntityLoad);
        NeoForge.EVENT_BUS.addListener(EntityLeaveLevelEvent.class, this::onEntityUnload);
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.EntityInteract.class, this::onUseEntity);
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickBlock.class, this::onUseBlock);

        // The command gets this object and calls back into it, so it sees the current runtime;
        // engine() returns null while no runtime exists.
        ChunkCartsCommand command = new ChunkCartsCommand(this);
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class,
            event -> command.register(event.getDispatcher()));
        warnAboutRivals();
    }

    private static void warnAboutRivals() {
        for (String rival : RIVALS) {
            // Warns once for each rival id that is installed, naming that mod by its display name.
            ModList.get().getModContainerById(rival).ifPresent(container ->
                LOGGER.warn("{} is installed alongside ChunkCarts. Behaviour is undefined "
                    + "and ChunkCarts' safety guarantee is void: another mod will happily hold "
                    + "chunks ChunkCarts has released.", container.getModInfo().getDisplayName()));
        }
    }

    // region ChunkCartsMod (commands)

    @Override
    public ChunkCartsEngine engine() {
        return engine;
    }

    @Override
    public int heldChunkCount() {
        // Reports 0 when no runtime exists.
        return tickets == null ? 0 : tickets.heldCount();
    }

    @Override
    public String heldChunkLevels() {
        if (tickets == null) {
            return "";
        }
        // Formats each level as key, " x", count, joined by commas in the map's iteration order:
        // for example a level with 3 held chunks becomes "overworld x3".
        return tickets.heldLevels().entrySet().stream()
            .map(e -> e.getKey() + " x" + e.getValue())
            .collect(Collectors.joining(", "));
    }

    @Override
    public boolean toggleDebug() {
        // The flag flips even with no runtime; it is pushed only into the tracker and ticket
        // backend that exist right now.
        debug = !debug;
        if (tracker != null) {
            tracker.setDebug(debug);
        }
        if (tickets != null) {
            tickets.setDebug(debug);
        }
        return debug;
    }

    /**
     * Restarts the runtime against a freshly parsed config, keeping the debug setting.
     */
    @Override
    public void reloadRuntime() {
        // Captured first because stop() sets server to null.
        MinecraftServer running = server;
        stop();
        if (running != null) {
            start(running);
            // start() does not apply the debug flag itself, so a reload reapplies it to the fresh
            // tracker and ticket backend.
            tracker.setDebug(debug);
            tickets.setDebug(debug);
        }
    }

    // endregion

    private void start(MinecraftServer startedServer) {
        server = startedServer;

        // The config file is read again on every start, so a reload picks up edits; parse warnings
        // are logged and the built config is still used.
        ConfigReader.Result parsed = ConfigReader.read(
            ConfigFile.load(LOGGER, FMLPaths.CONFIGDIR.get()));
        parsed.warnings().forEach(LOGGER::warn);
        Config config = parsed.builder().build();

        worlds = new LevelWorldQuery(startedServer);
        tickets = new LevelTicketBackend(worlds, LOGGER);
        engine = new ChunkCartsEngine(config, worlds, tickets, new SystemClock());
        engine.startupWarnings().forEach(LOGGER::warn);
        // Seeds the players-online flag; onServerTick refreshes it on every tick after this.
        engine.setPlayersOnline(!startedServer.getPlayerList().getPlayers().isEmpty());

        tracker = new CartTracker(engine, startedServer, LOGGER, journeys);
        // Adopt carts that loaded before the start event.
        for (ServerLevel level : startedServer.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof AbstractMinecart cart) {
                    tracker.track(cart);
                }
            }
        }

        scheduler = new TickScheduler();
        // The first interval comes from the engine; runTravelLoop adjusts it later.
        scheduler.repeating(TRAVEL_LOOP, engine.effectivePollIntervalTicks(), this::runTravelLoop);

        startMetrics(startedServer);
        LOGGER.info("ChunkCarts {} enabled — {}, tracking {} cart(s).",
            modVersion(), config.enforcement(), tracker.trackedCount());
    }

    private void startMetrics(MinecraftServer startedServer) {
        // stop() never clears metrics, so a reload keeps the existing reporter. Its platform reads
        // the engine through a supplier, so it sees the new engine after a restart.
        if (metrics != null) {
            return;
        }
        try {
            metrics = ChunkCartsMetrics.start(
                ChunkCartsMetrics.settingsFromFile(FMLPaths.CONFIGDIR.get().resolve("bStats").toFile()),
                new LoaderMetricsPlatform(startedServer, () -> engine, "NeoForge", modVersion(), LOGGER));
        } catch (IOException | RuntimeException e) {
            // On failure metrics stays null, so the next start tries again.
            LOGGER.warn("Could not start metrics reporting; carrying on without it: {}", e.toString());
        }
    }

    private void serverStopping() {
        // Only a server stop ends metrics; nulling it lets the next server start create a fresh
        // reporter.
        if (metrics != null) {
            metrics.shutdown();
            metrics = null;
        }
        stop();
    }

    private void runTravelLoop() {
        // Polls, then asks the engine for its effective interval. If the scheduler runs at 20
        // ticks and the engine now wants 5, the loop is rescheduled to 5. An unchanged interval
        // leaves the schedule alone.
        tracker.poll();
        int wanted = engine.effectivePollIntervalTicks();
        if (wanted != scheduler.intervalOf(TRAVEL_LOOP)) {
            if (debug) {
                LOGGER.info("Travel loop interval now {} tick(s) — clamped from {} on observed cart velocity.",
                    wanted, engine.config().pollIntervalTicks());
            }
            scheduler.reschedule(TRAVEL_LOOP, wanted);
        }
    }

    private void stop() {
        // The null checks let stop() run with no runtime, as reloadRuntime does when no server is
        // running.
        if (scheduler != null) {
            scheduler.cancelAll();
        }
        if (engine != null) {
            engine.shutdown();
        }
        // These nulls are what the event handlers test to detect that no runtime exists.
        engine = null;
        tracker = null;
        tickets = null;
        scheduler = null;
        worlds = null;
        server = null;
    }

    private void onServerTick(MinecraftServer ticking) {
        if (scheduler == null) {
            return; // no runtime is running
        }
        // Runs before the ticket and scheduler ticks, so work in this tick sees the current online
        // flag.
        engine.setPlayersOnline(!ticking.getPlayerList().getPlayers().isEmpty());
        tickets.tick();
        scheduler.tick(ticking);
    }

    private void onEntityLoad(EntityJoinLevelEvent event) {
        if (tracker == null || event.getLevel().isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof AbstractMinecart cart) {
            tracker.track(cart);
            // Every joining minecart tries to claim the pending placement.
            claimPlacement(cart);
        }
    }

    private void onEntityUnload(EntityLeaveLevelEvent event) {
        if (tracker == null || event.getLevel().isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof AbstractMinecart cart) {
            tracker.untrack(cart.getUUID());
        }
    }

    private void onUseEntity(PlayerInteractEvent.EntityInteract event) {
        if (tracker == null || event.getLevel().isClientSide()) {
            return;
        }
        if (event.getTarget() instanceof AbstractMinecart cart) {
            tracker.recordInteractor(cart.getUUID(), event.getEntity().getUUID());
            // A cart that implements Container is recorded as an inventory open; any other cart as
            // a plain right-click.
            engine.record(cart.getUUID(), cart instanceof Container
                ? CartEvent.INVENTORY_OPEN : CartEvent.RIGHT_CLICK);
        }
    }

    private void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        // There is no runtime check, so an intent can be stored before start; claimPlacement drops
        // it unless the same game tick matches.
        if (event.getLevel().isClientSide()) {
            return;
        }
        ItemStack stack = event.getItemStack();
        if (stack.getItem() instanceof MinecartItem) {
            // Stores the clicked hit point and the level's game time; claimPlacement compares
            // both.
            pendingPlacement = new PendingPlacement(event.getEntity().getUUID(),
                event.getHitVec().getLocation().x, event.getHitVec().getLocation().y,
                event.getHitVec().getLocation().z, event.getLevel().getGameTime());
        }
    }

    /** Credits a nearby same-tick placement intent to the spawned minecart — see the class doc. */
    private void claimPlacement(AbstractMinecart cart) {
        PendingPlacement placement = pendingPlacement;
        if (placement == null) {
            return;
        }
        // Cleared before the checks, so a stale or distant intent is dropped rather than left for
        // a later cart.
        pendingPlacement = null;
        // Needs the same game time and a squared distance of at most 4 (2 blocks). Hit (10,64,10)
        // with cart (11,64,11) gives 2 and is credited; cart (12,64,10) gives 4 and is credited;
        // cart (12.5,64,10) gives 6.25 and is rejected.
        if (cart.level().getGameTime() != placement.gameTime()
                || cart.position().distanceToSqr(placement.x, placement.y, placement.z) > 4.0) {
            return;
        }
        // The placer is credited as an interactor first, then the engine records the placement
        // event.
        tracker.recordInteractor(cart.getUUID(), placement.player);
        engine.record(cart.getUUID(), CartEvent.PLACEMENT);
    }

    private static String modVersion() {
        // Falls back to "(unknown)" when no container with the mod id is found.
        return ModList.get().getModContainerById(ChunkCarts.MOD_ID)
            .map(c -> c.getModInfo().getVersion().toString()).orElse("(unknown)");
    }
}
