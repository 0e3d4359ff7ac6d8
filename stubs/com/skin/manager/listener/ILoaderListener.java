// Stand-in for the skin manager's skin-load callback.
package com.skin.manager.listener;

public interface ILoaderListener {

    void onStart();

    void onFailed(Exception e);

    void onSuccess();
}
