package com.zallemex.news.jiecaonews.util.view.popup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a PopupDialog listener method to the button with the given id in the popup layout.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PopupButtonClick {
    int value();
}
