/*
 * Builds themed Dialog instances through a fluent builder, which applies content,
 * cancel-on-outside-touch, width, gravity and window type in build(). On Tranos OS the window is
 * placed by orientation and the full-width option is skipped. Dialogs are WeakListenerDialog
 * instances, which wrap each cancel and dismiss listener in a weak reference so the dialog does
 * not keep the listener alive.
 */
package com.transsion.transsion_gdpr;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * desc 对话框工厂（用法参考{@link DialogBuilder}）
 */
class DialogFactory {

    /**
     * 创建对话框构造器
     */
    public static DialogBuilder createBuilder(Context context) {
        // The builder keeps the context, which build() needs both to create the dialog and to read
        // the screen orientation.
        DialogBuilder builder = new DialogBuilder();
        builder.context = context;
        return builder;
    }

    /**
     * 对话框构造器，在可以创建对话框前，记得设置显示的内容
     */
    public static class DialogBuilder {
        private Context context;
        private Integer themeRes = R.style.host_dialog;
        /**
         * Fields left null are not applied in build(), so the dialog keeps its theme's defaults
         * for them.
         */
        private Integer layoutRes;
        private View contentView;
        /**
         * Boxed so that null means the dialog's default cancel-on-outside-touch behavior is left
         * untouched.
         */
        private Boolean cancelableOnTouchOutside;
        /**
         * When true, build() moves the window into an overlay window type, chosen by API level.
         */
        private boolean systemWindow;
        private boolean fullWidth;
        private Integer gravity;

        public DialogBuilder useFullWidth() {
            this.fullWidth = true;
            return this;
        }

        public DialogBuilder setCanceledOnTouchOutside(Boolean cancelableOnTouchOutside) {
            this.cancelableOnTouchOutside = cancelableOnTouchOutside;
            return this;
        }

        public DialogBuilder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public Dialog build() {
            Dialog dialog = new WeakListenerDialog(context, themeRes);
            // On Tranos OS the window sits centered in landscape and at the bottom in portrait; a
            // gravity set on the builder is applied later and overrides this.
            if (OsVersionUtils.isTranosOs()) {
                if (context.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE) {
                    dialog.getWindow().setGravity(Gravity.CENTER);
                } else {
                    dialog.getWindow().setGravity(Gravity.BOTTOM);
                }
            }
            // A layout resource takes precedence; contentView is used only when no layout resource
            // is set, and with neither the dialog gets no content.
            if (this.layoutRes != null) {
                dialog.setContentView(layoutRes);
            } else if (this.contentView != null) {
                dialog.setContentView(contentView);
            }
            if (cancelableOnTouchOutside != null) {
                dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
            }
            // Full width is applied only off Tranos OS, where the orientation-based placement
            // above is used instead.
            if (fullWidth && !OsVersionUtils.isTranosOs()) {
                applyFullWidth(dialog);
            }
            if (gravity != null) {
                applyGravity(dialog, gravity);
            }
            if (systemWindow) {
                // TYPE_APPLICATION_OVERLAY exists from API 26 (O); earlier versions use
                // TYPE_SYSTEM_ERROR.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                } else {
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
                }
            }
            return dialog;
        }

        private void applyFullWidth(Dialog dialog) {
            Window window = dialog.getWindow();
            //去除不必要的边界填充
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Width fills the parent window while height follows the content; setAttributes is
            // what pushes the edited parameters back to the window.
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }

        private void applyGravity(Dialog dialog, int gravity) {
            dialog.getWindow().setGravity(gravity);
        }

    }

    /**
     * 监听器通过弱引用持有
     */
    private static class WeakListenerDialog extends Dialog {


        public WeakListenerDialog(@NonNull Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        public void setOnCancelListener(@Nullable OnCancelListener listener) {
            // Each listener, null included, is wrapped so the dialog holds it only weakly; a
            // listener with no other strong reference may be garbage-collected and then silently
            // stops receiving events.
            super.setOnCancelListener(new WeakCancelListener(listener));
        }

        @Override
        public void setOnDismissListener(@Nullable OnDismissListener listener) {
            super.setOnDismissListener(new WeakDismissListener(listener));
        }
    }

    private static class WeakDismissListener implements DialogInterface.OnDismissListener {
        private final WeakReference<DialogInterface.OnDismissListener> listenerRef;


        WeakDismissListener(@Nullable DialogInterface.OnDismissListener listener) {
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // get() returns null once the listener has been collected or when null was wrapped,
            // and the event is then dropped.
            DialogInterface.OnDismissListener listener = listenerRef.get();
            if (listener != null) {
                listener.onDismiss(dialog);
            }
        }
    }


    private static class WeakCancelListener implements DialogInterface.OnCancelListener {
        private final WeakReference<DialogInterface.OnCancelListener> listenerRef;

        public WeakCancelListener(@Nullable DialogInterface.OnCancelListener listener) {
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            DialogInterface.OnCancelListener listener = listenerRef.get();
            if (listener != null) {
                listener.onCancel(dialog);
            }
        }
    }

}
