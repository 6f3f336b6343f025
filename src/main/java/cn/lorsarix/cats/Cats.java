/*
 * The registry of cats and toys, the app's settings, its art, and what the user owns. The first
 * cat and the yarn ball are free; every other cat, toy and the buddy come with the ¥9.90 buyout,
 * which the app store answers, and which the lite edition never has.
 */
package cn.lorsarix.cats;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;

final class Cats {
    /** Cat ids; each has the art frames id_0 (sitting) and id_1 (petted). The first is free. */
    static final String[] ids = {"coal", "ginger", "mochi", "snow"};
    static final String[] names = {"煤球", "橘子", "麻薯", "雪球"};
    /** Art names of the toys, the free yarn ball first, and their labels. */
    static final String[] toys = {"yarn", "mouse", "fish", "feather"};
    static final String[] labels = {"毛线球", "小老鼠", "小鱼干", "羽毛"};

    private Cats() {}

    /** The app's one preferences file; the context keeps one instance per name. */
    static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("cats", Context.MODE_PRIVATE);
    }

    static int index(String id) {
        for (int i = 0; i < ids.length; i++) if (ids[i].equals(id)) return i;
        return -1;
    }

    /** The lite edition is a flag in the manifest that the build ships. */
    static boolean lite(Context c) {
        try {
            Bundle meta = c.getPackageManager().getApplicationInfo(c.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return meta != null && meta.getBoolean("lite");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean buyout(Context c) {
        return !lite(c) && appstore.Store.bought(c, "buyout");
    }

    static boolean owns(Context c, String id) {
        int i = index(id);
        return i == 0 || i > 0 && buyout(c);
    }

    static boolean ownsToy(Context c, int toy) {
        return toy == 0 || buyout(c);
    }

    static boolean canBuddy(Context c) {
        return buyout(c);
    }

    /** The chosen main cat when owned, else the free one. */
    static String main(Context c) {
        String id = prefs(c).getString("main", ids[0]);
        return owns(c, id) ? id : ids[0];
    }

    /** The second cat shown beside the main one, or null. */
    static String buddy(Context c) {
        String id = prefs(c).getString("buddy", null);
        return canBuddy(c) && owns(c, id) && !id.equals(main(c)) ? id : null;
    }

    static Bitmap image(Context c, String name) {
        try (InputStream in = c.getAssets().open("art/" + name + ".png")) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("no art " + name, e);
        }
    }
}
