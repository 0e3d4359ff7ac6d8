// Stand-in for the Easemob IM SDK operation callback.
package com.easemob;

public interface EMCallBack {

    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
