/*
 * Carries the server host names, feature switch, template location, invite status and ad rates
 * that the client reads from a JSON config. Gson fills the private fields through their
 * @SerializedName keys, and the getters and setters expose them. releaseConfig and testConfig
 * build fixed presets in which only host fields are filled.
 */
package com.zallemex.news.jiecaonews.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServerConfig {

    @Expose
    @SerializedName("pgc_host_name")
    private String pgcHostName;
    @Expose
    @SerializedName("ugc_host_name")
    private String ugcHostName;
    @Expose
    @SerializedName("image_upload_host_name")
    private String imageUploadHostName;

    @Expose
    @SerializedName("search_host_name")
    private String searchHostName;

    @Expose
    @SerializedName("a")
    private String searchHost;

    @Expose
    @SerializedName("pay_host_name")
    private String payHostName;

    @Expose
    @SerializedName("user_host_name")
    private String userHostName;

    @Expose
    @SerializedName("feature_switch")
    private String featureSwitch;

    @Expose
    @SerializedName("pgc_template_url")
    private String pgcTemplateUrl;
    @Expose
    @SerializedName("pgc_template_version")
    private String pgcTemplateVersion;

    /**
     * Stays 0 when the JSON lacks invite_status, since Gson leaves missing primitive fields at
     * their Java defaults.
     */
    @Expose
    @SerializedName("invite_status")
    private int inviteStatus;


    /**
     * Both ad rates are kept as raw strings; nothing here parses them into numbers.
     */
    @Expose
    @SerializedName("loading_ad_rate")
    private String loadingAdRate;

    @Expose
    @SerializedName("feed_ad_rate")
    private String feedAdRate;




    /**
     * These two accessors read and write searchHostName, the search_host_name key, not the field
     * keyed "a".
     */
    public String getSearchHost() {
        return searchHostName;
    }

    public void setSearchHost(String searchHost) {
        this.searchHostName = searchHost;
    }

    public String getPayHostName() {
        return payHostName;
    }

    public void setPayHostName(String payHostName) {
        this.payHostName = payHostName;
    }

    public String getUserHostName() {
        return userHostName;
    }

    public void setUserHostName(String userHostName) {
        this.userHostName = userHostName;
    }

    /**
     * getImageUploadHost and getImageUploadHostName read the same field, as do their two setters,
     * so a write through either name is seen by both.
     */
    public String getImageUploadHost() {
        return imageUploadHostName;
    }

    public void setImageUploadHost(String imageUploadHost) {
        this.imageUploadHostName = imageUploadHost;
    }

    public String getPgcTemplateVersion() {
        return pgcTemplateVersion;
    }

    public void setPgcTemplateVersion(String pgcTemplateVersion) {
        this.pgcTemplateVersion = pgcTemplateVersion;
    }

    public String getPgcTemplateUrl() {
        return pgcTemplateUrl;
    }

    public void setPgcTemplateUrl(String pgcTemplateUrl) {
        this.pgcTemplateUrl = pgcTemplateUrl;
    }

    public String getPgcHostName() {
        return pgcHostName;
    }

    public void setPgcHostName(String pgcHostName) {
        this.pgcHostName = pgcHostName;
    }

    public String getUgcHostName() {
        return ugcHostName;
    }

    public void setUgcHostName(String ugcHostName) {
        this.ugcHostName = ugcHostName;
    }

    public String getImageUploadHostName() {
        return imageUploadHostName;
    }

    public void setImageUploadHostName(String imageUploadHostName) {
        this.imageUploadHostName = imageUploadHostName;
    }

    public String getFeatureSwitch() {
        return featureSwitch;
    }

    public void setFeatureSwitch(String featureSwitch) {
        this.featureSwitch = featureSwitch;
    }

    @Override
    public String toString(){
        return searchHost + "\n" + pgcHostName + "\n" + ugcHostName + "\n" + imageUploadHostName;
    }

    public int getInviteStatus() {
        return inviteStatus;
    }

    public void setInviteStatus(int inviteStatus) {
        this.inviteStatus = inviteStatus;
    }

    /**
     * Release preset: sets the content, UGC and image-upload hosts, and gives the user and pay
     * hosts the same name. Search host, feature switch, template, invite status and ad rates are
     * left unset, so their getters return null or 0.
     */
    public static ServerConfig releaseConfig(){
        ServerConfig config = new ServerConfig();
        config.setPgcHostName("npb.news.service.example");
        config.setUgcHostName("npb.ugcs03.service.example");
        config.setImageUploadHostName("npb.streamapi.service.example");
        config.setUserHostName("pay.service.example");
        config.setPayHostName("pay.service.example");
        return config;
    }

    /**
     * Test preset: fills the same host fields as releaseConfig plus a search host, which
     * setSearchHost stores in searchHostName.
     */
    public static ServerConfig testConfig(){
        ServerConfig config = new ServerConfig();
        config.setPgcHostName("test.service.example");
        config.setUgcHostName("ugctest.service.example");
        config.setImageUploadHostName("streamtest.service.example");
        config.setUserHostName("test.user.service.example");
        config.setPayHostName("test.secure.service.example");
        config.setSearchHost("search.service.example");
        return config;
    }

    public String getLoadingAdRate() {
        return loadingAdRate;
    }

    public void setLoadingAdRate(String loadingAdRate) {
        this.loadingAdRate = loadingAdRate;
    }

    public String getFeedAdRate() {
        return feedAdRate;
    }

    public void setFeedAdRate(String feedAdRate) {
        this.feedAdRate = feedAdRate;
    }
}
