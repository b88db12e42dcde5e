package io.github.weltavia.chunkcarts.loader;

import io.github.weltavia.chunkcarts.core.ChunkCartsEngine;
import io.github.weltavia.chunkcarts.core.DepartureOutcome;
import io.github.weltavia.chunkcarts.core.TerminationReason;
import io.github.weltavia.chunkcarts.core.platform.CartView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;

/**
 * Bridge from loader entities to the core engine.
 *
 * <p>Owns what the engine must not know about: which {@link AbstractMinecart} entities exist, their
 * stable identity, and the polling loop that feeds the engine {@link CartView}s.
 */
public final class CartTracker {

    /** Radius within which minecarts count as touching. */
    private static final double CONTACT_RADIUS = 1.6;

    /** Cap on the size of a flood-filled cluster. */
    private static final int MAX_CLUSTER = 32;

    private final ChunkCartsEngine engine;
    private final MinecraftServer server;
    private final Logger log;
    private final JourneyStore journeys;
    /**
     * Insertion-ordered and keyed by entity UUID. poll iterates a copy because untrack removes
     * entries while pruning.
     */
    private final Map<UUID, AbstractMinecart> tracked = new LinkedHashMap<>();
    /**
     * Kept apart from tracked, so an interactor recorded before track() is still seen by view().
     */
    private final Map<UUID, UUID> lastInteractor = new LinkedHashMap<>();
    private boolean debug;

    public CartTracker(ChunkCartsEngine engine, MinecraftServer server, Logger log,
            JourneyStore journeys) {
        this.engine = engine;
        this.server = server;
        this.log = log;
        this.journeys = journeys;
    }

    /** {@code /chunkcarts debug}: when on, departures, denials and clean journey ends are logged. */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public int trackedCount() {
        return tracked.size();
    }

    /** Begins tracking {@code cart} and lets the engine restore any persisted journey state. */
    public void track(AbstractMinecart cart) {
        // putIfAbsent restores only once per UUID, so a repeated track call does not restore
        // again.
        if (tracked.putIfAbsent(cart.getUUID(), cart) == null) {
            engine.restore(view(cart));
        }
    }

    public void untrack(UUID cartId) {
        if (tracked.remove(cartId) != null) {
            engine.onCartRemoved(cartId);
        }
        // Cleared even when the cart was not tracked.
        lastInteractor.remove(cartId);
    }

    /** Records who last interacted with a cart, for the {@code notifyLastInteractor} notification. */
    public void recordInteractor(UUID cartId, UUID player) {
        lastInteractor.put(cartId, player);
    }

    /** The platform {@link CartView} the engine operates on. */
    LevelCartView view(AbstractMinecart cart) {
        // A fresh view on each call, capturing the interactor known at this moment.
        return new LevelCartView(cart, lastInteractor.get(cart.getUUID()), journeys);
    }

    /**
     * One poll cycle: prune removed carts, let the engine poll the rest, report journeys that ended during
     * this poll, then try departures for carts not on a journey.
     */
    public void poll() {
        List<CartView> views = new ArrayList<>(tracked.size());
        // A copy is needed because untrack mutates tracked during this loop.
        for (AbstractMinecart cart : List.copyOf(tracked.values())) {
            if (cart.isRemoved()) {
                untrack(cart.getUUID());
                continue;
            }
            views.add(view(cart));
        }
        // Taken before engine.poll, so comparing afterwards finds the journeys that ended during
        // this poll. Carts pruned above are not in views and are not reported.
        Set<UUID> travellingBefore = new LinkedHashSet<>();
        for (CartView view : views) {
            if (engine.journeyOf(view.id()).isPresent()) {
                travellingBefore.add(view.id());
            }
        }
        engine.poll(views);
        for (UUID cartId : travellingBefore) {
            if (engine.journeyOf(cartId).isEmpty()) {
                // A cart that has no recorded termination reason is not reported.
                engine.lastTermination(cartId).ifPresent(reason -> reportEnd(cartId, reason));
            }
        }
        // Runs after end reporting, so a cart whose journey just ended may depart again in the
        // same poll.
        tryDepartures(views);
    }

    /** Observes each cart not on a journey and tries a departure for those moving fast enough. */
    private void tryDepartures(List<CartView> views) {
        double minSpeed = engine.config().minSpeed();
        for (CartView view : views) {
            if (engine.journeyOf(view.id()).isPresent()) {
                continue;
            }
            // observe runs for every idle cart, including those too slow to depart.
            engine.observe(view);
            if (view.velocity() < minSpeed) {
                continue;
            }
            // The contact list includes the lead itself.
            DepartureOutcome outcome = engine.tryDepart(view, contactsOf(view));
            if (outcome instanceof DepartureOutcome.Departed departed) {
                if (debug) {
                    log.info("Departed: {} journey {}", describe(view), departed.journeyId());
                }
            } else if (debug && outcome instanceof DepartureOutcome.Denied denied) {
                log.info("Denied: {} — {}", describe(view), denied.reason());
            }
        }
    }

    /** Tracked carts reachable through a chain of near contacts from {@code lead}, including itself. */
    private List<CartView> contactsOf(CartView lead) {
        // If the lead is not tracked, the cluster is empty and does not even include the lead.
        AbstractMinecart leadEntity = tracked.get(lead.id());
        if (leadEntity == null) {
            return List.of();
        }
        List<CartView> cluster = new ArrayList<>();
        Set<UUID> seen = new LinkedHashSet<>();
        Deque<AbstractMinecart> queue = new ArrayDeque<>();
        // Marking the lead as seen keeps it out when it shows up in its own search box.
        seen.add(lead.id());
        cluster.add(lead);
        queue.add(leadEntity);
        // Breadth-first from the lead. The cluster size bounds the search, not distance: with
        // MAX_CLUSTER 32, growth stops at 32 carts including the lead.
        while (!queue.isEmpty() && cluster.size() < MAX_CLUSTER) {
            AbstractMinecart from = queue.poll();
            // The box grows by 1.6 on every side. Carts whose bounding boxes intersect it count as
            // touching.
            AABB box = from.getBoundingBox().inflate(CONTACT_RADIUS);
            for (AbstractMinecart nearby :
                    from.level().getEntitiesOfClass(AbstractMinecart.class, box)) {
                // seen.add runs first, so untracked carts and carts already on a journey are
                // marked and never examined again.
                if (!seen.add(nearby.getUUID()) || !tracked.containsKey(nearby.getUUID())) {
                    continue;
                }
                // Carts already on a journey are not claimed by another cluster.
                if (engine.journeyOf(nearby.getUUID()).isPresent()) {
                    continue;
                }
                cluster.add(view(nearby));
                queue.add(nearby);
                if (cluster.size() >= MAX_CLUSTER) {
                    // This only leaves the inner loop; the while condition then ends the search.
                    break;
                }
            }
        }
        return cluster;
    }

    /**
     * Reports how a just-ended journey stopped: which cart, where, and why. Ends other than {@code ARRIVED}
     * and {@code WORLD_DISABLED} go to the stranded log and the last interactor as configured; the others are
     * logged only in debug mode.
     */
    private void reportEnd(UUID cartId, TerminationReason reason) {
        AbstractMinecart cart = tracked.get(cartId);
        // A null cart means it has left tracked, so the location falls back to a generic phrase.
        String where = cart == null
                ? "an unloaded chunk"
                : LevelCartView.worldIdOf(cart.level()).value() + " "
                        + cart.blockPosition().getX() + ","
                        + cart.blockPosition().getY() + ","
                        + cart.blockPosition().getZ();
        String type = cart == null ? "minecart" : LevelCartView.typeOf(cart).name();
        String line = "Journey ended: " + reason + " — " + type + " at " + where;
        // Stranded reporting does not depend on debug mode.
        if (reason != TerminationReason.ARRIVED && reason != TerminationReason.WORLD_DISABLED) {
            if (engine.config().strandedLog()) {
                log.info(line);
            }
            if (engine.config().notifyLastInteractor()) {
                notifyInteractor(cartId, line);
            }
        } else if (debug) {
            log.info(line);
        }
    }

    /** Delivers the line to the cart's last interactor, if they are currently online. */
    private void notifyInteractor(UUID cartId, String line) {
        // Only interactors recorded through recordInteractor are notified here.
        UUID playerId = lastInteractor.get(cartId);
        if (playerId == null) {
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        // getPlayer returns null for offline players, so they receive nothing and nothing is
        // queued.
        if (player != null) {
            player.sendSystemMessage(Component.literal("[ChunkCarts] " + line));
        }
    }

    private static String describe(CartView view) {
        return view.type() + " in " + view.world().value()
                + " at " + (int) view.x() + "," + (int) view.z();
    }
}
