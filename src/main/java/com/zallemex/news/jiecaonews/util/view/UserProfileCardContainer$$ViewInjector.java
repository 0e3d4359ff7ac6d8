/*
 * Binds UserProfileCardContainer's annotated view fields. inject looks up each view by id in
 * source, casts it and stores it on the target; reset clears the same fields.
 */
package com.zallemex.news.jiecaonews.util.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zallemex.news.jiecaonews.R;

public class UserProfileCardContainer$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final UserProfileCardContainer target, Object source) {
        View view;
        // findRequiredView throws when the id is absent from the layout, and the description
        // string names the field and method in that error.
        view = finder.findRequiredView(source, R.id.avatar, "field 'mUserAvatar' and method 'onAvatarClicked'");
        target.mUserAvatar = (ImageView) view;
        // The avatar click is forwarded to onAvatarClicked, so that method must stay visible to
        // this class.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p0) {
                target.onAvatarClicked();
            }
        });
        target.mNicknameTextView = (TextView) finder.findRequiredView(source, R.id.nickname, "field 'mNicknameTextView'");
        target.mGenderAgeContainer = finder.findRequiredView(source, R.id.gender_age_container, "field 'mGenderAgeContainer'");
        target.mGenderImageView = (ImageView) finder.findRequiredView(source, R.id.gender, "field 'mGenderImageView'");
        target.mAgeTextView = (TextView) finder.findRequiredView(source, R.id.age, "field 'mAgeTextView'");
        target.mConstellationTextView = (TextView) finder.findRequiredView(source, R.id.constellation, "field 'mConstellationTextView'");
        target.mDescriptionTextView = (TextView) finder.findRequiredView(source, R.id.description, "field 'mDescriptionTextView'");
    }
    /**
     * Drops only the field references; the click listener stays set on the avatar view itself.
     */
    public static void reset(UserProfileCardContainer target) {
        target.mUserAvatar = null;
        target.mNicknameTextView = null;
        target.mGenderAgeContainer = null;
        target.mGenderImageView = null;
        target.mAgeTextView = null;
        target.mConstellationTextView = null;
        target.mDescriptionTextView = null;
    }
}
