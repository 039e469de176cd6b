/*
 * Reports whether the context's current configuration is portrait; an undefined orientation counts
 * as not portrait.
 */
package com.peltetra.means;

import android.content.Context;
import android.content.res.Configuration;

public class OutilTool {

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
