/*
 * Connects MyFragment's view fields and click handlers to the views of an inflated layout. inject
 * looks up each view by id through the ButterKnife Finder, casts it to the field's type where
 * needed and stores it on the target. It then attaches anonymous click listeners that only forward
 * to the fragment's handler methods. reset nulls the ten stored view fields again, and listeners
 * already attached stay on their views. The fragment's fields and handlers must stay non-private
 * and keep these names, because this class assigns and calls them directly.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.util.view.UserProfileCardContainer;

public class MyFragment$$ViewInjector
{
  /**
   * source is the root passed to ButterKnife.inject. Each lookup's description string names the
   * field or method it serves, for the error raised when a required view is absent from the
   * layout. Adding or removing a bound id in the layout must be matched here.
   */
  public static void inject(ButterKnife.Finder finder, final MyFragment target, Object source)
  {
    target.mSignOut = finder.findRequiredView(source, R.id.signout, "field 'mSignOut' and method 'clickLogout'");
    target.mSignOut.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.clickLogout();
      }
    });
    target.tvName = ((TextView)finder.findRequiredView(source, R.id.name, "field 'tvName'"));
    target.tvIntroduce = ((TextView)finder.findRequiredView(source, R.id.introduce, "field 'tvIntroduce'"));
    target.mAvatar = ((ImageView)finder.findRequiredView(source, R.id.icon, "field 'mAvatar'"));
    target.mSigninContainer = finder.findRequiredView(source, R.id.signin_container, "field 'mSigninContainer' and method 'clickHead'");
    target.mSigninContainer.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.clickHead();
      }
    });
    // The view is kept in a local so one lookup both fills mUserProfileCard after the cast and
    // receives the clickHead listener. The sign-in container above also routes to clickHead, so
    // the signed-out and signed-in headers open the same handler.
    View profileCardView = finder.findRequiredView(source, R.id.user_profile_card, "field 'mUserProfileCard' and method 'clickHead'");
    target.mUserProfileCard = ((UserProfileCardContainer)profileCardView);
    profileCardView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.clickHead();
      }
    });
    target.mChangeSkinCheckBox = ((CheckBox)finder.findRequiredView(source, R.id.cb_change_skin, "field 'mChangeSkinCheckBox'"));
    target.mInviteFriendContainer = finder.findRequiredView(source, R.id.invite_container, "field 'mInviteFriendContainer'");
    // The whole danmu row gets the click listener. The checkbox inside it is stored separately as
    // mDanmuSwitchCb, and clickDanmu toggles it.
    target.mDanmuSwitch = finder.findRequiredView(source, R.id.danmu_switch, "field 'mDanmuSwitch' and method 'clickDanmu'");
    target.mDanmuSwitch.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.clickDanmu();
      }
    });
    target.mDanmuSwitchCb = ((CheckBox)finder.findRequiredView(source, R.id.cb_danmu_switch, "field 'mDanmuSwitchCb'"));
    // From here on, views are bound only for clicks. No field keeps them, so reset has nothing to
    // clear for them.
    finder.findRequiredView(source, R.id.app_share, "method 'shareJiecao'").setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.shareJiecao();
      }
    });
    finder.findRequiredView(source, R.id.app_profile, "method 'clickMyProfile'").setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.clickMyProfile();
      }
    });
    finder.findRequiredView(source, R.id.my_wallet_container, "method 'enterMyWallet'").setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.enterMyWallet();
      }
    });
    finder.findRequiredView(source, R.id.my_sended_rewards, "method 'enterMySendedReward'").setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.enterMySendedReward();
      }
    });
    finder.findRequiredView(source, R.id.my_received_rewards, "method 'enterMyReceivedReward'").setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.enterMyReceivedReward();
      }
    });
    finder.findRequiredView(source, R.id.app_collect, "method 'clickMyColect'").setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.clickMyColect();
      }
    });
    finder.findRequiredView(source, R.id.change_skin, "method 'changeSkin'").setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.changeSkin();
      }
    });
    finder.findRequiredView(source, R.id.feedback, "method 'clickFeedback'").setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.clickFeedback();
      }
    });
    finder.findRequiredView(source, R.id.app_comment_score, "method 'clickSayGoold'").setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.clickSayGoold();
      }
    });
    finder.findRequiredView(source, R.id.about_us, "method 'aboutUs'").setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.aboutUs();
      }
    });
    finder.findRequiredView(source, R.id.invite_friends, "method 'invideFriend'").setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.invideFriend();
      }
    });
  }
  
  /**
   * Clears exactly the ten fields that inject sets, leaving the fragment without view references;
   * a later inject call sets them again.
   */
  public static void reset(MyFragment target)
  {
    target.mSignOut = null;
    target.tvName = null;
    target.tvIntroduce = null;
    target.mAvatar = null;
    target.mSigninContainer = null;
    target.mUserProfileCard = null;
    target.mChangeSkinCheckBox = null;
    target.mInviteFriendContainer = null;
    target.mDanmuSwitch = null;
    target.mDanmuSwitchCb = null;
  }
}
