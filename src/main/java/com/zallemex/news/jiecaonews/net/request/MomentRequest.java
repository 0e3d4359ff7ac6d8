/*
 * Fetches a single moment by id as a PBUGCMomentResponse and reports it through a MomentListener
 * instead of a Volley listener. deliverResponse casts the parsed object and passes it to
 * deliverMoment, which picks the outcome from the status code.
 */
package com.zallemex.news.jiecaonews.net.request;

import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment;
import com.zallemex.news.jiecaonews.pojo.UgcContentItem;

import java.util.List;

public class MomentRequest extends ProtoRequest {

    private static String MOMENTS_URL = AppConfig.ugcHost+"moments/";

    private MomentListener listener3;

    @Override
    protected void deliverResponse(Object response) {
        deliverMoment((PBAboutUGCMoment.PBUGCMomentResponse) response);
    }
    public MomentRequest(String momentId, com.android.volley.Response.ErrorListener errorListener) {
        super(0, PBAboutUGCMoment.PBUGCMomentResponse.class, AppConfig.ugcHost + "moments/"+momentId, null, errorListener);
    }

    public void setListener(MomentListener listener) {
        this.listener3 = listener;
    }


    /**
     * Status 0 with data delivers only the first parsed item, and status 8 delivers null. Any
     * other code, a null response, or status 0 with no parsed items calls no listener at all.
     */
    protected void deliverMoment(PBAboutUGCMoment.PBUGCMomentResponse response) {
        if(response!=null){
            switch(response.getStatus().getCode()){
                case 0:{
                    if (response.getJcdataCount() > 0) {
                        List<UgcContentItem> items = UgcContentItem.parseMoments(response);
                        if (items != null && items.size() > 0) {
                            UgcContentItem item = items.get(0);
                            if (listener3 != null) {
                                listener3.onMoment(item);
                            }

                        }
                    }
                    break;
                }
                case 8:{
                    if(listener3!=null){
                        listener3.onMoment(null);
                    }
                    break;
                }
            }
        }

    }

    /**
     * Receives the first moment item, or null when the status code is 8.
     */
    public interface MomentListener {
        void onMoment(UgcContentItem ugcContentItem);
    }
}
