/*
 * Dialog that inflates a layout and, through reflection, wires each annotated public method of the
 * listener to the view with the annotated id. Clicking that view invokes the method with no
 * arguments and then dismisses the dialog. The two public constructors differ only in listener
 * type and both forward to the private one.
 */
package com.zallemex.news.jiecaonews.util.view.popup;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Method;

/**
 * Dialog showing a layout whose buttons call the listener methods annotated with their ids
 * (ButtonLabel or PopupButtonClick). Each button closes the dialog after its method runs.
 */
public class PopupDialog extends Dialog {

    public interface PopupListener {
        void onRetry();

        void onRemove();
    }

    public interface Callback2 {
        void onClick();
    }

    public PopupDialog(Context context, int layoutRes, PopupListener listener) {
        // The cast to Object selects the private constructor instead of calling this constructor
        // again.
        this(context, layoutRes, (Object) listener);
    }

    public PopupDialog(Context context, int layoutRes, Callback2 listener) {
        this(context, layoutRes, (Object) listener);
    }

    private PopupDialog(Context context, int layoutRes, final Object listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutRes);
        // getMethods returns public methods, including inherited ones. Methods without either
        // annotation get id 0 and are skipped.
        for (final Method method : listener.getClass().getMethods()) {
            int id = 0;
            ButtonLabel label = method.getAnnotation(ButtonLabel.class);
            PopupButtonClick click = method.getAnnotation(PopupButtonClick.class);
            // When a method has both annotations, ButtonLabel's id wins.
            if (label != null) {
                id = label.resId();
            } else if (click != null) {
                id = click.value();
            }
            View button = id == 0 ? null : findViewById(id);
            if (button == null) {
                continue;
            }
            // Lets invoke reach public methods declared in non-public classes, such as anonymous
            // listener classes.
            method.setAccessible(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Called with no arguments. A failure is rethrown as RuntimeException
                        // before dismiss, so the dialog stays open in that case.
                        method.invoke(listener);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    dismiss();
                }
            });
        }
    }
}
