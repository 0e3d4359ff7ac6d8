/*
 * Wraps a login token together with the protocol-buffer login reply, and judges success from both.
 */
package com.zallemex.news.jiecaonews.pojo;

import android.text.TextUtils;

import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser;

public class LoginResult {
    private String token;
    private PBAboutUser.PBLoginResult pbResult;

    public LoginResult(String token, PBAboutUser.PBLoginResult pbLoginResult){
        this.token = token;
        this.pbResult = pbLoginResult;
    }

    public PBAboutUser.PBLoginResult getPbResult() {
        return pbResult;
    }

    public String getToken() {
        return token;
    }

    /**
     * Success needs a non-empty token, a reply, and reply status 0.
     */
    public boolean isSuccess(){
        return !TextUtils.isEmpty(token) && pbResult != null && pbResult.getStatus() == 0;
    }

    /**
     * Returns the literal text "null" when no reply was given.
     */
    public String getMessage(){
        return pbResult != null ? pbResult.getMsg() : "null";
    }
}
