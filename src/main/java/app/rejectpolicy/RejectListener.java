package app.rejectpolicy;

/**
 * Callback a reject policy holds for the outcome of its prompt; the prompt manager installs one
 * that ignores every outcome.
 */
public interface RejectListener {
}
