package app.livedata;

import androidx.lifecycle.MediatorLiveData;

/**
 * 一个支持追踪是否设置过值的 LiveData 基类实现
 *
 * @param <T> LiveData 持有的值类型
 */
public abstract class ValueTrackingLiveData<T> extends MediatorLiveData<T> {
    /**
     * 标记是否已经设置过值
     */
    private boolean mValueSet;

    /**
     * 执行实际的数据更新操作
     * 子类需要实现此方法来处理具体的更新逻辑
     */
    protected abstract void performUpdate();

    /**
     * 重写父类的设值方法，添加值设置状态的追踪
     * @param value 要设置的新值
     */
    @Override
    public void setValue(T value) {
        // Once set, the flag stays true; even a null value counts as set.
        if (!mValueSet) {
            mValueSet = true;
        }
        super.setValue(value);
    }

    /**
     * 检查是否已经设置过值的方法
     * @return 如果已经设置过值返回 true，否则返回 false
     */
    public boolean isValueSet() {
        return mValueSet;
    }

    /**
     * 请求更新数据的公共方法
     * 这个方法提供了一个常规的方式来触发数据更新
     */
    public void requestUpdate() {
        performUpdate();
    }
}
