/*
 * Adds users to, or removes them from, the EaseMob chat blacklist off the calling thread. The
 * single shared instance posts each request to a thread pool. Failures are only printed, so
 * callers never learn whether a change took effect.
 */
package com.zallemex.news.jiecaonews.util;

import com.easemob.chat.EMContactManager;
import com.easemob.exceptions.EaseMobException;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BlacklistManager {
    private static final BlacklistManager INSTANCE = new BlacklistManager();
    /**
     * A cached pool can run queued tasks on different threads at the same time. An add followed
     * quickly by a remove for the same user can therefore complete in either order.
     */
    private Executor executor = Executors.newCachedThreadPool();

    private BlacklistManager() {
    }

    public final static BlacklistManager getInstance() {
        return INSTANCE;
    }

    public void addToBlacklist(final String userId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    EMContactManager.getInstance().addUserToBlackList(userId, true);
                } catch (EaseMobException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void removeFromBlacklist(final String userId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    EMContactManager.getInstance().deleteUserFromBlackList(userId);
                } catch (EaseMobException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
