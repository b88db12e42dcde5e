/*
 * Registers one admin-only command tree under two names and turns its subcommands into chat
 * replies built from the engine's live state. Every subcommand reads through the ChunkCartsMod
 * seam: list, which is also the bare command, reports journeys, held chunks, smoothed TPS and any
 * poll-interval clamp; debug flips verbose logging; reload rebuilds the runtime. Replies go only
 * to the caller, prefixed with "[ChunkCarts]". Each handler's int is the Brigadier command result.
 */
package io.github.weltavia.chunkcarts.loader;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.github.weltavia.chunkcarts.core.ChunkCartsEngine;
import io.github.weltavia.chunkcarts.core.JourneySnapshot;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.Permissions;

/**
 * The {@code chunkcarts} command, also registered as {@code ccarts}. All subcommands require the
 * {@code chunkcarts:admin} permission or gamemaster command permission.
 */
public final class ChunkCartsCommand {

    /**
     * The node resolves to chunkcarts:admin through MOD_ID; IS_ADMIN grants access when either
     * this node or the gamemaster command permission is held.
     */
    private static final Permission ADMIN = Permission.Atom.create(
            Identifier.fromNamespaceAndPath(ChunkCarts.MOD_ID, "admin"));
    /** The admin permission, or gamemaster command permission. */
    private static final Predicate<CommandSourceStack> IS_ADMIN =
            source -> source.permissions().hasPermission(ADMIN)
                    || source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);

    private final ChunkCartsMod mod;

    public ChunkCartsCommand(ChunkCartsMod mod) {
        this.mod = mod;
    }

    public void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(build("chunkcarts"));
        dispatcher.register(build("ccarts"));
    }

    /**
     * The requirement sits on the root literal, so the bare command and every subcommand share the
     * one admin check.
     */
    private LiteralArgumentBuilder<CommandSourceStack> build(String name) {
        return Commands.literal(name)
                .requires(IS_ADMIN)
                .executes(ctx -> list(ctx.getSource()))
                .then(Commands.literal("list").executes(ctx -> list(ctx.getSource())))
                .then(Commands.literal("reload").executes(ctx -> reload(ctx.getSource())))
                .then(Commands.literal("debug").executes(ctx -> debug(ctx.getSource())));
    }

    /** Flips verbose logging on or off. */
    private int debug(CommandSourceStack source) {
        boolean on = mod.toggleDebug();
        send(source, "Verbose logging " + (on ? "ON" : "OFF") + ".");
        return 1;
    }

    private int list(CommandSourceStack source) {
        ChunkCartsEngine engine = mod.engine();
        // With no engine the command returns 0, so Brigadier treats the run as unsuccessful.
        if (engine == null) {
            send(source, "Not running.");
            return 0;
        }
        List<JourneySnapshot> journeys = engine.journeys();
        if (journeys.isEmpty()) {
            // TPS is always shown with one decimal under Locale.ROOT, so the separator is a dot
            // whatever the server locale.
            send(source, "No active journeys. " + mod.heldChunkCount() + " chunks held, "
                    + String.format(Locale.ROOT, "%.1f", engine.effectiveTps()) + " TPS"
                    + clampedInterval(engine) + ".");
            return 1;
        }
        send(source, journeys.size() + "/" + engine.config().maxConcurrentJourneys()
                + " journeys, "
                + mod.heldChunkCount() + " chunks held (" + mod.heldChunkLevels() + "), "
                + String.format(Locale.ROOT, "%.1f", engine.effectiveTps()) + " TPS"
                + clampedInterval(engine) + ":");
        for (JourneySnapshot journey : journeys) {
            // The state is left-aligned in a 10-character column so that rows for different states
            // line up.
            send(source, String.format(Locale.ROOT,
                    "  %-10s %d cart(s)  %s from %d,%d  distance %d  slack %d  budget %d",
                    journey.state(), journey.cartCount(), journey.origin().world().value(),
                    journey.origin().cx(), journey.origin().cz(),
                    journey.distanceRecord(), journey.slackUsed(), journey.budgetRemaining()));
        }
        // The result equals the number of journeys listed, for example 3 for three active
        // journeys.
        return journeys.size();
    }

    /** Notes when the effective poll interval differs from the configured one. */
    private static String clampedInterval(ChunkCartsEngine engine) {
        int effective = engine.effectivePollIntervalTicks();
        // For example, with 20 configured and 10 effective, the summary line gains ", polling
        // every 10 tick(s) — clamped on cart velocity"; when the two are equal nothing is
        // appended.
        return effective == engine.config().pollIntervalTicks()
                ? ""
                : ", polling every " + effective + " tick(s) — clamped on cart velocity";
    }

    private int reload(CommandSourceStack source) {
        mod.reloadRuntime();
        // The engine is read after reloadRuntime, so the reported enforcement comes from the
        // freshly loaded config.
        send(source, "Config reloaded. Enforcement: " + mod.engine().config().enforcement() + ".");
        return 1;
    }

    private static void send(CommandSourceStack source, String message) {
        Supplier<Component> text = () -> Component.literal("[ChunkCarts] " + message);
        // Passing false keeps the reply from being broadcast to other operators.
        source.sendSuccess(text, false);
    }
}
