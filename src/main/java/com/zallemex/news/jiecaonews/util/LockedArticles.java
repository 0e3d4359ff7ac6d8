/*
 * Remembers which article ids are unlocked: Hawk stores the list under one key, and a static list
 * caches it. unlockArticle appends an id once, toasts only when it is new, then saves and
 * refreshes the cache. isArticleUnlocked loads the cache on first use and checks membership.
 */
package com.zallemex.news.jiecaonews.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LockedArticles {

    private static List<String> unlockedItems;

    public static void unlockArticle(Context context,String id){

        List<String> items = (List<String>) com.orhanobut.hawk.Hawk.get("KEY_LOCKITEM_SAVED");
        if(items==null){
            items = new ArrayList<String>();
            items.add(id);
            ToastUtils.showTipLong(context, "文章已解锁，可以阅读啦");
        }else{
            if(!items.contains(id)){
                items.add(id);
                ToastUtils.showTipLong(context,"文章已解锁，可以阅读啦");
            }
        }

        com.orhanobut.hawk.Hawk.put("KEY_LOCKITEM_SAVED",items);

        if(unlockedItems == null){
            unlockedItems = new ArrayList<String>();
        }
        unlockedItems.clear();
        unlockedItems.addAll(items);

    }

    public static boolean isArticleUnlocked(String id){

        if(unlockedItems == null){
            // The empty-list default means nothing saved yet answers false.
            unlockedItems = com.orhanobut.hawk.Hawk.get("KEY_LOCKITEM_SAVED",new ArrayList<String>());
        }

        return unlockedItems !=null && unlockedItems.contains(id);

    }

}
