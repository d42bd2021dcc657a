/*
 * Base card observer that also keeps a list of further observers for subclasses to forward updates
 * to. getObservers returns the list itself, so callers can change it.
 */
package seedling;

import com.oplus.pantanal.seedling.observer.ISeedlingCardObserver;

import java.util.ArrayList;
import java.util.List;

public abstract class CardObserverHub implements ISeedlingCardObserver {

    private final List<ISeedlingCardObserver> observers;

    public CardObserverHub() {
        this.observers = new ArrayList<>();
    }

    public final List<ISeedlingCardObserver> getObservers() {
        return observers;
    }

    public final void addObserver(ISeedlingCardObserver observer) {
        this.observers.add(observer);
    }

}
