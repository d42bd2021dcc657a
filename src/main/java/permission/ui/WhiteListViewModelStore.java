/*
 * Keeps one WhiteListViewModel for the process behind a lazily built singleton, so every screen
 * asking through getViewModel gets the instance the first caller created. That model is built from
 * the first caller's ViewModelStoreOwner and stays cached until resetViewModel clears it, after
 * which the next call builds a new one from its own owner.
 */
package permission.ui;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import app.viewmodel.WhiteListViewModel;
import app.log.Logger2;

/**
 * @description 全局单例SharedAllowedViewModel
 */
public class WhiteListViewModelStore {
    /**
     * 单例实例，使用静态内部类的方式确保线程安全且是懒加载的
     */
    private static class InstanceHolder {
        /**
         * The holder class, and so the instance, is loaded only on the first getInstance call.
         */
        private static final WhiteListViewModelStore INSTANCE = new WhiteListViewModelStore();
    }

    /**
     * 全局唯一的 SharedAllowedViewModel 实例
     */
    private WhiteListViewModel sharedViewModel = null;

    /**
     * 私有构造函数，防止外部实例化
     */
    private WhiteListViewModelStore() {
    }

    /**
     * 获取单例实例的公共方法
     *
     * @return 全局单例实例
     */
    public static WhiteListViewModelStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 获取全局唯一的 SharedAllowedViewModel 实例
     *
     * @return 全局唯一的 SharedAllowedViewModel 实例
     */
    public WhiteListViewModel getViewModel(ViewModelStoreOwner owner, Context context) {
        // 第一次使用时全局只会创建一次
        if (sharedViewModel == null) {
            // While a model is cached, later calls ignore the owner and context they pass.
            sharedViewModel = new ViewModelProvider(owner,
                    new WhiteListViewModel.WhiteListViewModelFactory(context)).get(WhiteListViewModel.class);
            Logger2.debug("WhiteListViewModelStore", "Create SharedAllowedViewModel.");
        }
        return sharedViewModel;
    }

    /**
     * 重置 ViewModel
     */
    public void resetViewModel() {
        sharedViewModel = null;
        Logger2.debug("WhiteListViewModelStore", "Reset SharedAllowedViewModel.");
    }
}
