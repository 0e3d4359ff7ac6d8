/*
 * Builds a modal loading dialog whose view is made in code: a rounded, padded vertical box holding
 * a spinner and an optional message. Builder collects the size, colours and text, and build turns
 * them into pixel values with the screen density. The window background is made transparent, so
 * only the rounded box shows.
 */
package com.zallemex.news.jiecaonews.util.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Small modal box with a spinner and an optional message, built with Builder.
 */
public class LoadingDialog extends Dialog {

    private LoadingDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        /**
         * Left at 0 when setSize is not called, which sets no minimum width or height.
         */
        private int size;
        private int backgroundColor = Color.WHITE;
        private String message;
        private int textColor = Color.DKGRAY;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Minimum width and height of the box, in dp.
         */
        public Builder setSize(int size) {
            this.size = size;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTextColor(int color) {
            this.textColor = color;
            return this;
        }

        public LoadingDialog build() {
            LoadingDialog dialog = new LoadingDialog(context);
            // Must come before setContentView, since Android rejects window feature requests once
            // content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            float density = context.getResources().getDisplayMetrics().density;
            int padding = (int) (12 * density);

            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            box.setPadding(padding, padding, padding, padding);
            // The size is converted from dp to pixels; size 100 at density 3 gives a 300px minimum
            // on each side.
            box.setMinimumWidth((int) (size * density));
            box.setMinimumHeight((int) (size * density));
            GradientDrawable background = new GradientDrawable();
            background.setColor(backgroundColor);
            background.setCornerRadius(8 * density);
            box.setBackgroundDrawable(background);

            box.addView(new ProgressBar(context));
            // Without a message only the spinner is added, so the box shrinks to the spinner plus
            // padding.
            if (message != null) {
                TextView text = new TextView(context);
                text.setText(message);
                text.setTextColor(textColor);
                text.setGravity(Gravity.CENTER);
                box.addView(text);
            }

            dialog.setContentView(box);
            // Clears the window's default frame so the rounded corners of the box show against the
            // dimmed screen.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            return dialog;
        }
    }
}
