/*
 * Fetches an ad list from a server on a background thread and caches it with Hawk under one key;
 * two getters then read that cache and keep only certain ad types. The getters see data only after
 * a fetch has finished and stored a list. Until then, or after a failed fetch, or when no cached
 * ad matches, they return null rather than an empty list.
 */
package fm.jiecao.adlibrary;

import com.orhanobut.hawk.Hawk;

import fm.jiecao.adlibrary.pb.AppAd;
import fm.jiecao.adlibrary.pb.PBAboutAppAd;

import java.util.ArrayList;
import java.util.List;

public class AdLoader {
    /**
     * Values for the appType field sent in the request body by fetchAdList.
     */
    public static final int APP_TYPE_ZERO = 0;
    public static final int APP_TYPE_ONE = 1;
    public static final int APP_TYPE_TWO = 2;

    /**
     * Appended to baseUrl with no separator, so baseUrl must end with "/".
     */
    public static final String AD_LIST_PATH = "client/ad/v2/list.pb";

    private static final String CONTENT_TYPE_PROTOBUF = "application/x-protobuf";
    private static final String CACHE_KEY = "KEY_AD_0x31";


    /**
     * The work runs on a new thread and this method returns at once. A failed request or any
     * exception passes null to Hawk.put under CACHE_KEY instead of a list.
     */
    public static void fetchAdList(final String baseUrl, final int appType) {
        new
                Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final com.github.kevinsawicki.http.HttpRequest httpRequest = com.github.kevinsawicki.http.HttpRequest.post(baseUrl + AD_LIST_PATH)
                                    .contentType(CONTENT_TYPE_PROTOBUF);
                            // The body is the plain text appType=N, for example "appType=1"; the
                            // response bytes are parsed as a protobuf ad list.
                            httpRequest.send("appType=" + appType);

                            if (httpRequest.ok()) {
                                // fromProtoList returns null for a list with no ads, so an empty
                                // server reply also caches null.
                                final List<AppAd> adList =
                                        AppAd.fromProtoList(PBAboutAppAd.PBAppAdList.parseFrom(httpRequest.bytes()));
                                Hawk.put(CACHE_KEY, adList);
                            } else {
                                Hawk.put(CACHE_KEY, null);
                            }
                        } catch (Exception e) {
                           e.printStackTrace();
                            Hawk.put(CACHE_KEY, null);
                        }
                    }
                }).start();
    }


    /**
     * @return maybe null
     */
    public static List<AppAd> getAppAds() {
        // Keeps only type 61 ads; a cache holding only types 62 and 63 yields an empty result,
        // which becomes null below.
        List<AppAd> rv = Hawk.get(CACHE_KEY, new ArrayList<AppAd>());
        if (rv != null) {
            List<AppAd>  appAds = rv;
            rv = new ArrayList<>();
            for (AppAd ad : appAds) {
                if (ad.type == AppAd.TYPE_61) {
                    rv.add(ad);
                }
            }
            if (rv.size() == 0) {
                rv = null;
            }
        }

        return rv;
    }

    public static List<AppAd> getPopupAds() {
        List<AppAd> rv = Hawk.get(CACHE_KEY, new ArrayList<AppAd>());
        if (rv != null) {
            List<AppAd>  appAds = rv;
            rv = new ArrayList<>();
            for (AppAd ad : appAds) {
                // Types 62, 63 and 64 count as popup ads; as with getAppAds, no match gives null.
                if (ad.type == AppAd.TYPE_62 || ad.type == AppAd.TYPE_63 || ad.type == AppAd.TYPE_64) {
                    rv.add(ad);
                }
            }
            if (rv.size() == 0) {
                rv = null;
            }
        }

        return rv;
    }
}
