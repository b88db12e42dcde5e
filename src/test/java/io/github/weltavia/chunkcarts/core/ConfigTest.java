/*
 * Checks Config.resolve, which adjusts a built config and reports a warning for each change. Under
 * the default enforcement, out-of-range values are clamped or raised and disallowed cart types
 * removed; under PERMISSIVE the values are kept and a warning names the mode. In both modes TNT is
 * never allowed.
 */
package io.github.weltavia.chunkcarts.core;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ConfigTest {

    @Test
    void strictClampsRaisesStripsAndZeroes() {
        // Five changes, one warning each: radius 5 to 2, min speed 0 to 0.01, cooldown 5 s raised
        // to 60 s because the requirement is NONE, unload hold 30 s to zero, and TNT and SPAWNER
        // removed from the cart types, whose warning comes first.
        var r = Config.defaults().regionRadius(5).minSpeed(0)
                .departureRequirement(DepartureRequirement.NONE).journeyCooldown(Duration.ofSeconds(5))
                .unloadHold(Duration.ofSeconds(30))
                .allowedCartTypes(Set.of(CartType.NORMAL, CartType.TNT, CartType.SPAWNER))
                .build().resolve();
        Config c = r.config();
        assertEquals(2, c.regionRadius());
        assertEquals(0.01, c.minSpeed());
        assertEquals(Duration.ofSeconds(60), c.journeyCooldown());
        assertEquals(Duration.ZERO, c.unloadHold());
        assertEquals(Set.of(CartType.NORMAL), c.allowedCartTypes());
        assertEquals(5, r.warnings().size());
        assertTrue(r.warnings().get(0).startsWith("cart-types"));

        // the cooldown floor applies under NONE only
        var seen = Config.defaults().journeyCooldown(Duration.ZERO).build().resolve();
        assertEquals(Duration.ZERO, seen.config().journeyCooldown());
        assertEquals(List.of(), seen.warnings());
    }

    @Test
    void permissiveWarnsAndKeepsValuesButNeverAllowsTnt() {
        // Only TNT is removed here; radius and hold keep their values, and the two warnings are
        // the one for cart types and the one naming PERMISSIVE.
        var r = Config.defaults().enforcement(EnforcementMode.PERMISSIVE).regionRadius(5)
                .unloadHold(Duration.ofSeconds(30)).allowedCartTypes(Set.of(CartType.NORMAL, CartType.TNT))
                .build().resolve();
        assertEquals(5, r.config().regionRadius());
        assertEquals(Duration.ofSeconds(30), r.config().unloadHold());
        assertEquals(Set.of(CartType.NORMAL), r.config().allowedCartTypes());
        assertEquals(2, r.warnings().size());
        assertTrue(r.warnings().get(1).contains("PERMISSIVE"));
    }
}
