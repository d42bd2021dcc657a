/*
 * Builds and holds, as one process-wide instance, the list of default-app providers picked by a
 * bit mask. The static accessors create the instance once from the application context. The
 * constructor walks the type table and asks a nested factory for one provider per set bit, and
 * callers then read the resulting list. Whichever accessor runs first fixes the mask for the life
 * of the process.
 */
package app.defaults3;

import android.content.Context;

import app.log.Logger2;

import java.util.ArrayList;
import java.util.List;

import flags.DefaultAppFlags;

import providers.FallbackApp;
import providers.Flag128App;
import providers.Flag16App;
import providers.Flag1App;
import providers.Flag256App;
import providers.Flag2App;
import providers.Flag32App;
import providers.Flag4App;
import providers.Flag512App;
import providers.Flag64App;
import providers.Flag8App;

import extraproviders.Flag1024App;
import extraproviders.Flag16384App;
import extraproviders.Flag2048App;
import extraproviders.Flag4096App;
import extraproviders.Flag8192App;

public class DefaultAppManager {

    private String TAG = "DefaultAppManager";

    private List<DefaultAppProvider> defaultApps;

    private Context context;

    /**
     * Set by the first getInstance or createInstance call and never replaced afterwards.
     */
    private static DefaultAppManager instance;

    private DefaultAppManager placeholder;

    private DefaultAppManager() {
    }

    private static class DefaultAppFactory {
        /**
         * Matches one flag value exactly, so a combined value such as 3, or any unlisted value,
         * gets FallbackApp. Returns null, building nothing, when context is null.
         */
        public static DefaultAppProvider create(Context context, int type) {
            DefaultAppProvider provider;
            if (context == null) {
                Logger2.debug("DefaultAppManager", "context is null");
                return null;
            }
            if (type == 1) {
                provider = new Flag1App(context);
            } else if (type == 2) {
                provider = new Flag2App(context);
            } else if (type == 4) {
                provider = new Flag4App(context);
            } else if (type == 8) {
                provider = new Flag8App(context);
            } else if (type == 16) {
                provider = new Flag16App(context);
            } else if (type == 32) {
                provider = new Flag32App(context);
            } else if (type == 64) {
                provider = new Flag64App(context);
            } else if (type == 128) {
                provider = new Flag128App(context);
            } else if (type == 256) {
                provider = new Flag256App(context);
            } else if (type != 512) {
                switch (type) {
                    case 1024:
                        provider = new Flag1024App(context);
                        break;
                    case 2048:
                        provider = new Flag2048App(context);
                        break;
                    case 4096:
                        provider = new Flag4096App(context);
                        break;
                    case 8192:
                        provider = new Flag8192App(context);
                        break;
                    case 16384:
                        provider = new Flag16384App(context);
                        break;
                    default:
                        provider = new FallbackApp(context);
                        break;
                }
            } else {
                provider = new Flag512App(context);
            }
            return provider;
        }
    }

    /**
     * Replaces the provider list and fills it in the order of DefaultAppFlags.TYPES, one provider
     * for each entry whose bit is set in types. For types 5, if the table lists 1 before 4, the
     * list holds Flag1App then Flag4App. A null from the factory is added as is.
     */
    private void makeDefaultApps(Context context, int types) {
        Logger2.debug(this.TAG, "makeDefaultApps start");
        this.defaultApps = new ArrayList();
        for (int i = 0; i < DefaultAppFlags.TYPES.length; i++) {
            int type = DefaultAppFlags.TYPES[i];
            if ((types & type) != 0) {
                this.defaultApps.add(DefaultAppFactory.create(context, type));
            }
        }
    }

    /**
     * Later calls return the existing instance and ignore both the context and the mask computed
     * here.
     */
    public static DefaultAppManager getInstance(Context context) {
        // Bit mask of the default app types to build
        int types = DefaultAppUtils.isDefaultAppsEnabled() ? 32759 : 23;
        if (instance == null) {
            instance = new DefaultAppManager(context.getApplicationContext(), types);
        }
        return instance;
    }

    /**
     * Same one-time creation as getInstance but with a caller-chosen mask; once an instance
     * exists, types has no effect.
     */
    public static DefaultAppManager createInstance(Context context, int types) {
        if (instance == null) {
            instance = new DefaultAppManager(context.getApplicationContext(), types);
        }
        return instance;
    }

    /**
     * Both accessors pass the application context, so the long-lived instance does not keep an
     * activity context alive.
     */
    private DefaultAppManager(Context context, int types) {
        this.context = context;
        this.placeholder = new DefaultAppManager();
        makeDefaultApps(context, types);
    }

    /**
     * Returns the field itself, so a caller's changes are seen by every other user of the
     * singleton.
     */
    public List<DefaultAppProvider> getDefaultApps() {
        return this.defaultApps;
    }
}
