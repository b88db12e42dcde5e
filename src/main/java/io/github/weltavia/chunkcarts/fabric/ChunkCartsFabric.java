/*
 * Connects the ChunkCarts engine to a Fabric server. onInitialize registers the lifecycle, tick,
 * entity, interaction and command listeners once. start builds a fresh runtime each time the
 * server starts or the runtime is reloaded: the config, world query, ticket backend, engine, cart
 * tracker and scheduler. On every server tick the players-online state is refreshed, the ticket
 * backend ticks and the scheduler advances, and the scheduler runs the travel loop that polls
 * tracked carts. The runtime fields are null while stopped, so the listeners that use them check
 * for null before touching them.
 */
package io.github.weltavia.chunkcarts.fabric;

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

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.MinecartItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ChunkCartsFabric implements ModInitializer, ChunkCartsMod {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChunkCarts.MOD_ID);
    /**
     * Key of the repeating travel-loop task; runTravelLoop uses the same key to read and change
     * its interval.
     */
    private static final String TRAVEL_LOOP = "chunkcarts-travel-loop";

    /** Other chunk-loading mods whose presence is warned about at startup. */
    private static final List<String> RIVALS = List.of(
            "cartload", "cartloader", "cartloaders", "minecartsloadchunks",
            "chunkenforcer", "keepchunks");

    /**
     * Server the runtime was started for. It is null when stopped, and reloadRuntime reads it to
     * decide whether to restart.
     */
    private MinecraftServer server;
    private ChunkCartsEngine engine;
    private CartTracker tracker;
    private LevelTicketBackend tickets;
    private TickScheduler scheduler;
    private LevelWorldQuery worlds;
    private JourneyStore journeys;
    /**
     * stop() leaves this field alone, so metrics survive reloadRuntime; only the server-stopping
     * listener shuts them down.
     */
    private ChunkCartsMetrics metrics;
    /**
     * Survives stop and start; reloadRuntime pushes it into the newly built tracker and ticket
     * backend.
     */
    private boolean debug;
    /**
     * A single slot: a later minecart-item use overwrites an earlier one that no cart has claimed.
     */
    private PendingPlacement pendingPlacement;

    /** A minecart item used on a block; claimed by the cart that loads in the same tick nearby. */
    private record PendingPlacement(UUID player, double x, double y, double z, long gameTime) {}

    /**
     * Runs once. The listeners registered here outlive every start/stop cycle, so they read the
     * current runtime fields instead of capturing them.
     */
    @Override
    public void onInitialize() {
        JourneyTicket.register();
        // Created once and handed to every CartTracker that start builds, so the same store serves
        // across reloads.
        journeys = new FabricJourneyStore();

        ServerLifecycleEvents.SERVER_STARTED.register(this::start);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Metrics shut down before the engine stops.
            if (metrics != null) {
                metrics.shutdown();
                metrics = null;
            }
            stop();
        });
        ServerTickEvents.END_SERVER_TICK.register(this::onServerTick);

        ServerEntityEvents.ENTITY_LOAD.register(this::onEntityLoad);
        ServerEntityEvents.ENTITY_UNLOAD.register(this::onEntityUnload);
        UseEntityCallback.EVENT.register(this::onUseEntity);
        UseBlockCallback.EVENT.register(this::onUseBlock);

        // The command receives this object, so it reaches whatever runtime is current through the
        // ChunkCartsMod methods.
        var command = new ChunkCartsCommand(this);
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                command.register(dispatcher));

        warnAboutRivals();
    }

    /**
     * Warns loudly when another chunk-holding mod is installed, since it may hold chunks
     * ChunkCarts has released.
     */
    private static void warnAboutRivals() {
        // Each entry is looked up by mod id; a match logs the display name from that mod's
        // metadata.
        for (String rival : RIVALS) {
            FabricLoader.getInstance().getModContainer(rival).ifPresent(container ->
                    LOGGER.warn("{} is installed alongside ChunkCarts. Behaviour is undefined and ChunkCarts' safety "
                                    + "guarantee is void: another mod will happily hold chunks ChunkCarts has "
                                    + "released.",
                            container.getMetadata().getName()));
        }
    }

    // ---- ChunkCartsMod ---------------------------------------------------

    @Override
    public ChunkCartsEngine engine() {
        // Null while stopped.
        return engine;
    }

    @Override
    public int heldChunkCount() {
        return tickets == null ? 0 : tickets.heldCount();
    }

    @Override
    public String heldChunkLevels() {
        if (tickets == null) return "";
        // Each level/count entry becomes "key xcount" and the entries are joined with ", ". For
        // example, two entries with counts 3 and 1 give "A x3, B x1".
        return tickets.heldLevels().entrySet().stream()
                .map(e -> e.getKey() + " x" + e.getValue())
                .collect(Collectors.joining(", "));
    }

    @Override
    public boolean toggleDebug() {
        // The flag flips even while stopped; the new value reaches the tracker and ticket backend
        // only if they exist.
        debug = !debug;
        if (tracker != null) tracker.setDebug(debug);
        if (tickets != null) tickets.setDebug(debug);
        return debug;
    }

    @Override
    public void reloadRuntime() {
        // Captured before stop() clears the field, so the restart uses the same server; if nothing
        // was running, nothing restarts.
        MinecraftServer running = this.server;
        stop();
        if (running != null) {
            // start creates a new tracker and ticket backend, so the debug flag is pushed into
            // them again.
            start(running);
            tracker.setDebug(debug);
            tickets.setDebug(debug);
        }
    }

    // ---- lifecycle -------------------------------------------------------

    private void start(MinecraftServer starting) {
        server = starting;
        // Parsing yields warnings and a builder; the warnings are logged before the config is
        // built.
        ConfigReader.Result parsed = ConfigReader.read(ConfigFile.load(LOGGER, FabricLoader.getInstance().getConfigDir()));
        parsed.warnings().forEach(LOGGER::warn);

        Config config = parsed.builder().build();
        worlds = new LevelWorldQuery(starting);
        tickets = new LevelTicketBackend(worlds, LOGGER);
        // The engine shares the same world query and ticket backend that the runtime keeps in its
        // fields.
        engine = new ChunkCartsEngine(config, worlds, tickets, new SystemClock());
        engine.startupWarnings().forEach(LOGGER::warn);
        // Initial value only; onServerTick refreshes it on every tick afterwards.
        engine.setPlayersOnline(!starting.getPlayerList().getPlayers().isEmpty());

        // The tracker has to exist before the scan below, because both the scan and onEntityLoad
        // feed carts into it.
        tracker = new CartTracker(engine, starting, LOGGER, journeys);
        // Track carts already present in the loaded levels.
        for (ServerLevel level : starting.getAllLevels()) {
            for (Entity e : level.getAllEntities()) {
                if (e instanceof AbstractMinecart cart) tracker.track(cart);
            }
        }

        scheduler = new TickScheduler();
        // The loop starts at the engine's effective interval; runTravelLoop may re-time it later.
        scheduler.repeating(TRAVEL_LOOP, engine.effectivePollIntervalTicks(), this::runTravelLoop);
        // The metrics platform gets a supplier rather than the engine itself, so it sees the
        // current engine, which is null after stop and replaced on reload.
        startMetrics(starting);

        LOGGER.info("ChunkCarts {} enabled — {}, tracking {} cart(s).",
                modVersion(), config.enforcement(), tracker.trackedCount());
    }

    /** Starts metrics reporting once; a failure is logged and the mod carries on without it. */
    private void startMetrics(MinecraftServer startedServer) {
        // Returning early keeps a single metrics instance across reloadRuntime.
        if (metrics != null) return;
        try {
            // Reporting settings come from a bStats folder inside the config directory.
            metrics = ChunkCartsMetrics.start(
                    ChunkCartsMetrics.settingsFromFile(
                            FabricLoader.getInstance().getConfigDir().resolve("bStats").toFile()),
                    new LoaderMetricsPlatform(startedServer, () -> engine, "Fabric", modVersion(), LOGGER));
        } catch (IOException | RuntimeException e) {
            // Only the exception's toString is logged, with no stack trace.
            LOGGER.warn("Could not start metrics reporting; carrying on without it: {}", e.toString());
        }
    }

    /** Polls the tracked carts, then re-times the loop if the effective interval changed. */
    private void runTravelLoop() {
        // Carts are polled first; the interval check afterwards sees any change this poll caused.
        tracker.poll();
        // Re-time between runs when the clamped interval differs from the running one.
        int wanted = engine.effectivePollIntervalTicks();
        // For example, with a configured interval of 20 and an engine now returning 5, the
        // comparison 5 != 20 triggers a reschedule to 5. Once the two match, the loop is left as
        // is.
        if (wanted != scheduler.intervalOf(TRAVEL_LOOP)) {
            if (debug) {
                LOGGER.info("Travel loop interval now {} tick(s) — clamped from {} on observed cart velocity.",
                        wanted, engine.config().pollIntervalTicks());
            }
            scheduler.reschedule(TRAVEL_LOOP, wanted);
        }
    }

    private void stop() {
        // Setting the scheduler to null below is what makes onServerTick skip all its work while
        // stopped.
        if (scheduler != null) scheduler.cancelAll();
        if (engine != null) engine.shutdown();
        // Metrics, the journey store and the debug flag are kept; everything else is dropped and
        // rebuilt by start.
        engine = null;
        tracker = null;
        tickets = null;
        scheduler = null;
        worlds = null;
        server = null;
    }

    // ---- events ----------------------------------------------------------

    private void onServerTick(MinecraftServer ticked) {
        // engine and tickets are set together with the scheduler in start and cleared with it in
        // stop, so this one check covers all three.
        if (scheduler == null) return; // not running
        engine.setPlayersOnline(!ticked.getPlayerList().getPlayers().isEmpty());
        tickets.tick(); // every tick, independent of the poll cadence
        // Runs whichever scheduled tasks are due, including the travel loop.
        scheduler.tick(ticked);
    }

    private void onEntityLoad(Entity entity, ServerLevel level) {
        // Loads while stopped are ignored; start's scan picks up existing carts instead.
        if (tracker == null) return;
        if (entity instanceof AbstractMinecart cart) {
            tracker.track(cart);
            // Every cart load, not only a placed one, gets the chance to consume a pending
            // placement.
            claimPlacement(cart);
        }
    }

    private void onEntityUnload(Entity entity, ServerLevel level) {
        if (tracker == null) return;
        // Removed by UUID; an unload while stopped is skipped.
        if (entity instanceof AbstractMinecart cart) tracker.untrack(cart.getUUID());
    }

    /** Records right-clicks on carts, and inventory opens on container carts. */
    private InteractionResult onUseEntity(Player player, Level level, InteractionHand hand,
                                   Entity entity, EntityHitResult hit) {
        // Every path returns PASS, so this listener only records and never changes the
        // outcome of the use.
        if (tracker == null || level.isClientSide() || !(entity instanceof AbstractMinecart cart)) {
            return InteractionResult.PASS;
        }
        // The player is recorded as the cart's interactor. Carts that are a Container count as
        // inventory opens and all other carts count as right-clicks.
        tracker.recordInteractor(cart.getUUID(), player.getUUID());
        engine.record(cart.getUUID(),
                cart instanceof Container ? CartEvent.INVENTORY_OPEN : CartEvent.RIGHT_CLICK);
        // PASS: the vanilla action continues untouched.
        return InteractionResult.PASS;
    }

    private InteractionResult onUseBlock(Player player, Level level,
                                  InteractionHand hand, BlockHitResult hit) {
        // Only the server side records placements.
        if (level.isClientSide()) return InteractionResult.PASS;
        // Only the held item is checked, so any block use with a minecart item in hand arms a
        // placement.
        if (player.getItemInHand(hand).getItem() instanceof MinecartItem) {
            // Keeps the hit point and the current game time for claimPlacement to compare against.
            pendingPlacement = new PendingPlacement(player.getUUID(),
                    hit.getLocation().x, hit.getLocation().y, hit.getLocation().z,
                    level.getGameTime());
        }
        return InteractionResult.PASS;
    }

    /** Attributes a newly loaded cart to the player who used a minecart item nearby in the same tick. */
    private void claimPlacement(AbstractMinecart cart) {
        // The first AbstractMinecart load after a use consumes the pending placement, whether or not it
        // matches. One placement therefore never credits two carts.
        PendingPlacement placed = pendingPlacement;
        if (placed == null) return;
        // Cleared before the checks, so a mismatched cart still uses up the placement.
        pendingPlacement = null;
        // A cart is credited only if it loads in the same game tick as the use and distanceToSqr
        // against the hit point is at most 4. Otherwise the placement is dropped.
        if (cart.level().getGameTime() != placed.gameTime()
                || cart.position().distanceToSqr(placed.x(), placed.y(), placed.z()) > 4) {
            return;
        }
        // A match both sets the interactor and records a PLACEMENT event, as onUseEntity does for
        // clicks.
        tracker.recordInteractor(cart.getUUID(), placed.player());
        engine.record(cart.getUUID(), CartEvent.PLACEMENT);
    }

    private static String modVersion() {
        // Reads the friendly version from the mod's metadata, and falls back to "(unknown)" when
        // the container is absent.
        return FabricLoader.getInstance().getModContainer(ChunkCarts.MOD_ID)
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("(unknown)");
    }
}
