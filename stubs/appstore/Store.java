/*
 * Stand-in for the app store's billing service, which can't be had here. It answers whether a
 * product is bought from its own purchase records and nothing else; the app never writes one, so
 * everything reads as unpaid.
 */
package appstore;

import android.content.Context;

public final class Store {
    private Store() {}

    /** True when the store holds a purchase record for the product. */
    public static boolean bought(Context c, String product) {
        return c.getSharedPreferences("appstore", Context.MODE_PRIVATE).getBoolean(product, false);
    }
}
