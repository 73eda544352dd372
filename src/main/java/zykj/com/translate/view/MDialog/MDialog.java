/*
 * A DialogFragment set up entirely by its Builder, whose apply copies the builder's fields into a
 * new MDialog before show() is called. onCreateView supplies the content view, and onViewCreated
 * attaches click listeners for the requested ids. onStart applies size, gravity and the
 * outside-touch cancel rule to the window once the Dialog exists. Subclasses can call apply with
 * their own dialog type and fill in bindView.
 */
package zykj.com.translate.view.MDialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import zykj.com.translate.view.MDialog.base.BindViewHolder;
import zykj.com.translate.view.MDialog.listener.OnViewClickListener;

/**
 * 基于DialogFragment的对话框，由Builder配置：内容（dialogView优先于layoutRes）、宽高、位置、
 * 是否可取消，以及需要监听点击的控件。dismiss可以在任何线程调用。
 */
public class MDialog extends DialogFragment {
    /**
     * Set by Builder.apply; show() needs it to be non-null.
     */
    protected FragmentManager fragmentManager;
    protected View dialogView;
    protected int layoutRes;
    protected int width;
    protected int height;
    protected int gravity = Gravity.CENTER;
    protected boolean cancelableOutside = true;
    protected int[] ids;
    protected OnViewClickListener onViewClickListener;
    /**
     * Lets dismiss move its work onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme; STYLE_NO_TITLE removes the title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a dialogView, layoutRes must name a valid layout. A supplied dialogView may
        // still be attached to an earlier window when the dialog is shown again, so it is detached
        // first, because a View can have only one parent.
        if (dialogView == null) {
            dialogView = inflater.inflate(layoutRes, container, false);
        } else if (dialogView.getParent() != null) {
            ((ViewGroup) dialogView.getParent()).removeView(dialogView);
        }
        return dialogView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final BindViewHolder holder = new BindViewHolder(view);
        if (ids != null) {
            // Ids not found in the view are skipped without error.
            for (int id : ids) {
                View child = holder.getView(id);
                if (child != null) {
                    child.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener is read at click time, so it may be set or changed
                            // after the view is built.
                            if (onViewClickListener != null) {
                                onViewClickListener.onViewClick(holder, v, MDialog.this);
                            }
                        }
                    });
                }
            }
        }
        // Runs after the click listeners are attached, so a subclass may replace them here.
        bindView(view);
    }

    /** 子类在这里绑定自己的内容 */
    protected void bindView(View view) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment does not show as a dialog, so window setup is
        // skipped.
        if (getDialog() == null) {
            return;
        }
        getDialog().setCanceledOnTouchOutside(cancelableOutside);
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Zero or a negative value means wrap content.
            params.width = width > 0 ? width : WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = height > 0 ? height : WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = gravity;
            window.setAttributes(params);
        }
    }

    public MDialog show() {
        // The tag is the runtime class's simple name, so a subclass gets its own tag.
        show(fragmentManager, getClass().getSimpleName());
        return this;
    }

    @Override
    public void dismiss() {
        // Off the main thread, the dismiss is posted to the main looper. In either case state loss
        // is allowed, so it also works after onSaveInstanceState.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dismissAllowingStateLoss();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissAllowingStateLoss();
                }
            });
        }
    }

    /**
     * Every setter returns this for chaining; no value is checked before create.
     */
    public static class Builder {
        protected final FragmentManager fragmentManager;
        protected View dialogView;
        protected int layoutRes;
        protected int width;
        protected int height;
        protected int gravity = Gravity.CENTER;
        protected boolean cancelableOutside = true;
        protected boolean cancelable = true;
        protected int[] ids;
        protected OnViewClickListener onViewClickListener;

        public Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setDialogView(View dialogView) {
            this.dialogView = dialogView;
            return this;
        }

        public Builder setLayoutRes(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setScreenWidthAspect(Activity activity, float aspect) {
            // Aspect 0.8 on a display 1080 pixels wide gives a width of 864; the cast drops any
            // fraction.
            this.width = (int) (screen(activity).widthPixels * aspect);
            return this;
        }

        public Builder setScreenHeightAspect(Activity activity, float aspect) {
            this.height = (int) (screen(activity).heightPixels * aspect);
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setCancelableOutside(boolean cancelableOutside) {
            this.cancelableOutside = cancelableOutside;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Replaces any ids set earlier rather than adding to them.
         */
        public Builder addOnClickListener(int... ids) {
            this.ids = ids;
            return this;
        }

        public Builder setOnViewClickListener(OnViewClickListener onViewClickListener) {
            this.onViewClickListener = onViewClickListener;
            return this;
        }

        public MDialog create() {
            return apply(new MDialog());
        }

        /**
         * Generic so a subclass builder can pass its own dialog type and get it back typed.
         * cancelable goes through setCancelable; the other values are plain field copies.
         */
        protected <D extends MDialog> D apply(D dialog) {
            dialog.fragmentManager = fragmentManager;
            dialog.dialogView = dialogView;
            dialog.layoutRes = layoutRes;
            dialog.width = width;
            dialog.height = height;
            dialog.gravity = gravity;
            dialog.cancelableOutside = cancelableOutside;
            dialog.setCancelable(cancelable);
            dialog.ids = ids;
            dialog.onViewClickListener = onViewClickListener;
            return dialog;
        }

        private static DisplayMetrics screen(Activity activity) {
            return activity.getResources().getDisplayMetrics();
        }
    }
}
