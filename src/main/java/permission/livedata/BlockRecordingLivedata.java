package permission.livedata;

import android.content.Context;

import java.util.List;
import java.util.function.Supplier;

import app.livedata.ThrottledLiveData;

/**
 * A list LiveData filled by its loader on the dispatcher thread. With loadOnActive the list is
 * reloaded whenever an observer becomes active; otherwise only reloadAsync (or a posted value)
 * fills it.
 */
public class BlockRecordingLivedata<T> extends ThrottledLiveData<List<T>> {
    protected final Context context;
    private final boolean loadOnActive;
    private final Supplier<List<T>> loader;

    public BlockRecordingLivedata(Context context, boolean loadOnActive, Supplier<List<T>> loader) {
        this.context = context;
        this.loadOnActive = loadOnActive;
        this.loader = loader;
    }

    @Override
    protected void onActive() {
        super.onActive();
        if (loadOnActive) {
            scheduleUpdate();
        }
    }

    @Override
    public void doUpdate() {
        postValue(loader.get());
    }

    public void reloadAsync() {
        scheduleUpdate();
    }
}
