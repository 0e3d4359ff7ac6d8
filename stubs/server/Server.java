// Stand-in for the app's back-end server: every AppConfig host (api, ugc, stream, user, pay,
// search and the full URLs) answered by one loopback HTTP server on in-memory state, seeded from
// seed.json. Its pay host is a billing stand-in: wallets start empty and orders stay unpaid; only a
// test's own call (payOrder, credit) changes that. The latest app version and its force flag come
// from seed.json (a test's own call, release, may change them); its APK is the placeholder file
// named there (jiecaonews.apk beside seed.json: a manifest-only package built with aapt). The app's
// own ads come from seed.json too, their pictures (pics/ beside it) served under pics/; a test's own
// calls (config, withdrawAds) may change the served config and take the ads down.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutArticle.PBArticle;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutComment.PBComment;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutComment.PBComments;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutFeedArticle.PBCollectFeedArticle;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutFeedArticle.PBCollectFeedArticles;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutFeedArticle.PBFeedArticle;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutFeedArticle.PBFeedArticles;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutHeadline.PBHeadline;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutHeadline.PBHeadlines;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutInvitation.PBInvitation;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutInvitation.PBInvitationResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutMsg.PBCmtMsg;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutMsg.PBMsg;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutMsg.PBMsgs;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutMsg.PBUGCArticlePraiseMsg;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutMsg.PBUGCArticleReplyMsg;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutMsg.PBUGCArticleRewardMsg;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutMsg.PBUGCCmtMsg;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutMsg.PBUGCCmtPraiseMsg;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutMsg.PBUGCRelationFollowMsg;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutPicUpload.PBPicInfo;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutPicUpload.PBPicUploadResult;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutReward.PBReward;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutReward.PBRewardAmount;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutReward.PBRewardAmountResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutReward.PBRewardPhoneResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutReward.PBRewardPrice;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutReward.PBRewardPriceResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutReward.PBRewardResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutReward.PBRewardStat;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutReward.PBRewardTicket;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutReward.PBRewardTicketResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutSearch.PBHotWordResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutSearch.PBSearchResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutSeries.PBSeries;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutSeries.PBSeriesList;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutStatus.PBCommonStatus;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCComment.PBUGCComment;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCComment.PBUGCCommentResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment.PBUGCMoment;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment.PBUGCMomentResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment.PBUGCMomentStat;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment.PBUGCPic;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCStatus.PBUGCStatus;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCTopic.PBUGCTopicResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCTopic.PBUgcTopic;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser.PBUser;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser.PBUserDetailInfo;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser.PBUserLoginResult;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser.PBUserResponse;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUser.PBUsers;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUserProfile.PBUserProfile;

import fm.jiecao.adlibrary.pb.PBAboutAppAd.PBAppAd;
import fm.jiecao.adlibrary.pb.PBAboutAppAd.PBAppAdList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Server {

    private static final Pattern TOKEN = Pattern.compile("jiecao_token=\"?([^\";]*)\"?");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final String PB = "application/x-protobuf";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpServer http;
    private static ExecutorService pool;
    private static String base;

    private static Seed seed;
    private static Map<String, Article> articles;
    private static Map<Long, Series> series;
    private static Map<Long, Topic> topics;
    private static Map<String, User> users;
    private static Map<String, User> accounts;
    private static Map<String, String> tokens;
    private static Map<String, String> devices;
    private static List<Cmt> cmts;
    private static Map<String, Moment> moments;
    private static List<Ucmt> ucmts;
    private static List<Msg> msgs;
    private static Map<String, Pic> pics;
    private static Map<String, Order> orders;
    private static Map<String, Integer> searches;
    private static Map<String, String> codes;
    private static List<String> reports;
    private static long seq;
    private static long lastMillis;

    /** Starts on 127.0.0.1 with fresh state (port 0 = any free port) and returns the port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        reset(loadSeed());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "server-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", Server::exchange);
        http.start();
        int p = http.getAddress().getPort();
        base = "http://127.0.0.1:" + p + "/";
        return p;
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("http://127.0.0.1:" + port);
    }

    // Test hooks: the only way an order gets paid or a wallet gets money.

    public static synchronized List<String> pendingOrders() {
        List<String> out = new ArrayList<>();
        for (Order o : orders.values()) {
            if (!o.paid) out.add(o.id);
        }
        return out;
    }

    public static synchronized boolean payOrder(String orderId) {
        Order o = orders.get(orderId);
        if (o == null || o.paid) return false;
        o.paid = true;
        o.time = now();
        User payer = users.get(o.uid), payee = users.get(o.payee);
        if (payee != null) {
            send(payee, payer, PBMsg.newBuilder().setType(9).setContent(o.msg)
                    .setUgcArtRewardMsg(PBUGCArticleRewardMsg.newBuilder().setUserId(payer.id)
                            .setNickName(payer.nickname).setUserGender(payer.gender).setUserAge(age(payer))
                            .setAmount(o.amount).setEncodedArtId(o.target).setType(o.targetType)
                            .setRelatedUser(profile(payee))));
        }
        return true;
    }

    public static synchronized void credit(String userId, int cents) {
        users.get(userId).credit += cents;
    }

    /** Makes this the latest app version that the update check answers with. */
    public static synchronized void release(String version, int force) {
        seed.update.version = version;
        seed.update.force = force;
    }

    /** Sets a value of the config that /jump/v2 serves (the ad rates, say), as the editors would. */
    public static synchronized void config(String name, String value) {
        seed.config.addProperty(name, value);
    }

    /** Takes the app's own ads down, as the editors would. */
    public static synchronized void withdrawAds() {
        seed.ads.clear();
    }

    /** Publishes a text article now, as the editors would. */
    public static synchronized void publish(String id, String title) {
        Article a = new Article();
        a.id = id;
        a.type = 11;
        a.title = title;
        a.publish = now();
        articles.put(id, a);
    }

    /** Sets an article's lock as the editors would: 0 free, 1 shared to unlock, 2 signed in to play. */
    public static synchronized void lock(String articleId, int lock) {
        articles.get(articleId).lock = lock;
    }

    /** The code reward/scode issued for this phone (the stand-in sends no SMS). */
    public static synchronized String verificationCode(String phone) {
        return codes.get(phone);
    }

    private static void exchange(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = new Req(ex);
            Object out;
            synchronized (Server.class) {
                out = route(r);
            }
            res = out instanceof Message ? new Res(200, PB, ((Message) out).toByteArray())
                    : out == null ? text(404, "text/plain", "not found") : (Res) out;
        } catch (Fail f) {
            res = text(f.code, "text/plain", f.getMessage());
        } catch (RuntimeException e) {
            res = text(500, "text/plain", String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(res.body);
        }
    }

    private static Object route(Req r) {
        String[] a;
        // api host: PGC feeds, articles, comments, series, messages, profile
        if (at(r, "POST", "client/article/video.pb") != null) return feed(r, true);
        if (at(r, "POST", "client/article/fls.pb") != null) return feed(r, false);
        if (at(r, "POST", "client/hot.pb") != null) return rank(r);
        if (at(r, "GET", "client/headline/list.pb") != null) return headlines(r);
        if (at(r, "POST", "client/article/thru.pb") != null) return randomArticle(r);
        if ((a = at(r, "POST", "client/article/handup/*/*.pb")) != null) return praise(r, a[0], a[1]);
        if (at(r, "GET", "client/article/detail.htm") != null) return detailPage(r);
        if (at(r, "GET", "client/share/stat.do") != null) return shareStat(r);
        if (at(r, "POST", "client/cmt/ls.pb") != null) return cmtList(r);
        if (at(r, "POST", "client/cmt/add.pb") != null) return cmtAdd(r, false);
        if (at(r, "POST", "client/cmt/reward/add.pb") != null) return cmtAdd(r, true);
        if (at(r, "POST", "client/cmt/del.pb") != null) return cmtDel(r);
        if (at(r, "GET", "client/series/list.pb") != null) return seriesList(r);
        if (at(r, "POST", "client/series/sub.pb") != null) return subscribe(r, true);
        if (at(r, "POST", "client/series/unsub.pb") != null) return subscribe(r, false);
        if (at(r, "GET", "client/col/sync.pb") != null) return collectSync(r);
        if (at(r, "POST", "client/col/del.pb") != null) return collectDel(r);
        if (at(r, "POST", "client/msg/listForVideoApp.pb") != null) return messages(r);
        if (at(r, "POST", "client/device/up_android_token.do") != null) return deviceToken(r);
        if (at(r, "POST", "client/user/info.pb") != null) return userInfo(r, "uids");
        if (at(r, "POST", "client/user/info_chat.pb") != null) return userInfo(r, "chat_ids");
        if ((a = at(r, "POST", "user/v1/profile/*.pb")) != null) return profileEdit(r, a[0]);
        if ((a = at(r, "GET", "user/v1/profileinfo/*.pb")) != null) return profileInfo(r, a[0]);
        if (at(r, "GET", "client/cache/flush.txt") != null) return text(200, "text/plain", seed.flush);
        if (at(r, "GET", "client/version/check.json") != null) return version(r);
        if ((a = at(r, "GET", "apk/*")) != null) return apk(a[0]);
        if (at(r, "GET", "jump/v2") != null) return text(200, "application/json; charset=utf-8", new Gson().toJson(seed.config));
        if (at(r, "POST", "client/ad/v2/list.pb") != null) return adList();
        if ((a = at(r, "GET", "pics/*")) != null) return picture(a[0]);
        // stream host: uploads
        if (at(r, "POST", "pic/v1/upload/avatar.pb") != null) return upload(r, "avatar", null);
        if (at(r, "POST", "pic/v1/upload/ugc.pb") != null) return upload(r, "ugc_pic", r.p.get("ugc_id"));
        // user host: sign-in, relations, invitation
        if ((a = at(r, "POST", "user/auth/*")) != null) return login(r, a[0]);
        if ((a = at(r, "GET", "users/follow/*")) != null) return follow(r, a[0], true);
        if ((a = at(r, "GET", "users/follow/cancel/*")) != null) return follow(r, a[0], false);
        if ((a = at(r, "GET", "users/follow/list/*")) != null) return relationList(r, a[0], false);
        if ((a = at(r, "GET", "users/fans/*")) != null) return relationList(r, a[0], true);
        if (at(r, "GET", "users/recommend") != null) return recommend(r);
        if ((a = at(r, "GET", "users/addToBlacklist/*")) != null) return block(r, a[0], true);
        if ((a = at(r, "GET", "users/removeFromBlacklist/*")) != null) return block(r, a[0], false);
        if (at(r, "GET", "users/blackList") != null) return blackList(r);
        if ((a = at(r, "POST", "users/inform/*")) != null) return report(r, "user", a[0]);
        if (at(r, "GET", "tasks/invite") != null) return invite(r);
        // search host
        if (at(r, "GET", "search/articles") != null) return search(r);
        if (at(r, "GET", "search/hotword") != null) return hotWords();
        // ugc host: moments, topics, comments, events
        if (at(r, "GET", "topic/ls") != null) return topicList();
        if (at(r, "POST", "moments/create") != null) return momentCreate(r);
        if ((a = at(r, "POST", "moments/put/*")) != null) return momentPut(r, a[0]);
        if (at(r, "GET", "moments/tl") != null) return timeline(r);
        if (at(r, "POST", "moments/hottest") != null) return momentList(r, "hot", 0);
        if (at(r, "POST", "moments/followLatest") != null) return momentList(r, "follow", 0);
        if (at(r, "POST", "moments/latest") != null) return momentList(r, "latest", 0);
        if ((a = at(r, "POST", "moments/topic/*")) != null) return momentList(r, "topic", num(a[0]));
        if ((a = at(r, "GET", "moments/*")) != null) return momentGet(r, a[0]);
        if ((a = at(r, "POST", "moments/handup/*/*")) != null) return momentLike(r, a[0], a[1]);
        if ((a = at(r, "POST", "moments/delete/*")) != null) return momentDelete(r, a[0]);
        if ((a = at(r, "POST", "moments/inform/*")) != null) return momentReport(r, a[0]);
        if ((a = at(r, "GET", "comments/moment/*")) != null) return ucmtList(r, a[0]);
        if (at(r, "POST", "comments/add") != null) return ucmtAdd(r, false);
        if (at(r, "POST", "comments/reward/add") != null) return ucmtAdd(r, true);
        if ((a = at(r, "POST", "comments/like/*")) != null) return ucmtLike(r, a[0]);
        if ((a = at(r, "POST", "comments/del/*")) != null) return ucmtDel(r, a[0]);
        if ((a = at(r, "POST", "comments/inform/*")) != null) return report(r, "comment", a[0]);
        if ((a = at(r, "POST", "events/art/start/*")) != null) return view(a[0]);
        if ((a = at(r, "POST", "events/art/stop/*")) != null) return view(a[0]);
        // pay host: billing stand-in
        if ((a = at(r, "GET", "reward/wallet/*")) != null) return wallet(a[0]);
        if (at(r, "GET", "reward/prices") != null) return prices();
        if (at(r, "POST", "reward/order") != null) return order(r);
        if (at(r, "GET", "reward/ls") != null) return rewardList(r);
        if (at(r, "POST", "reward/scode") != null) return smsCode(r);
        if (at(r, "GET", "reward/phone") != null) return phone(r);
        if (at(r, "POST", "reward/cash") != null) return cash(r);
        return null;
    }

    // ---- PGC feeds and articles

    private static PBFeedArticles feed(Req r, boolean videos) {
        User me = me(r);
        String sid = r.p.get("sid");
        List<Article> list = new ArrayList<>();
        for (Article a : newestArticles()) {
            if ((!videos || a.type == 31) && (blank(sid) || sid.equals(String.valueOf(a.series)))) list.add(a);
        }
        PBFeedArticles.Builder b = PBFeedArticles.newBuilder();
        for (Article a : page(list, x -> x.publish, r.p.get("time"), "true".equals(r.p.get("is_after")), size(r))) {
            b.addArticles(feedArticle(a, me));
        }
        return b.build();
    }

    private static PBFeedArticles rank(Req r) {
        User me = me(r);
        List<Article> list = newestArticles();
        list.sort(Comparator.comparingInt(Server::hot).reversed());
        long begin = num(r.p.get("beginId"));
        int from = "true".equals(r.p.get("is_after")) ? 0 : (int) Math.min(Math.max(begin, 0), list.size());
        PBFeedArticles.Builder b = PBFeedArticles.newBuilder();
        // a row's index is its place in the ranking: the app sends the last one back as beginId
        for (int i = from; i < Math.min(list.size(), from + size(r)); i++) {
            b.addArticles(feedArticle(list.get(i), me).toBuilder().setIndex(i + 1));
        }
        return b.build();
    }

    private static PBAppAdList adList() {
        PBAppAdList.Builder b = PBAppAdList.newBuilder();
        for (Ad a : seed.ads) {
            b.addAppAdList(PBAppAd.newBuilder().setId(a.id).setName(a.name).setIcon(base + "pics/" + a.pic).setType(a.type)
                    .setAdUrl(url(a.url)).setDesc(a.desc).setBeginTime(a.begin).setEndTime(a.end));
        }
        return b.build();
    }

    private static PBHeadlines headlines(Req r) {
        User me = me(r);
        PBHeadlines.Builder b = PBHeadlines.newBuilder();
        for (Headline h : seed.headlines) {
            PBHeadline.Builder hb = PBHeadline.newBuilder().setId(h.id).setTargetType(h.type).setTitle(h.title)
                    .setPic(url(h.pic)).setTarget(h.type == 5 ? url(h.target) : h.target);
            Article a = articles.get(h.target);
            Topic t = h.type == 4 ? topics.get(num(h.target)) : null;
            if ((h.type == 1 || h.type == 2) && a != null) {
                hb.setIcon(url(a.icon));
                Series s = series.get(a.series);
                if (s != null) hb.setSeriesId(s.id).setSeriesName(s.name).setIsSubscribed(me != null && s.subs.contains(me.id) ? 1 : 0);
            } else if (t != null) {
                hb.setIcon(url(t.icon));
            }
            b.addHeadlines(hb);
        }
        return b.build();
    }

    private static PBArticle randomArticle(Req r) {
        List<Article> list = new ArrayList<>(articles.values());
        return list.isEmpty() ? PBArticle.getDefaultInstance() : article(list.get(RANDOM.nextInt(list.size())), me(r));
    }

    private static PBCommonStatus praise(Req r, String id, String undo) {
        User me = need(r);
        Article a = articles.get(id);
        if (a == null) return common(1, "文章不存在");
        if ("0".equals(undo)) a.praised.add(me.id);
        else a.praised.remove(me.id);
        return common(0, "");
    }

    private static Res detailPage(Req r) {
        Article a = articles.get(r.p.get("id"));
        for (Article x : seed.pages) {
            if (a == null && x.id.equals(r.p.get("id"))) a = x;
        }
        if (a == null) return text(404, "text/html; charset=utf-8", "<html><body>not found</body></html>");
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(esc(a.title)).append("</title></head><body><h1>").append(esc(a.title)).append("</h1>");
        Series s = series.get(a.series);
        if (s != null) h.append("<p class=\"series\">").append(esc(s.name)).append("</p>");
        h.append("<p class=\"time\">").append(esc(a.publish)).append("</p>");
        if (a.type == 31) h.append("<video controls src=\"").append(esc(url(a.media))).append("\" poster=\"").append(esc(url(a.poster))).append("\"></video>");
        else if (!blank(a.media)) h.append("<audio controls src=\"").append(esc(url(a.media))).append("\"></audio>");
        else if (!blank(a.icon)) h.append("<img src=\"").append(esc(url(a.icon))).append("\">");
        h.append("<p class=\"intro\">").append(esc(a.intro)).append("</p><div class=\"content\">")
                .append(esc(a.content)).append("</div></body></html>");
        return text(200, "text/html; charset=utf-8", h.toString());
    }

    private static Res shareStat(Req r) {
        Article a = articles.get(r.p.get("art_id"));
        if (a == null) return text(404, "text/plain", "no such article");
        a.shares++;
        return text(200, "text/plain", "ok");
    }

    // ---- PGC comments

    private static PBComments cmtList(Req r) {
        Article a = articles.get(r.p.get("art_id"));
        List<Cmt> list = new ArrayList<>();
        for (Cmt c : cmts) {
            if (!c.gone && c.art.equals(r.p.get("art_id"))) list.add(0, c);
        }
        PBComments.Builder b = PBComments.newBuilder();
        for (Cmt c : page(list, x -> x.time, r.p.get("time"), "true".equals(r.p.get("is_after")), size(r))) {
            User u = users.get(c.uid), t = users.get(c.toUid);
            PBComment.Builder cb = PBComment.newBuilder().setId(c.id).setContent(c.content).setCreateTime(c.time)
                    .setIsAnonymity(c.anon).setTargetArticleId(c.art).setUserId(u.id).setUserNickname(u.nickname)
                    .setUserIcon(u.icon);
            if (t != null) cb.setTargetUserId(t.id).setTargetUserNickname(t.nickname);
            b.addComment(cb);
        }
        if (a != null) b.setArticle(article(a, me(r)));
        return b.build();
    }

    private static PBCommonStatus cmtAdd(Req r, boolean reward) {
        User me = need(r);
        String art = r.p.get(reward ? "artid" : "art_id"), content = str(r.p.get("content")).trim();
        if (!articles.containsKey(art)) return common(1, "文章不存在");
        if (content.isEmpty()) return common(1, "评论内容不能为空");
        Cmt c = new Cmt();
        Cmt parent = null;
        if (reward) {
            Order o = orders.get(r.p.get("rewardid"));
            if (o == null || !o.paid || !art.equals(o.target)) return common(1, "打赏不存在");
            c.toUid = o.uid;
        } else {
            for (Cmt x : cmts) {
                if (String.valueOf(x.id).equals(r.p.get("cmt_id"))) parent = x;
            }
            c.toUid = users.containsKey(r.p.get("uid")) ? r.p.get("uid") : parent == null ? null : parent.uid;
        }
        c.id = ++seq;
        c.art = art;
        c.uid = me.id;
        c.content = content;
        c.anon = (int) num(r.p.get("anon"));
        c.time = now();
        cmts.add(c);
        send(users.get(c.toUid), me, PBMsg.newBuilder().setType(1).setIsAnonymous(c.anon).setContent(content)
                .setCmtMsg(PBCmtMsg.newBuilder().setCmtId(c.id).setCmtTime(c.time).setEncodedArtId(art)
                        .setUserId(me.id).setUserNickname(me.nickname).setUserAge(age(me)).setUserGender(me.gender)
                        .setTargetCmtContent(parent == null ? "" : parent.content)));
        return common(0, "");
    }

    private static PBCommonStatus cmtDel(Req r) {
        User me = need(r);
        for (Cmt c : cmts) {
            if (!c.gone && String.valueOf(c.id).equals(r.p.get("cmt_id"))) {
                if (!c.uid.equals(me.id)) return common(1, "只能删除自己的评论");
                c.gone = true;
                return common(0, "");
            }
        }
        return common(1, "评论不存在");
    }

    // ---- series, collection, messages, device

    private static PBSeriesList seriesList(Req r) {
        User me = me(r);
        PBSeriesList.Builder b = PBSeriesList.newBuilder();
        for (Series s : series.values()) {
            String last = "";
            for (Article a : articles.values()) {
                if (a.series == s.id && a.publish.compareTo(last) > 0) last = a.publish;
            }
            b.addSeriesList(PBSeries.newBuilder().setId(s.id).setName(s.name).setIcon(url(s.icon))
                    .setLastUpdateTime(last).setScore(s.subs.size())
                    .setIsSubscribed(me != null && s.subs.contains(me.id) ? 1 : 0));
        }
        return b.build();
    }

    private static PBCommonStatus subscribe(Req r, boolean on) {
        User me = need(r);
        Series s = series.get(num(r.p.get("sid")));
        if (s == null) return common(1, "系列不存在");
        if (on) s.subs.add(me.id);
        else s.subs.remove(me.id);
        return common(0, "");
    }

    private static PBCollectFeedArticles collectSync(Req r) {
        User me = need(r);
        for (String id : str(r.p.get("add_ids")).split(",")) {
            if (articles.containsKey(id) && !me.collected.containsKey(id)) me.collected.put(id, tick());
        }
        for (String id : str(r.p.get("del_ids")).split(",")) me.collected.remove(id);
        List<String> ids = new ArrayList<>(me.collected.keySet());
        Collections.reverse(ids);
        PBCollectFeedArticles.Builder b = PBCollectFeedArticles.newBuilder();
        for (String id : ids) b.addArticles(PBCollectFeedArticle.newBuilder().setArticle(feedArticle(articles.get(id), me)));
        return b.build();
    }

    private static PBCommonStatus collectDel(Req r) {
        User me = need(r);
        return me.collected.remove(r.p.get("id")) == null ? common(1, "未收藏") : common(0, "");
    }

    private static PBMsgs messages(Req r) {
        User me = need(r);
        List<PBMsg> list = new ArrayList<>();
        for (Msg m : msgs) {
            if (m.to.equals(me.id)) list.add(0, m.pb);
        }
        PBMsgs.Builder b = PBMsgs.newBuilder();
        b.addAllMsg(page(list, PBMsg::getMsgTime, r.p.get("time"), "true".equals(r.p.get("is_after")), size(r)));
        return b.build();
    }

    private static PBCommonStatus deviceToken(Req r) {
        String token = r.p.get("device_token");
        if (blank(token)) return common(1, "device_token 为空");
        User me = me(r);
        if ("1".equals(r.p.get("unreg"))) devices.remove(token);
        else devices.put(token, me == null ? "" : me.id);
        return common(0, "");
    }

    // ---- users

    private static PBUserLoginResult login(Req r, String platform) {
        String token = str(r.p.get("access_token")).trim(), openid = str(r.p.get("openid"));
        String label = "qql".equals(platform) ? "QQ用户" : "sinal".equals(platform) ? "微博用户" : "wechat".equals(platform) ? "微信用户" : null;
        if (label == null) return null;
        if (token.isEmpty()) throw new Fail(401, "access_token required");
        String key = platform + ":" + ("wechat".equals(platform) && !openid.isEmpty() ? openid : token);
        User u = accounts.get(key);
        if (u == null) {
            u = new User();
            long n = ++seq;
            u.id = "u" + n;
            u.nickname = label + n;
            u.chatId = "chat" + n;
            u.chatPwd = random();
            u.invite = "INV" + n;
            users.put(u.id, u);
            accounts.put(key, u);
        }
        String jcToken = random();
        tokens.put(jcToken, u.id);
        if (!blank(r.p.get("device_token"))) devices.put(r.p.get("device_token"), u.id);
        PBUserDetailInfo d = detail(u, u).toBuilder().setJcToken(jcToken).setJcHttpsToken(random())
                .setChatPassword(u.chatPwd).setIsNewUser(u.fresh ? 1 : 0).build();
        u.fresh = false;
        return PBUserLoginResult.newBuilder().setJcdata(d).build();
    }

    private static PBCommonStatus profileEdit(Req r, String uid) {
        User me = need(r);
        if (!me.id.equals(uid)) return common(1, "无权修改");
        String invite = r.p.get("invite");
        User inviter = null;
        if (!blank(invite)) {
            for (User u : users.values()) {
                if (invite.equals(u.invite) && u != me) inviter = u;
            }
            if (inviter == null || me.invitedBy != null) return common(1, "邀请码无效");
        }
        if (!blank(r.p.get("nickname"))) me.nickname = r.p.get("nickname");
        if (!blank(r.p.get("avatar"))) me.icon = r.p.get("avatar");
        if (!blank(r.p.get("gender"))) me.gender = (int) num(r.p.get("gender"));
        if (!blank(r.p.get("birthday"))) me.birthday = r.p.get("birthday");
        if (!blank(r.p.get("constellation"))) me.constellation = r.p.get("constellation");
        if (!blank(r.p.get("sign"))) me.sign = r.p.get("sign");
        if (inviter != null) me.invitedBy = inviter.id;
        return common(0, "");
    }

    private static PBUserResponse profileInfo(Req r, String uid) {
        User u = users.get(uid);
        if (u == null) return PBUserResponse.newBuilder().setStatus(ugc(1, "用户不存在")).build();
        return PBUserResponse.newBuilder().setStatus(ugc(0, "")).addJcdata(detail(u, me(r))).build();
    }

    private static PBUsers userInfo(Req r, String key) {
        User me = me(r);
        PBUsers.Builder b = PBUsers.newBuilder();
        for (String id : str(r.p.get(key)).split(",")) {
            for (User u : users.values()) {
                if (id.equals("uids".equals(key) ? u.id : u.chatId)) {
                    PBUser.Builder ub = PBUser.newBuilder().setEncodedUserId(u.id).setChatUserId(u.chatId)
                            .setNickname(u.nickname).setIcon(u.icon).setStatus(relation(me, u));
                    if (u == me) ub.setChatPassword(u.chatPwd);
                    b.addUser(ub);
                }
            }
        }
        return b.build();
    }

    private static PBUGCStatus follow(Req r, String uid, boolean on) {
        User me = need(r), u = users.get(uid);
        if (u == null || u == me) return ugc(1, u == null ? "用户不存在" : "不能关注自己");
        if (!on) {
            me.following.remove(u.id);
        } else if (me.blocked.containsKey(u.id) || u.blocked.containsKey(me.id)) {
            return ugc(1, "已拉黑，无法关注");
        } else if (!me.following.containsKey(u.id)) {
            me.following.put(u.id, tick());
            send(u, me, PBMsg.newBuilder().setType(10).setContent("关注了你")
                    .setUgcRelationFollowMsg(PBUGCRelationFollowMsg.newBuilder().setUserId(me.id)
                            .setNickName(me.nickname).setUserGender(me.gender).setUserAge(age(me))));
        }
        return ugc(0, "");
    }

    private static PBUserResponse relationList(Req r, String uid, boolean fans) {
        User u = users.get(uid);
        if (u == null) return PBUserResponse.newBuilder().setStatus(ugc(1, "用户不存在")).build();
        Map<String, Long> m = u.following;
        if (fans) {
            m = new HashMap<>();
            for (User x : users.values()) {
                if (x.following.containsKey(u.id)) m.put(x.id, x.following.get(u.id));
            }
        }
        return users(m, r, me(r));
    }

    private static PBUserResponse recommend(Req r) {
        User me = me(r);
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            int rel = relation(me, u);
            if (u != me && (rel == 0 || rel == 2)) list.add(u);
        }
        list.sort(Comparator.comparingInt(Server::fans).reversed());
        PBUserResponse.Builder b = PBUserResponse.newBuilder().setStatus(ugc(0, ""));
        for (User u : list.subList(0, Math.min(10, list.size()))) b.addJcdata(detail(u, me));
        return b.build();
    }

    private static PBCommonStatus block(Req r, String uid, boolean on) {
        User me = need(r), u = users.get(uid);
        if (u == null || u == me) return common(1, "用户不存在");
        if (on) {
            me.blocked.put(u.id, tick());
            me.following.remove(u.id);
            u.following.remove(me.id);
        } else {
            me.blocked.remove(u.id);
        }
        return common(0, "");
    }

    private static PBUserResponse blackList(Req r) {
        User me = need(r);
        return users(me.blocked, r, me);
    }

    /** Users of m (id -> time), newest first, older than the "time" cursor (0 = from the newest). */
    private static PBUserResponse users(Map<String, Long> m, Req r, User me) {
        List<Map.Entry<String, Long>> list = new ArrayList<>(m.entrySet());
        list.sort(Map.Entry.<String, Long>comparingByValue().reversed());
        long cursor = num(r.p.get("time"));
        PBUserResponse.Builder b = PBUserResponse.newBuilder().setStatus(ugc(0, ""));
        for (Map.Entry<String, Long> e : list) {
            if (b.getJcdataCount() == size(r)) break;
            if (cursor <= 0 || e.getValue() < cursor) b.addJcdata(detail(users.get(e.getKey()), me).toBuilder().setFollowTime(e.getValue()));
        }
        return b.build();
    }

    private static Message report(Req r, String kind, String id) {
        User me = need(r);
        reports.add(kind + ":" + id + ":" + me.id);
        return ugc(0, "");
    }

    private static PBInvitationResponse invite(Req r) {
        User me = need(r);
        return PBInvitationResponse.newBuilder().setStatus(ugc(0, "")).addJcdata(PBInvitation.newBuilder()
                .setInviteCode(me.invite).setDesc("好友在资料页填写邀请码 " + me.invite + " 即成为你邀请的好友")
                .setShareUrl(base + "invite/" + me.invite + "?channel={channel}")).build();
    }

    // ---- search

    private static PBSearchResponse search(Req r) {
        String word = str(r.p.get("word")).trim();
        if (word.isEmpty()) return PBSearchResponse.newBuilder().setStatus(ugc(1, "请输入关键词")).build();
        searches.merge(word, 1, Integer::sum);
        String w = word.toLowerCase();
        List<Article> hits = new ArrayList<>();
        for (Article a : newestArticles()) {
            Series s = series.get(a.series);
            String all = (a.title + " " + str(a.intro) + " " + str(a.content) + " " + (s == null ? "" : s.name)).toLowerCase();
            if (all.contains(w)) hits.add(a);
        }
        int from = (int) Math.min(Math.max(num(r.p.get("start")), 0), hits.size());
        PBSearchResponse.Builder b = PBSearchResponse.newBuilder().setStatus(ugc(0, ""));
        for (Article a : hits.subList(from, Math.min(hits.size(), from + size(r)))) b.addJcdata(feedArticle(a, me(r)));
        return b.build();
    }

    private static PBHotWordResponse hotWords() {
        List<String> words = new ArrayList<>(searches.keySet());
        words.sort(Comparator.comparing((String w) -> searches.get(w)).reversed());
        for (Series s : series.values()) {
            if (!words.contains(s.name)) words.add(s.name);
        }
        for (Topic t : topics.values()) {
            if (!words.contains(t.name)) words.add(t.name);
        }
        return PBHotWordResponse.newBuilder().setStatus(ugc(0, "")).addAllJcdata(words.subList(0, Math.min(10, words.size()))).build();
    }

    // ---- UGC moments and topics

    private static PBUGCTopicResponse topicList() {
        PBUGCTopicResponse.Builder b = PBUGCTopicResponse.newBuilder().setStatus(ugc(0, ""));
        for (Topic t : topics.values()) b.addTopics(topic(t));
        return b.build();
    }

    private static PBUGCMomentResponse momentCreate(Req r) {
        User me = need(r);
        String content = str(r.p.get("bb")).trim(), tid = r.p.get("tid");
        int type = (int) num(r.p.get("type"));
        if (type < 1 || type > 3) return momentStatus(2, "内容类型不正确");
        if (type != 2 && content.isEmpty()) return momentStatus(2, "内容不能为空");
        if (!blank(tid) && !topics.containsKey(num(tid))) return momentStatus(3, "频道不存在");
        Moment m = new Moment();
        m.id = String.valueOf(++seq);
        m.uid = me.id;
        m.content = content;
        m.topic = num(tid);
        m.time = tick();
        moments.put(m.id, m);
        return momentResponse(m, me);
    }

    private static PBUGCMomentResponse momentPut(Req r, String id) {
        User me = need(r);
        Moment m = live(id);
        if (m == null) return momentStatus(8, "内容已删除");
        if (!m.uid.equals(me.id)) return momentStatus(2, "无权修改");
        if (blank(r.p.get("uri"))) return momentStatus(2, "图片地址为空");
        m.pic = r.p.get("uri");
        m.thumb = blank(r.p.get("thum")) ? m.pic : r.p.get("thum");
        return momentResponse(m, me);
    }

    private static PBUGCMomentResponse momentGet(Req r, String id) {
        Moment m = live(id);
        return m == null ? momentStatus(8, "内容已删除") : momentResponse(m, me(r));
    }

    private static PBUGCMomentResponse timeline(Req r) {
        User me = me(r);
        List<Moment> list = new ArrayList<>();
        for (Moment m : newestMoments(me)) {
            if (m.uid.equals(r.p.get("uid"))) list.add(m);
        }
        return moments(page(list, x -> String.valueOf(x.time), r.p.get("time"), false, size(r)), me).build();
    }

    /** kind: hot, follow, latest or topic; status 2 = first page, 1 = older than the time cursor. */
    private static PBUGCMomentResponse momentList(Req r, String kind, long topicId) {
        User me = "follow".equals(kind) ? need(r) : me(r);
        Topic t = topics.get(topicId);
        if ("topic".equals(kind) && t == null) return momentStatus(1, "频道不存在");
        boolean first = !"1".equals(r.p.get("status"));
        long bucket = first ? lastMillis : num(r.p.get("bucket"));
        List<Moment> list = new ArrayList<>();
        for (Moment m : newestMoments(me)) {
            if ("follow".equals(kind) && !m.uid.equals(me.id) && !me.following.containsKey(m.uid)) continue;
            if ("topic".equals(kind) && m.topic != topicId) continue;
            if ("hot".equals(kind) && bucket > 0 && m.time > bucket) continue;
            list.add(m);
        }
        Function<Moment, String> key = x -> String.valueOf(x.time);
        if ("hot".equals(kind)) {
            list.sort(Comparator.comparing(Server::hotKey).reversed());
            key = Server::hotKey;
        }
        PBUGCMomentResponse.Builder b = moments(page(list, key, first ? null : r.p.get("time"), false, size(r)), me);
        if ("hot".equals(kind)) {
            b.setBucket(String.valueOf(bucket));
            for (Topic x : topics.values()) b.addTopics(topic(x));
        } else if (t != null) {
            b.addTopics(topic(t));
        }
        return b.build();
    }

    private static PBUGCMomentResponse momentLike(Req r, String id, String like) {
        User me = need(r);
        Moment m = live(id);
        if (m == null) return momentStatus(8, "内容已删除");
        if (!"true".equals(like)) {
            m.likes.remove(me.id);
        } else if (m.likes.add(me.id)) {
            send(users.get(m.uid), me, PBMsg.newBuilder().setType(8).setContent("赞了你的动态")
                    .setUgcArtPraiseMsg(PBUGCArticlePraiseMsg.newBuilder().setCreateTime(now()).setEncodedArtId(m.id)
                            .setUserId(me.id).setNickName(me.nickname).setUserAge(age(me)).setUserGender(me.gender)
                            .setArticleContent(m.content).setArticleImg(m.thumb)));
        }
        return momentResponse(m, me);
    }

    private static PBUGCMomentResponse momentDelete(Req r, String id) {
        User me = need(r);
        Moment m = live(id);
        if (m == null) return momentStatus(8, "内容已删除");
        if (!m.uid.equals(me.id)) return momentStatus(2, "只能删除自己的动态");
        m.gone = true;
        return momentStatus(0, "");
    }

    private static PBUGCMomentResponse momentReport(Req r, String id) {
        if (live(id) == null) return momentStatus(8, "内容已删除");
        report(r, "moment", id);
        return momentStatus(0, "");
    }

    private static PBUGCStatus view(String id) {
        return live(id) == null ? ugc(8, "内容已删除") : ugc(0, "");
    }

    // ---- UGC comments

    private static PBUGCCommentResponse ucmtList(Req r, String momentId) {
        User me = me(r);
        Moment m = live(momentId);
        if (m == null) return PBUGCCommentResponse.newBuilder().setStatus(ugc(8, "内容已删除")).build();
        long last = num(r.p.get("last_id"));
        PBUGCCommentResponse.Builder b = PBUGCCommentResponse.newBuilder().setStatus(ugc(200, ""));
        if (last <= 0) {
            for (Ucmt c : hotComments(m, 3)) b.addHotCmts(ucmt(c, me));
        }
        for (int i = ucmts.size() - 1; i >= 0 && b.getJcdataCount() < size(r); i--) {
            Ucmt c = ucmts.get(i);
            if (!c.gone && c.moment.equals(m.id) && (last <= 0 || c.id < last)) b.addJcdata(ucmt(c, me));
        }
        return b.build();
    }

    private static PBUGCCommentResponse ucmtAdd(Req r, boolean reward) {
        User me = need(r);
        Moment m = live(r.p.get("ugcid"));
        String content = str(r.p.get("content")).trim();
        if (m == null) return PBUGCCommentResponse.newBuilder().setStatus(ugc(8, "内容已删除")).build();
        if (content.isEmpty()) return PBUGCCommentResponse.newBuilder().setStatus(ugc(1, "评论内容不能为空")).build();
        Ucmt c = new Ucmt();
        if (reward) {
            Order o = orders.get(r.p.get("rewardid"));
            if (o == null || !o.paid || !m.id.equals(o.target)) return PBUGCCommentResponse.newBuilder().setStatus(ugc(1, "打赏不存在")).build();
            c.toUid = o.uid;
        } else if (!blank(r.p.get("tocmt"))) {
            Ucmt parent = ucmtById(r.p.get("tocmt"));
            if (parent == null) return PBUGCCommentResponse.newBuilder().setStatus(ugc(1, "评论不存在")).build();
            c.toUid = parent.uid;
        }
        c.id = ++seq;
        c.moment = m.id;
        c.uid = me.id;
        c.content = content;
        c.anon = "1".equals(r.p.get("anon")) ? 1 : 0;
        c.time = now();
        ucmts.add(c);
        User author = users.get(m.uid), to = users.get(c.toUid);
        if (to != author) {
            send(author, me, PBMsg.newBuilder().setType(7).setIsAnonymous(c.anon).setContent(content)
                    .setUgcArtReplyMsg(PBUGCArticleReplyMsg.newBuilder().setCmtId(c.id).setCreateTime(c.time)
                            .setEncodedArtId(m.id).setUserId(me.id).setNickName(me.nickname).setUserAge(age(me))
                            .setUserGender(me.gender).setArticleContent(m.content).setArticleImg(m.thumb)));
        }
        send(to, me, PBMsg.newBuilder().setType(5).setIsAnonymous(c.anon).setContent(content)
                .setUgcCmtMsg(PBUGCCmtMsg.newBuilder().setCmtId(c.id).setCreateTime(c.time).setTargetArtId(m.id)
                        .setUserId(me.id).setNickName(me.nickname).setUserAge(age(me)).setUserGender(me.gender)
                        .setCmtContent(content)));
        return PBUGCCommentResponse.newBuilder().setStatus(ugc(0, "")).addJcdata(ucmt(c, me)).build();
    }

    private static PBUGCStatus ucmtLike(Req r, String id) {
        User me = need(r);
        Ucmt c = ucmtById(id);
        if (c == null) return ugc(1, "评论不存在");
        if (!"0".equals(r.p.get("status"))) {
            c.likes.remove(me.id);
        } else if (c.likes.add(me.id)) {
            send(users.get(c.uid), me, PBMsg.newBuilder().setType(6).setContent("赞了你的评论")
                    .setUgcCmtPraiseMsg(PBUGCCmtPraiseMsg.newBuilder().setCmtId(c.id).setCreateTime(now())
                            .setTargetArtId(c.moment).setUserId(me.id).setNickName(me.nickname).setUserAge(age(me))
                            .setUserGender(me.gender).setTargetContent(c.content)));
        }
        return ugc(0, "");
    }

    private static PBUGCStatus ucmtDel(Req r, String id) {
        User me = need(r);
        Ucmt c = ucmtById(id);
        if (c == null) return ugc(1, "评论不存在");
        if (!c.uid.equals(me.id) && !moments.get(c.moment).uid.equals(me.id)) return ugc(1, "无权删除");
        c.gone = true;
        return ugc(0, "");
    }

    // ---- pictures

    private static PBPicUploadResult upload(Req r, String part, String momentId) {
        User me = need(r);
        byte[] data = r.files.containsKey(part) ? r.files.get(part) : r.body;
        if (momentId != null) {
            Moment m = live(momentId);
            if (m == null || !m.uid.equals(me.id)) return PBPicUploadResult.newBuilder().setStatus(common(1, "动态不存在")).build();
        }
        if (data == null || data.length == 0) return PBPicUploadResult.newBuilder().setStatus(common(1, "没有图片")).build();
        Pic p = new Pic();
        p.data = data;
        boolean gif = new String(data, 0, Math.min(4, data.length), StandardCharsets.ISO_8859_1).equals("GIF8");
        p.type = gif ? "image/gif" : r.types.containsKey(part) ? r.types.get(part) : "image/jpeg";
        String name = (++seq) + (gif ? ".gif" : ".jpg");
        pics.put(name, p);
        return PBPicUploadResult.newBuilder().setStatus(common(0, ""))
                .addPicList(PBPicInfo.newBuilder().setUrl(base + "pics/" + name).setThumb(base + "pics/" + name)).build();
    }

    private static Pic seedPicture(String name) throws IOException {
        Pic p = new Pic();
        try (InputStream in = data("pics/" + name)) {
            p.data = in.readAllBytes();
        }
        p.type = "image/png";
        return p;
    }

    private static Res picture(String name) {
        Pic p = pics.get(name);
        return p == null ? null : new Res(200, p.type, p.data);
    }

    // ---- pay host (billing stand-in)

    private static PBRewardAmountResponse wallet(String uid) {
        User u = users.get(uid);
        if (u == null) return PBRewardAmountResponse.getDefaultInstance();
        int income = 0, payout = 0;
        for (Order o : orders.values()) {
            if (o.paid && u.id.equals(o.payee)) income += o.amount;
            if (o.paid && u.id.equals(o.uid)) payout += o.amount;
        }
        return PBRewardAmountResponse.newBuilder().addJcdata(PBRewardAmount.newBuilder().setIncome(income)
                .setPayout(payout).setBalance(income + u.credit - u.cashed)).build();
    }

    private static PBRewardPriceResponse prices() {
        PBRewardPriceResponse.Builder b = PBRewardPriceResponse.newBuilder();
        for (Integer p : seed.prices) b.addJcdata(PBRewardPrice.newBuilder().setPrice(p));
        return b.build();
    }

    private static PBRewardTicketResponse order(Req r) {
        User me = need(r);
        int amount = (int) num(r.p.get("amount"));
        int targetType = (int) num(r.p.get("targetType"));
        String target = str(r.p.get("targetId"));
        Moment m = targetType == 1 ? live(target) : null;
        if (amount <= 0) throw new Fail(400, "amount must be positive");
        if (m == null && !articles.containsKey(target)) throw new Fail(400, "no such target");
        if (m != null && m.uid.equals(me.id)) throw new Fail(400, "cannot reward yourself");
        Order o = new Order();
        o.id = String.valueOf(++seq);
        o.uid = me.id;
        o.payee = m == null ? null : m.uid;
        o.target = target;
        o.targetType = targetType;
        o.amount = amount;
        o.channel = str(r.p.get("channel"));
        o.msg = str(r.p.get("msg"));
        orders.put(o.id, o);
        Map<String, Object> charge = new LinkedHashMap<>();
        charge.put("id", "ch_" + o.id);
        charge.put("object", "charge");
        charge.put("order_no", o.id);
        charge.put("amount", o.amount);
        charge.put("channel", o.channel);
        charge.put("paid", false);
        return PBRewardTicketResponse.newBuilder().addJcdata(PBRewardTicket.newBuilder().setCharge(new Gson().toJson(charge))).build();
    }

    private static PBRewardResponse rewardList(Req r) {
        long last = num(r.p.get("lastId"));
        List<Order> paid = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.paid && o.target.equals(r.p.get("targetId")) && String.valueOf(o.targetType).equals(r.p.get("targetType"))) paid.add(0, o);
        }
        PBRewardResponse.Builder b = PBRewardResponse.newBuilder().setStat(PBRewardStat.newBuilder().setRewardCount(paid.size()));
        for (Order o : paid) {
            if (b.getJcdataCount() < size(r) && (last <= 0 || num(o.id) < last)) b.addJcdata(reward(o));
        }
        return b.build();
    }

    private static PBUGCStatus smsCode(Req r) {
        User me = need(r);
        String phone = str(r.p.get("phone"));
        if (!phone.matches("1\\d{10}")) return ugc(1, "手机号码不正确");
        codes.put(phone, String.format("%06d", RANDOM.nextInt(1000000)));
        me.phone = phone;
        return ugc(0, "");
    }

    private static PBRewardPhoneResponse phone(Req r) {
        User me = need(r);
        PBRewardPhoneResponse.Builder b = PBRewardPhoneResponse.newBuilder();
        if (me.phone != null) b.addPhone(me.phone);
        return b.build();
    }

    private static PBUGCStatus cash(Req r) {
        User me = need(r);
        String phone = str(r.p.get("phone"));
        int amount = (int) num(r.p.get("amount"));
        if (!phone.equals(me.phone) || codes.get(phone) == null || !codes.get(phone).equals(r.p.get("scode"))) return ugc(1, "验证码错误");
        if (blank(r.p.get("name")) || blank(r.p.get("account"))) return ugc(1, "请填写姓名和账号");
        if (amount <= 0 || amount > wallet(me.id).getJcdata(0).getBalance()) return ugc(1, "余额不足");
        me.cashed += amount;
        codes.remove(phone);
        return ugc(0, "");
    }

    // ---- other

    /** A client older than the latest version is told of it; any other hears its own version back. */
    private static Res version(Req r) {
        String old = r.p.get("oldVer");
        Map<String, String> v = new LinkedHashMap<>();
        v.put("stateCode", blank(old) ? "1" : "0");
        if (!blank(old)) {
            boolean older = newer(seed.update.version, old);
            v.put("version", older ? seed.update.version : old);
            v.put("isForce", older ? String.valueOf(seed.update.force) : "0");
        }
        return text(200, "application/json; charset=utf-8", new Gson().toJson(Collections.singletonList(v)));
    }

    /** Dotted versions compared part by part as numbers ("1.10" is newer than "1.9"). */
    private static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    private static Res apk(String name) {
        if (!name.equals(seed.update.apk)) return null;
        try (InputStream in = data(name)) {
            return new Res(200, "application/vnd.android.package-archive", in.readAllBytes());
        } catch (IOException e) {
            throw new Fail(500, String.valueOf(e));
        }
    }

    // ---- message builders

    private static PBFeedArticle feedArticle(Article a, User me) {
        int comments = 0, collects = 0;
        for (Cmt c : cmts) {
            if (!c.gone && c.art.equals(a.id)) comments++;
        }
        for (User u : users.values()) {
            if (u.collected.containsKey(a.id)) collects++;
        }
        PBFeedArticle.Builder b = PBFeedArticle.newBuilder().setId(a.id).setTitle(a.title).setType(a.type)
                .setCover(str(a.intro)).setIcon(url(a.icon)).setContent(str(a.content)).setCommentNum(comments)
                .setCollectNum(collects).setShareNum(a.shares).setPublishTime(a.publish).setIndex(a.duration)
                .setIsLock(a.lock).setPraiseNum(a.praised.size()).setHasPraised(me != null && a.praised.contains(me.id) ? 1 : 0)
                .setMediaShareUrl(base + "client/article/detail.htm?id=" + a.id);
        Series s = series.get(a.series);
        if (s != null) b.setSeriesId(s.id).setSeriesName(s.name);
        if (a.type == 31) b.setVideoId(a.id).setVideoUrl(url(a.media)).setVideoPoster(url(a.poster));
        else if (!blank(a.media)) b.setMediaUrl(url(a.media));
        return b.build();
    }

    private static PBArticle article(Article a, User me) {
        PBArticle.Builder b = PBArticle.newBuilder().setId(a.id).setTitle(a.title).setIntro(str(a.intro))
                .setIcon(url(a.icon)).setPublishTime(a.publish).setShareNum(a.shares).setIsRecommended(a.lock)
                .setHotGrade(hot(a));
        if (a.type != 31 && !blank(a.media)) b.setAudioUrl(url(a.media)).setAudioShareUrl(base + "client/article/detail.htm?id=" + a.id);
        Series s = series.get(a.series);
        if (s != null) b.setSeriesId(s.id).setSeriesName(s.name).setIsSubscribed(me != null && s.subs.contains(me.id) ? 1 : 0);
        return b.build();
    }

    private static PBUserDetailInfo detail(User u, User viewer) {
        int ugcNum = 0;
        for (Moment m : moments.values()) {
            if (!m.gone && m.uid.equals(u.id)) ugcNum++;
        }
        return PBUserDetailInfo.newBuilder().setEncodedUserId(u.id).setNickname(u.nickname).setIcon(u.icon)
                .setAvatar(u.icon).setBirthday(u.birthday).setGender(u.gender).setSign(u.sign)
                .setConstellation(u.constellation).setFansNum(fans(u)).setFollowingNum(u.following.size())
                .setRelation(relation(viewer, u)).setUgcNum(ugcNum).setChatUserId(u.chatId).setAge(age(u)).build();
    }

    private static PBUserProfile profile(User u) {
        return PBUserProfile.newBuilder().setEncodedUserId(u.id).setNickname(u.nickname).setIcon(u.icon)
                .setAvatar(u.icon).setBirthday(u.birthday).setGender(u.gender).setSign(u.sign)
                .setConstellation(u.constellation).build();
    }

    private static PBUgcTopic topic(Topic t) {
        return PBUgcTopic.newBuilder().setUuid(t.id).setName(t.name).setDescribe(str(t.describe)).setIcon(url(t.icon)).build();
    }

    private static PBUGCMoment moment(Moment m, User me) {
        int comments = 0;
        for (Ucmt c : ucmts) {
            if (!c.gone && c.moment.equals(m.id)) comments++;
        }
        PBUGCMoment.Builder b = PBUGCMoment.newBuilder().setId(m.id).setContent(m.content)
                .setPublishTime(String.valueOf(m.time)).setHotTime(hotKey(m))
                .setStat(PBUGCMomentStat.newBuilder().setCommentCount(comments).setLikeCount(m.likes.size()))
                .setIsLike(me != null && m.likes.contains(me.id) ? 1 : 0)
                .setUser(profile(users.get(m.uid)).toBuilder().setRelation(relation(me, users.get(m.uid))));
        if (!m.pic.isEmpty()) b.addPics(PBUGCPic.newBuilder().setUri(m.pic).setDetailUrl(m.pic).setThum(m.thumb));
        if (topics.containsKey(m.topic)) b.setTopic(topic(topics.get(m.topic)));
        for (Ucmt c : hotComments(m, 1)) b.addHotCmts(ucmt(c, me));
        for (Order o : orders.values()) {
            if (o.paid && o.target.equals(m.id) && b.getRewardsCount() == 0) b.addRewards(reward(o));
        }
        return b.build();
    }

    private static PBUGCComment ucmt(Ucmt c, User me) {
        PBUGCComment.Builder b = PBUGCComment.newBuilder().setId(String.valueOf(c.id)).setContent(c.content)
                .setCreatedTime(c.time).setPraise(c.likes.size()).setIsLike(me != null && c.likes.contains(me.id) ? 1 : 0)
                .setIsAnoni(c.anon).setSender(detail(users.get(c.uid), me));
        if (users.containsKey(c.toUid)) b.setReceiver(detail(users.get(c.toUid), me));
        return b.build();
    }

    private static PBReward reward(Order o) {
        return PBReward.newBuilder().setId(o.id).setRewarder(profile(users.get(o.uid))).setMoney(o.amount)
                .setRewardTime(o.time).setArticleId(o.target).setMessage(o.msg).build();
    }

    private static PBUGCMomentResponse momentResponse(Moment m, User me) {
        return PBUGCMomentResponse.newBuilder().setStatus(ugc(0, "")).addJcdata(moment(m, me)).build();
    }

    private static PBUGCMomentResponse.Builder moments(List<Moment> list, User me) {
        PBUGCMomentResponse.Builder b = PBUGCMomentResponse.newBuilder().setStatus(ugc(0, ""));
        for (Moment m : list) b.addJcdata(moment(m, me));
        return b;
    }

    private static PBUGCMomentResponse momentStatus(int code, String msg) {
        return PBUGCMomentResponse.newBuilder().setStatus(ugc(code, msg)).build();
    }

    private static PBCommonStatus common(int status, String msg) {
        return PBCommonStatus.newBuilder().setStatus(status).setMsg(msg).build();
    }

    private static PBUGCStatus ugc(int code, String msg) {
        return PBUGCStatus.newBuilder().setCode(code).setMsg(msg).build();
    }

    private static void send(User to, User from, PBMsg.Builder b) {
        if (to == null || to == from || to.blocked.containsKey(from.id)) return;
        Msg m = new Msg();
        m.to = to.id;
        m.pb = b.setId(++seq).setMsgTime(now()).setIcon(from.icon).build();
        msgs.add(m);
    }

    // ---- state helpers

    private static List<Article> newestArticles() {
        List<Article> list = new ArrayList<>(articles.values());
        list.sort(Comparator.comparing((Article a) -> a.publish).reversed());
        return list;
    }

    /** Live moments newest first, without those of users the viewer blocked. */
    private static List<Moment> newestMoments(User me) {
        List<Moment> list = new ArrayList<>();
        for (Moment m : moments.values()) {
            if (!m.gone && (me == null || !me.blocked.containsKey(m.uid))) list.add(0, m);
        }
        return list;
    }

    private static Moment live(String id) {
        Moment m = id == null ? null : moments.get(id);
        return m == null || m.gone ? null : m;
    }

    private static Ucmt ucmtById(String id) {
        for (Ucmt c : ucmts) {
            if (!c.gone && String.valueOf(c.id).equals(id)) return c;
        }
        return null;
    }

    private static List<Ucmt> hotComments(Moment m, int max) {
        List<Ucmt> list = new ArrayList<>();
        for (Ucmt c : ucmts) {
            if (!c.gone && c.moment.equals(m.id) && !c.likes.isEmpty()) list.add(c);
        }
        list.sort(Comparator.comparingInt((Ucmt c) -> c.likes.size()).reversed());
        return list.subList(0, Math.min(max, list.size()));
    }

    private static int hot(Article a) {
        int n = a.praised.size() + a.shares;
        for (Cmt c : cmts) {
            if (!c.gone && c.art.equals(a.id)) n++;
        }
        return n;
    }

    /** Fixed width, so it orders as text: score, then publish time. */
    private static String hotKey(Moment m) {
        int comments = 0;
        for (Ucmt c : ucmts) {
            if (!c.gone && c.moment.equals(m.id)) comments++;
        }
        return String.format("%06d%013d", m.likes.size() + comments, m.time);
    }

    private static int fans(User u) {
        int n = 0;
        for (User x : users.values()) {
            if (x.following.containsKey(u.id)) n++;
        }
        return n;
    }

    /** FollowRelation code of u as seen by viewer. */
    private static int relation(User viewer, User u) {
        if (viewer == null || viewer == u) return 0;
        boolean mine = viewer.blocked.containsKey(u.id), theirs = u.blocked.containsKey(viewer.id);
        if (mine || theirs) return mine && theirs ? 6 : mine ? 4 : 5;
        boolean f = viewer.following.containsKey(u.id), g = u.following.containsKey(viewer.id);
        return f && g ? 3 : f ? 1 : g ? 2 : 0;
    }

    private static int age(User u) {
        try {
            return Period.between(LocalDate.parse(u.birthday), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * A page of a newest-first list: is_after gives the newest entries above the cursor, otherwise
     * the entries below it. No cursor ("", "0" or the 1970 start time) gives the first page.
     */
    private static <T> List<T> page(List<T> desc, Function<T, String> key, String cursor, boolean after, int size) {
        boolean open = blank(cursor) || "0".equals(cursor) || cursor.startsWith("1970-01-01");
        List<T> out = new ArrayList<>();
        for (T t : desc) {
            int c = open ? 0 : key.apply(t).compareTo(cursor);
            if (out.size() < size && (open || (after ? c > 0 : c < 0))) out.add(t);
        }
        return out;
    }

    private static User me(Req r) {
        String uid = r.token == null ? null : tokens.get(r.token);
        return uid == null ? null : users.get(uid);
    }

    private static User need(Req r) {
        User u = me(r);
        if (u == null) throw new Fail(401, "login required");
        return u;
    }

    private static int size(Req r) {
        long n = num(r.p.get("size"));
        return n <= 0 ? 20 : (int) Math.min(n, 100);
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    private static String url(String path) {
        return blank(path) || path.startsWith("http") ? str(path) : base + path;
    }

    private static String esc(String s) {
        return str(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static long tick() {
        lastMillis = Math.max(System.currentTimeMillis(), lastMillis + 1);
        return lastMillis;
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Res text(int code, String type, String body) {
        return new Res(code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Captures the '*' segments ("*.pb" matches a segment ending in .pb) or returns null. */
    private static String[] at(Req r, String method, String pattern) {
        String[] ps = pattern.split("/"), xs = r.path.split("/");
        if (!r.method.equals(method) || ps.length != xs.length) return null;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ps.length; i++) {
            if (ps[i].startsWith("*")) {
                String suffix = ps[i].substring(1);
                if (!xs[i].endsWith(suffix) || xs[i].length() == suffix.length()) return null;
                out.add(xs[i].substring(0, xs[i].length() - suffix.length()));
            } else if (!ps[i].equals(xs[i])) {
                return null;
            }
        }
        return out.toArray(new String[0]);
    }

    private static Seed loadSeed() throws IOException {
        try (Reader reader = new InputStreamReader(data("seed.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Seed.class);
        }
    }

    /** A data file of the stand-in: beside this class, or in stubs/server. */
    private static InputStream data(String name) throws IOException {
        InputStream in = Server.class.getResourceAsStream(name);
        return in != null ? in : new FileInputStream(new File("stubs/server", name));
    }

    private static void reset(Seed s) throws IOException {
        seed = s;
        articles = new LinkedHashMap<>();
        series = new LinkedHashMap<>();
        topics = new LinkedHashMap<>();
        for (Article a : s.articles) articles.put(a.id, a);
        for (Series x : s.series) series.put(x.id, x);
        for (Topic t : s.topics) topics.put(t.id, t);
        users = new LinkedHashMap<>();
        accounts = new HashMap<>();
        tokens = new HashMap<>();
        devices = new HashMap<>();
        cmts = new ArrayList<>();
        moments = new LinkedHashMap<>();
        ucmts = new ArrayList<>();
        msgs = new ArrayList<>();
        pics = new HashMap<>();
        for (Ad a : s.ads) pics.put(a.pic, seedPicture(a.pic));
        orders = new LinkedHashMap<>();
        searches = new HashMap<>();
        codes = new HashMap<>();
        reports = new ArrayList<>();
        seq = 1000;
        lastMillis = 0;
    }

    // ---- request / response

    private static class Req {
        final String method, path, token;
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> types = new HashMap<>();
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/|/$", "");
            form(ex.getRequestURI().getRawQuery());
            body = ex.getRequestBody().readAllBytes();
            String type = str(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/")) multipart(type);
            else if (type.contains("x-www-form-urlencoded")) form(new String(body, StandardCharsets.UTF_8));
            Matcher m = TOKEN.matcher(str(ex.getRequestHeaders().getFirst("Cookie")));
            token = m.find() && !m.group(1).isEmpty() ? m.group(1) : null;
        }

        private void form(String s) {
            if (blank(s)) return;
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) p.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
            }
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        private void multipart(String type) {
            String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            String s = new String(body, StandardCharsets.ISO_8859_1);
            int i = s.indexOf(boundary);
            while (i >= 0 && !s.startsWith("--", i + boundary.length())) {
                int next = s.indexOf(boundary, i + boundary.length());
                if (next < 0) break;
                String part = s.substring(i + boundary.length(), next);
                int split = part.indexOf("\r\n\r\n");
                Matcher m = PART_NAME.matcher(split < 0 ? "" : part.substring(0, split));
                if (m.find() && part.endsWith("\r\n")) {
                    String head = part.substring(0, split);
                    byte[] data = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                    if (head.contains("filename=")) {
                        files.put(m.group(1), data);
                        Matcher t = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(head);
                        if (t.find()) types.put(m.group(1), t.group(1).trim());
                    } else {
                        p.put(m.group(1), new String(data, StandardCharsets.UTF_8));
                    }
                }
                i = next;
            }
        }
    }

    private static class Res {
        final int code;
        final String type;
        final byte[] body;

        Res(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    // ---- state records (Article, Series, Topic, Headline and Seed are read from seed.json)

    private static class Seed {
        String flush;
        List<Integer> prices;
        List<Series> series;
        List<Article> articles;
        List<Topic> topics;
        List<Headline> headlines;
        List<Ad> ads;
        JsonObject config;
        List<Article> pages;
        Update update;
    }

    private static class Update {
        String version, apk;
        int force;
    }

    private static class Article {
        String id, title, intro, content, icon, media, poster, publish;
        int type, duration, lock;
        long series;
        transient Set<String> praised = new HashSet<>();
        transient int shares;
    }

    private static class Series {
        long id;
        String name, icon;
        transient Set<String> subs = new HashSet<>();
    }

    private static class Topic {
        long id;
        String name, describe, icon;
    }

    private static class Headline {
        String id, title, pic, target;
        int type;
    }

    private static class Ad {
        long id;
        String name, pic, url, desc, begin, end;
        int type;
    }

    private static class User {
        String id, nickname, chatId, chatPwd, invite, invitedBy, phone;
        String icon = "", birthday = "", sign = "", constellation = "";
        int gender, credit, cashed;
        boolean fresh = true;
        final Map<String, Long> following = new LinkedHashMap<>(), blocked = new LinkedHashMap<>(), collected = new LinkedHashMap<>();
    }

    private static class Cmt {
        long id;
        String art, uid, toUid, content, time;
        int anon;
        boolean gone;
    }

    private static class Moment {
        String id, uid, content, pic = "", thumb = "";
        long topic, time;
        final Set<String> likes = new HashSet<>();
        boolean gone;
    }

    private static class Ucmt {
        long id;
        String moment, uid, toUid, content, time;
        int anon;
        final Set<String> likes = new HashSet<>();
        boolean gone;
    }

    private static class Msg {
        String to;
        PBMsg pb;
    }

    private static class Pic {
        byte[] data;
        String type;
    }

    private static class Order {
        String id, uid, payee, target, channel, msg, time = "";
        int amount, targetType;
        boolean paid;
    }
}
