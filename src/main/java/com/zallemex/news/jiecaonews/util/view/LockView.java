/*
 * Shows a lock or unlock icon for a feed item, with the item's playCount choosing which rule
 * decides the state.
 */
package com.zallemex.news.jiecaonews.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.pojo.FeedNewsItem;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.LockedArticles;

public class LockView extends ImageView {
    public LockView(Context context) {
        super(context);
    }

    public LockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * playCount chooses the rule. With 1, the share unlock icon shows once LockedArticles reports
     * this id unlocked. With 2, the login unlock icon shows while the AccountManager2 account is
     * valid. Otherwise the matching lock icon shows. Any other playCount matches no case and
     * leaves the previous image unchanged.
     */
    public void setLockValue(FeedNewsItem item){
        switch (item.playCount){
            case 1:
                if (LockedArticles.isArticleUnlocked(item.id)) {
                    setImageResource(R.drawable.ic_item_share_unlock);
                }else {
                    setImageResource(R.drawable.ic_item_share_lock);
                }
                break;
            case 2:
                if(AccountManager2.getUserAccount(getContext()).isValid()){
                    setImageResource(R.drawable.ic_item_login_unlock);
                }else{
                    setImageResource(R.drawable.ic_item_login_lock);
                }
                break;
        }
    }
}
