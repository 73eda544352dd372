/*
 * Process-wide singleton that relays a hide/show event to the one listener registered most
 * recently. Receivers register with initHidenChangeListener, and the hiding side fires the event
 * with hidenChanged.
 */
package zykj.com.translate.utils;

/**
 * 翻译页显示/隐藏的监听：TranslateFragment的onHiddenChanged通知，页面内的翻译界面收到后刷新。
 */
public class MonitorUtils {
    private static MonitorUtils instance = null;
    private IHidenChangeListener listener;

    public interface IHidenChangeListener {
        void change();
    }

    /**
     * Synchronized so two threads calling at once cannot create two instances.
     */
    public static synchronized MonitorUtils getInstance() {
        if (instance == null) {
            instance = new MonitorUtils();
        }
        return instance;
    }

    /** 只保留最后设置的监听 */
    public void initHidenChangeListener(IHidenChangeListener listener) {
        this.listener = listener;
    }

    /** 在主线程调用 */
    public void hidenChanged() {
        // Does nothing until a listener has been registered.
        if (listener != null) {
            listener.change();
        }
    }
}
