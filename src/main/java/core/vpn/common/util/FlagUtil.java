/*
 * Maps a two-letter country code to a flag drawable resource id, and turns that id into a Drawable
 * through the context that init stores; init must run before getFlagDrawable.
 */
package core.vpn.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ghpurefreepremiumvpn.ghbestfaster.R;

/**
 * Flag images by two-letter country code; codes without a flag get flag_default. The context
 * comes from AppSettings.getInstance.
 */
public class FlagUtil {
    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static int getFlagResId(String code) {
        // Lowercasing makes "US" and "us" hit the same case; a null code becomes the empty string
        // and falls through to flag_default.
        String c = code == null ? "" : code.toLowerCase();
        switch (c) {
            case "us":
                return R.drawable.flag_us;
            case "de":
                return R.drawable.flag_de;
            case "jp":
                return R.drawable.flag_jp;
            default:
                return R.drawable.flag_default;
        }
    }

    public static Drawable getFlagDrawable(String code) {
        return context.getResources().getDrawable(getFlagResId(code), null);
    }
}
