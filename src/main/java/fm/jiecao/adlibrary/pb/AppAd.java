/*
 * Plain data holder for one ad, filled from protobuf messages: fromProto copies one message and
 * fromProtoList converts a whole list message. Callers compare the type field with the TYPE_
 * constants.
 */
package fm.jiecao.adlibrary.pb;

import java.util.ArrayList;
import java.util.List;

public class AppAd {

    public static final int TYPE_61 = 61;
    public static final int TYPE_62 = 62;
    public static final int TYPE_63 = 63;
    public static final int TYPE_64 = 64;

    public long		adId;
    public String	beginTime;
    public String	endTime;
    @Deprecated
    public String	deprecatedText;
    public String	icon;
    public String	name;
    public String	appPackage;
    public int		type;
    public int      timeInterval;
    public int      continuedTime;
    public String description;
    public String adUrl;


    @Deprecated
    public static final int LEGACY_ZERO = 0;
    @Deprecated
    public static final int LEGACY_ONE = 1;

    /**
     * Copies each mapped field, taking description from desc; deprecatedText is never set here and
     * stays null.
     */
    public static AppAd fromProto(PBAboutAppAd.PBAppAd pbAppAd) {
        AppAd ad = new AppAd();
        ad.adId = pbAppAd.getId();
        ad.name = pbAppAd.getName();
        ad.icon = pbAppAd.getIcon();
        ad.type = pbAppAd.getType();

        ad.timeInterval = pbAppAd.getTimeInterval();
        ad.continuedTime = pbAppAd.getContinuedTime();

        ad.beginTime = pbAppAd.getBeginTime();
        ad.endTime = pbAppAd.getEndTime();



        ad.adUrl = pbAppAd.getAdUrl();
        ad.appPackage = pbAppAd.getAppPackage();
        ad.description = pbAppAd.getDesc();

        return ad;
    }

    public static List<AppAd> fromProtoList(PBAboutAppAd.PBAppAdList pbAppAdList) {
        List<AppAd> ads = new ArrayList<>();
        for (int i = 0; i < pbAppAdList.getAppAdListCount(); i++) {
            ads.add(AppAd.fromProto(pbAppAdList.getAppAdList(i)));
        }

        // Returns null instead of an empty list when the message holds no ads, so callers must
        // check for null.
        return ads.size() == 0 ? null : ads;
    }
}
