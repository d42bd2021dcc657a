package app.livedata;

import app.util.TaskDispatcher;

/**
 * 一个专门用于更新频率限制的 LiveData 基类
 *
 */
public abstract class ThrottledLiveData<T> extends ValueTrackingLiveData<T> {
    private volatile boolean mUpdating = false;
    private volatile boolean mPending = false;

    /**
     * 执行实际的数据更新工作
     * 该方法会被节流器调用，应该包含实际更新 LiveData 的逻辑
     */
    public abstract void doUpdate();

    /**
     * Publishes a result from doUpdate, which runs on the dispatcher thread, so the value is
     * posted to the main thread.
     */
    protected void deliverValue(T value) {
        postValue(value);
    }

    protected void postResult(T value) {
        postValue(value);
    }

    /**
     * 运行更新操作，并在完成后检查是否有待处理的更新
     */
    private void runUpdate() {
        doUpdate();
        // Cleared before the pending check so the rescheduled update can start instead of being
        // queued again.
        mUpdating = false;
        if (mPending) {
            mPending = false;
            scheduleUpdate();
        }
    }

    /**
     * 实现父类的抽象方法，将任何更新请求转发到调度器
     */
    @Override
    protected void performUpdate() {
        scheduleUpdate();
    }

    /**
     * 调度更新
     * 如果当前没有正在进行的更新，则立即执行；
     * 否则将其标记为待处理状态
     */
    protected void scheduleUpdate() {
        // The check-then-set is not atomic, so two threads racing here may both start an update.
        if (mUpdating) {
            mPending = true;
        } else {
            mUpdating = true;
            TaskDispatcher.INSTANCE.execute(this::runUpdate);
        }
    }
}
