/*
 * Checks Cats' ownership rules against chosen preferences: unpaid owns only the free cat and the
 * yarn ball, paid owns everything and the buddy must differ from the main cat, and the lite flag
 * wins over a payment.
 */
package cn.lorsarix.cats;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void choose(String main, String buddy) {
        // commit writes synchronously, so the very next Cats call reads these choices.
        Cats.prefs(app).edit().putString("main", main).putString("buddy", buddy).commit();
    }

    @Test
    public void unpaidOwnsTheFreeCatAndYarnOnly() {
        choose("snow", "mochi");
        assertTrue(Cats.owns(app, "coal") && Cats.ownsToy(app, 0));
        assertFalse(Cats.owns(app, "snow") || Cats.ownsToy(app, 1) || Cats.canBuddy(app));
        // snow is chosen but not owned while unpaid, so main falls back to coal, the free cat at
        // ids[0].
        assertEquals("coal", Cats.main(app));
        assertNull(Cats.buddy(app));
        assertNotNull(Cats.image(app, "coal_0"));
    }

    @Test
    public void paidOwnsEverythingAndTheBuddyDiffersFromTheMainCat() {
        PerchTest.pay();
        choose("snow", "mochi");
        assertTrue(Cats.owns(app, "snow") && Cats.ownsToy(app, 3) && Cats.canBuddy(app));
        assertEquals("snow", Cats.main(app));
        assertEquals("mochi", Cats.buddy(app));
        // The buddy equals the main cat here, so buddy returns null even though both are owned.
        choose("mochi", "mochi");
        assertNull(Cats.buddy(app));
    }

    @Test
    public void liteHasTheYarnBallOnlyEvenWhenPaid() {
        PerchTest.pay();
        // Setting lite in the shadowed manifest meta-data makes buyout false whatever the store
        // says.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("lite", true);
        assertTrue(Cats.lite(app));
        assertFalse(Cats.owns(app, "ginger") || Cats.ownsToy(app, 1) || Cats.canBuddy(app));
        assertTrue(Cats.ownsToy(app, 0));
    }
}
