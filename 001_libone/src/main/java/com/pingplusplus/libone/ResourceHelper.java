/*
 * Looks a resource up by its type and name in the context's own package, so that the library's
 * layouts, strings, drawables and styles are found in whichever app merged them.
 */
package com.pingplusplus.libone;

import android.content.Context;

public class ResourceHelper {
    /**
     * Returns 0 when the package has no resource of that type and name.
     */
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
