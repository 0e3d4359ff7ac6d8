// Stand-in for the Easemob IM SDK contact manager: the blacklist kept in memory.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.HashSet;
import java.util.Set;

public class EMContactManager {

    private static final EMContactManager instance = new EMContactManager();

    private final Set<String> blackList = new HashSet<String>();

    public static EMContactManager getInstance() {
        return instance;
    }

    /**
     * Here both is ignored and no exception is thrown, whereas the SDK sends the change to its
     * server.
     */
    public synchronized void addUserToBlackList(String userName, boolean both) throws EaseMobException {
        blackList.add(userName);
    }

    public synchronized void deleteUserFromBlackList(String userName) throws EaseMobException {
        blackList.remove(userName);
    }
}
