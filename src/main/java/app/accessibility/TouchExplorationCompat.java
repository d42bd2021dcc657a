/*
 * Wraps AccessibilityManager's touch exploration calls so callers can register a plain
 * TouchExplorationListener. Each add or remove call wraps the listener in a new adapter that
 * forwards state changes to it. Adapters compare equal and hash by their wrapped listener, so a
 * remove call matches the adapter that was added earlier for the same listener.
 */
package app.accessibility;

import android.view.accessibility.AccessibilityManager;

public final class TouchExplorationCompat {

    public static boolean addTouchExplorationListener(
            final AccessibilityManager manager, final TouchExplorationListener listener) {
        return manager.addTouchExplorationStateChangeListener(
                new TouchExplorationListenerAdapter(listener));
    }

    @Deprecated
    public static boolean isTouchExplorationEnabled(final AccessibilityManager manager) {
        return manager.isTouchExplorationEnabled();
    }

    public static boolean removeTouchExplorationListener(
            final AccessibilityManager manager, final TouchExplorationListener listener) {
        // A new adapter is passed here, not the registered one; the manager can still find the
        // registered one because the two compare equal.
        return manager.removeTouchExplorationStateChangeListener(
                new TouchExplorationListenerAdapter(listener));
    }

    public interface TouchExplorationListener {
        void onTouchExplorationStateChanged(boolean enabled);
    }

    private static final class TouchExplorationListenerAdapter implements AccessibilityManager.TouchExplorationStateChangeListener {
        final TouchExplorationListener delegate;

        TouchExplorationListenerAdapter(final TouchExplorationListener listener) {
            delegate = listener;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof TouchExplorationListenerAdapter)) {
                return false;
            }

            final TouchExplorationListenerAdapter other = (TouchExplorationListenerAdapter) obj;

            // Equality rests only on the delegate's own equals.
            if (!delegate.equals(other.delegate)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Kept consistent with equals, so hash-based lookups treat two adapters over one
            // listener as the same entry.
            return delegate.hashCode();
        }

        @Override
        public void onTouchExplorationStateChanged(final boolean enabled) {
            delegate.onTouchExplorationStateChanged(enabled);
        }
    }
}
