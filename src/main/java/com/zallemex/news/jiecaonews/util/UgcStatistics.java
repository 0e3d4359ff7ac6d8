/*
 * Reports content events to the UGC server. Opening, closing and sharing each post to a path under
 * AppConfig.ugcHost that ends in the content id, queued on the shared Volley queue from
 * ImageLoader. The calls are fire-and-forget: buildRequest's listeners only log the outcome and
 * nothing reaches the caller.
 */
package com.zallemex.news.jiecaonews.util;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCStatus;
import com.zallemex.news.jiecaonews.net.request.ProtoRequest;
import fm.jiecao.share.core.ShareConstants;

public class UgcStatistics {

    private static String TAG = UgcStatistics.class.getSimpleName();

    public static void openContent(String ugcId) {
        String url = AppConfig.ugcHost + "events/art/start/" + ugcId;
        ImageLoader.getRequestManager().add(buildRequest(url));
        Logger.info(TAG,"openUgcContent:"+ugcId);
    }

    public static void closeContent(String ugcId) {
        String url = AppConfig.ugcHost + "events/art/stop/" + ugcId;
        ImageLoader.getRequestManager().add(buildRequest(url));
        Logger.info(TAG,"closeUgcContent:"+ugcId);
    }

    public static void shareContent(String ugcId, com.umeng.socialize.bean.SHARE_MEDIA media) {
        String url = AppConfig.ugcHost + "events/share/" + ugcId;
        ProtoRequest<PBAboutUGCStatus.PBUGCStatus> request = buildRequest(url);
        // The share channel is sent as the "chan" parameter, converted from the social SDK's media
        // enum to a channel name.
        request.addParams("chan", ShareConstants.ShareChannel.toChannelName(media));
        ImageLoader.getRequestManager().add(request);
        Logger.info(TAG,"shareUgcContent:"+ugcId+",shareMedia:"+ShareConstants.ShareChannel.toChannelName(media));
    }


    /**
     * Builds a POST whose reply is parsed into PBUGCStatus; the url is final so both listeners can
     * name it in their log lines. A null reply logs nothing.
     */
    private static ProtoRequest<PBAboutUGCStatus.PBUGCStatus> buildRequest(final String url) {
        return new ProtoRequest<PBAboutUGCStatus.PBUGCStatus>(Request.Method.POST, PBAboutUGCStatus.PBUGCStatus.class, url, new Response.Listener<PBAboutUGCStatus.PBUGCStatus>() {
            @Override
            public void onResponse(PBAboutUGCStatus.PBUGCStatus response) {
                if (response != null) {
                    // code 0 means the server accepted the event
                    if (response.getCode() == 0) {
                        Logger.info(TAG,url +" SUCCESS!");
                    } else {
                        Logger.error(TAG,url + " FAILED:"+response.getCode());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error != null) {
                    Logger.error(TAG,url + " ERROR:"+error);
                }

            }
        });
    }

}
