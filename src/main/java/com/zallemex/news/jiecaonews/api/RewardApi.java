/*
 * Client calls for the reward and payout service under AppConfig.payHost. Every method follows the
 * same path: build an okhttp Request with HttpExecutor.RequestBuilder, execute it, subscribe on
 * the io scheduler, switch to the main thread, then map the raw bytes into a protobuf message or a
 * value pulled from one. Any exception inside the mapping is rethrown as an OnErrorThrowable with
 * a descriptive last cause, so callers see it in onError. No method here checks a response status
 * code; callers inspect the returned message for that.
 */
package com.zallemex.news.jiecaonews.api;

import com.zallemex.news.jiecaonews.AppConfig;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutReward.PBReward;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutReward.PBRewardAmountResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutReward.PBRewardPhoneResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutReward.PBRewardPrice;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutReward.PBRewardPriceResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutReward.PBRewardResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutReward.PBRewardTicketResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCStatus.PBUGCStatus;
import com.zallemex.news.jiecaonews.pojo.RewardItem;
import com.zallemex.news.jiecaonews.util.HttpExecutor;
import com.zallemex.news.jiecaonews.view.activity.RewardPayActivity;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.OnErrorThrowable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class RewardApi {

    // 获取当前用户的余额信息
    public static Observable<PBRewardAmountResponse> getRewardAmount(String userId) {

        // The user id becomes the last path segment: for example, userId "42" gives payHost +
        // "reward/wallet/42".
        String uri = AppConfig.payHost + "reward/wallet" + "/" + userId;
        Request request = new HttpExecutor.RequestBuilder()
                .url(uri)
                .buildGet();
        // Because map sits after observeOn, the parse of the wallet response runs on the main
        // thread, not on the io thread that subscribed.
        return HttpExecutor.getInstance().execute(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<byte[], PBRewardAmountResponse>() {
                    @Override
                    public PBRewardAmountResponse call(byte[] bytes) {
                        try {
                            return PBRewardAmountResponse.parseFrom(bytes);
                        } catch (Exception ex) {
                            throw OnErrorThrowable.from(OnErrorThrowable.addValueAsLastCause(ex, "PBRewardAmountResponse parse failed!"));
                        }
                    }
                });
    }

    // 请求短信验证码
    public static Observable<PBUGCStatus> requestVerificationCode(String phone) {
        // The phone number is posted as a single form field. The PBUGCStatus is emitted as is, so
        // whether the code was sent is read from it by the caller.
        String url = AppConfig.payHost + "reward/scode";
        Request request = new HttpExecutor.RequestBuilder()
                .url(url)
                .addParam("phone", phone)
                .buildPost();
        return HttpExecutor.getInstance().execute(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<byte[], PBUGCStatus>() {
                    @Override
                    public PBUGCStatus call(byte[] bytes) {
                        try {
                            return PBUGCStatus.parseFrom(bytes);
                        } catch (Exception ex) {
                            throw OnErrorThrowable.from(OnErrorThrowable.addValueAsLastCause(ex, "PBUGCStat parse failed!"));
                        }
                    }
                });
    }

    /**
     * Posts a withdrawal request. The amount is sent as its decimal string (for example, 500
     * becomes "500"). The scode and phone travel with it; phone is the same field name that
     * requestVerificationCode posts.
     */
    public static Observable<PBUGCStatus> cashOut(String name, String account, int amount, String channel,
                                         String scode, String phone) {
        String url = AppConfig.payHost + "reward/cash";
        Request request = new HttpExecutor.RequestBuilder()
                .url(url)
                .addParam("name", name)
                .addParam("amount", String.valueOf(amount))
                .addParam("scode", scode)
                .addParam("account", account)
                .addParam("channel", channel)
                .addParam("phone", phone)
                .buildPost();
        return HttpExecutor.getInstance().execute(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<byte[], PBUGCStatus>() {
                    @Override
                    public PBUGCStatus call(byte[] bytes) {
                        try {
                            return PBUGCStatus.parseFrom(bytes);
                        } catch (Exception ex) {
                            throw OnErrorThrowable.from(OnErrorThrowable.addValueAsLastCause(ex, "PBUGCStat parse failed!"));
                        }
                    }
                });
    }

    /**
     * Sends no user argument; the request carries only the URL, and the answer is reduced to one
     * string.
     */
    public static Observable<String> getBindedPhone() {
        String url = AppConfig.payHost + "reward/phone";
        Request request = new HttpExecutor.RequestBuilder()
                .url(url)
                .buildGet();
        return HttpExecutor.getInstance().execute(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<byte[], String>() {
                    @Override
                    public String call(byte[] bytes) {
                        try {
                            PBRewardPhoneResponse phoneResponse = PBRewardPhoneResponse
                                    .parseFrom(bytes);
                            // Only the first phone in the repeated field is emitted. If the list
                            // is empty, getPhone(0) throws IndexOutOfBoundsException, which the
                            // catch turns into an onError.
                            return phoneResponse.getPhone(0);
                        } catch (Exception ex) {
                            throw OnErrorThrowable.from(OnErrorThrowable.addValueAsLastCause(ex, "Get binded phone parse failed!"));
                        }
                    }
                });
    }

    /**
     * The target type and size are converted to decimal strings and sent with targetId and lastId
     * as request parameters. Each returned reward becomes a RewardItem, in the order the server
     * lists them.
     */
    public static Observable<List<RewardItem>> getRewardHistory(int targetType, String targetId, int size,
                                                  String lastId) {
        String url = AppConfig.payHost + "reward/ls";
        Request request = new HttpExecutor.RequestBuilder()
                .url(url)
                .addParam("targetType", String.valueOf(targetType))
                .addParam("targetId", targetId)
                .addParam("lastId", lastId)
                .addParam("size", String.valueOf(size))
                .buildGet();
        return HttpExecutor.getInstance().execute(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<byte[], List<RewardItem>>() {
                    @Override
                    public List<RewardItem> call(byte[] bytes) {
                        try {
                            PBRewardResponse response = PBRewardResponse.parseFrom(bytes);
                            // An empty result emits null rather than an empty list, so subscribers
                            // must test for null before iterating.
                            if (response.getJcdataList() == null || response.getJcdataCount() <= 0) {
                                return null;
                            }
                            // The single reward count from the response's stat block is copied
                            // into every item's status. For example, three rewards with a stat
                            // count of 5 give three items, each with status 5.
                            int revealState = response.getStat().getRewardCount();
                            List<RewardItem> items = new ArrayList<>();
                            for (PBReward pbReward : response.getJcdataList()) {
                                RewardItem item = RewardItem.fromProto(pbReward);
                                item.status = revealState;
                                items.add(item);
                            }

                            return items;

                        } catch (Exception ex) {
                            throw OnErrorThrowable.from(OnErrorThrowable.addValueAsLastCause(ex, "fetchArticleRewardHistory parse failed!"));
                        }
                    }
                });
    }

    /**
     * Posts the order fields from PayParams. The amount and targetType are turned into strings by
     * concatenation with "". A null msg is replaced by an empty string, because concatenation
     * would otherwise send the text "null".
     */
    public static Observable<String> createRewardOrder(RewardPayActivity.PayParams params) {
        String url = AppConfig.payHost + "reward/order";
        Request request = new HttpExecutor.RequestBuilder()
                .url(url)
                .addParam("amount", params.amount + "")
                .addParam("channel", params.channel)
                .addParam("targetId", params.targetId)
                .addParam("targetType", params.targetType + "")
                .addParam("msg", params.msg == null ? "" : params.msg)
                .buildPost();
        return HttpExecutor.getInstance().execute(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<byte[], String>() {
                    @Override
                    public String call(byte[] bytes) {
                        try {
                            PBRewardTicketResponse response
                                    = PBRewardTicketResponse.parseFrom(bytes);
                            // Only the charge string of the first ticket is emitted. An empty
                            // ticket list makes getJcdata(0) throw, and this surfaces as onError.
                            String pingppData = response.getJcdata(0).getCharge();
                            return pingppData;
                        } catch (Exception ex) {
                            throw OnErrorThrowable.from(OnErrorThrowable.addValueAsLastCause(ex, "Pay money and get order parse failed!"));
                        }
                    }
                });
    }

    /**
     * Prices are copied into a new list in server order. Unlike getRewardHistory, an empty
     * response yields an empty list rather than null.
     */
    public static Observable<List<Integer>> getRewardPrices() {
        String url = AppConfig.payHost + "reward/prices";
        Request request = new HttpExecutor.RequestBuilder()
                .url(url)
                .buildGet();
        return HttpExecutor.getInstance().execute(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<byte[], List<Integer>>() {
                    @Override
                    public List<Integer> call(byte[] bytes) {
                        try {
                            PBRewardPriceResponse response
                                    = PBRewardPriceResponse.parseFrom(bytes);
                            List<Integer> prices = new ArrayList<>();
                            for (PBRewardPrice pbRewardPrice : response.getJcdataList()) {
                                prices.add(pbRewardPrice.getPrice());
                            }

                            return prices;

                        } catch (Exception ex) {
                            throw OnErrorThrowable.from(OnErrorThrowable.addValueAsLastCause(ex, "Pay money and get order parse failed!"));
                        }
                    }
                });
    }
}
