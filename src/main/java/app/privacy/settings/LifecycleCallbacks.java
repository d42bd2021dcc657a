/*
 * Optional start and stop hooks with empty default bodies, so an implementer overrides only the
 * ones it needs.
 */
package app.privacy.settings;

public interface LifecycleCallbacks {

    default void onStart() {}

    default void onStop() {}
}
