package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * Stand-in for Minecraft's ServerLevel: a server dimension with its entities, players and chunk cache.
 * Adding and removing an entity fires both loaders' load/unload events, as the loaders' hooks do in the game.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    /** The players in this level. */
    public List<ServerPlayer> players() {
        return Collections.unmodifiableList(players);
    }

    /** A snapshot of the entities in this level, players included. */
    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities.values());
    }

    /** The entity with {@code id} in this level, or null. */
    public Entity getEntity(UUID id) {
        return entities.get(id);
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box)) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /** Adds an entity built for this level and fires the load events; false if removed or already here. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.level() != this) {
            throw new IllegalArgumentException(entity + " was built for " + entity.level().dimension());
        }
        if (entity.isRemoved() || entities.putIfAbsent(entity.getUUID(), entity) != null) {
            return false;
        }
        if (entity instanceof ServerPlayer player) {
            players.add(player);
        }
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
        return true;
    }

    /** Takes an entity out of this level and fires the unload events (used by Entity.discard and teleportTo). */
    public void removeEntity(Entity entity) {
        if (entities.get(entity.getUUID()) != entity) {
            return;
        }
        entities.remove(entity.getUUID());
        players.remove(entity);
        ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    /** Host: marks chunk (cx, cz) as generated (saved at FULL status). */
    public void setGenerated(int cx, int cz) {
        chunkSource.chunkMap.setGenerated(cx, cz);
    }

    /** Host: marks every chunk in the rectangle between the two corners (inclusive) as generated. */
    public void setGenerated(int cx1, int cz1, int cx2, int cz2) {
        for (int cx = Math.min(cx1, cx2); cx <= Math.max(cx1, cx2); cx++) {
            for (int cz = Math.min(cz1, cz2); cz <= Math.max(cz1, cz2); cz++) {
                setGenerated(cx, cz);
            }
        }
    }

    /** One game tick, run by the server: time, tickets, then the entities in entity-ticking chunks. */
    public void tick() {
        gameTime++;
        chunkSource.tick();
        for (Entity entity : List.copyOf(entities.values())) {
            ChunkPos at = entity.chunkPosition();
            if (entities.get(entity.getUUID()) == entity
                    && chunkSource.getFullStatus(at.x, at.z) == FullChunkStatus.ENTITY_TICKING) {
                entity.tick();
            }
        }
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }
}
