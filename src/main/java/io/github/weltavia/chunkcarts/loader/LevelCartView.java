/*
 * Adapts a live minecart entity to the portable CartView, reading id, world, position, speed, type
 * and item count straight from the entity on every call rather than caching them. Journey state
 * bytes are not kept here but read and written through the shared JourneyStore, keyed by the cart
 * entity. The last interactor is fixed at construction. The static worldIdOf and typeOf helpers
 * work without a view, and LevelWorldQuery keys its levels by worldIdOf.
 */
package io.github.weltavia.chunkcarts.loader;

import io.github.weltavia.chunkcarts.core.CartType;
import io.github.weltavia.chunkcarts.core.WorldId;
import io.github.weltavia.chunkcarts.core.platform.CartView;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.entity.vehicle.minecart.MinecartChest;
import net.minecraft.world.entity.vehicle.minecart.MinecartCommandBlock;
import net.minecraft.world.entity.vehicle.minecart.MinecartFurnace;
import net.minecraft.world.entity.vehicle.minecart.MinecartHopper;
import net.minecraft.world.entity.vehicle.minecart.MinecartSpawner;
import net.minecraft.world.entity.vehicle.minecart.MinecartTNT;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Live {@link AbstractMinecart} behind the portable {@link CartView}. */
final class LevelCartView implements CartView {
	private final AbstractMinecart cart;
	/**
	 * May be null; lastInteractor() then returns an empty Optional.
	 */
	private final UUID lastInteractor;
	private final JourneyStore journeys;

	LevelCartView(
		AbstractMinecart cart,
		UUID lastInteractor,
		JourneyStore journeys
	) {
		this.cart = cart;
		this.lastInteractor = lastInteractor;
		this.journeys = journeys;
	}

	/** The wrapped entity. */
	AbstractMinecart entity() {
		return cart;
	}

	@Override
	public UUID id() {
		return cart.getUUID();
	}

	@Override
	public WorldId world() {
		// Read from the cart's current level on each call, so a cart that changed dimension
		// reports its new world.
		return worldIdOf(cart.level());
	}

	/** Portable identity of {@code level}, e.g. "minecraft:overworld". */
	static WorldId worldIdOf(Level level) {
		// The dimension key's identifier string; LevelWorldQuery builds its level map with this
		// same method, so ids produced here match its lookups.
		return new WorldId(level.dimension().identifier().toString());
	}

	@Override
	public double x() {
		return cart.position().x;
	}

	@Override
	public double y() {
		return cart.position().y;
	}

	@Override
	public double z() {
		return cart.position().z;
	}

	@Override
	public double velocity() {
		// Mirror vanilla's cap: never report more than the cart behaviour's
		// max speed on a server level.
		Vec3 deltaMovement = cart.getDeltaMovement();
		if (cart.level() instanceof ServerLevel serverLevel) {
			// Off a server level the raw speed is reported uncapped.
			return Math.min(deltaMovement.length(), cart.getBehavior().getMaxSpeed(serverLevel));
		}
		return deltaMovement.length();
	}

	@Override
	public CartType type() {
		return typeOf(cart);
	}

	/** Portable type for a vanilla cart. */
	static CartType typeOf(AbstractMinecart cart) {
		// Each known subtype maps to its own constant; a plain minecart or any other subclass
		// falls through to NORMAL.
		if (cart instanceof MinecartChest) {
			return CartType.CHEST;
		}

		if (cart instanceof MinecartHopper) {
			return CartType.HOPPER;
		}

		if (cart instanceof MinecartFurnace) {
			return CartType.FURNACE;
		}

		if (cart instanceof MinecartTNT) {
			return CartType.TNT;
		}

		if (cart instanceof MinecartCommandBlock) {
			return CartType.COMMAND_BLOCK;
		}

		if (cart instanceof MinecartSpawner) {
			return CartType.SPAWNER;
		}

		return CartType.NORMAL;
	}

	@Override
	public int itemCount() {
		// Sums stack sizes over every slot, not occupied slots: 64 in one slot plus 10 in another
		// gives 74. Carts that are not containers report 0.
		if (cart instanceof Container container) {
			int total = 0;
			for (int slot = 0; slot < container.getContainerSize(); slot++) {
				total += container.getItem(slot).getCount();
			}

			return total;
		}

		return 0;
	}

	@Override
	public Optional<byte[]> readState() {
		// The view holds no state of its own; the JourneyStore owns the bytes for this cart
		// entity.
		return journeys.read(cart);
	}

	@Override
	public void writeState(byte[] state) {
		journeys.write(cart, state);
	}

	@Override
	public Optional<UUID> lastInteractor() {
		// Empty when no interactor was supplied at construction.
		return Optional.ofNullable(lastInteractor);
	}
}
