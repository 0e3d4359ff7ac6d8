/*
 * Publishes a user post in the background as a persisted, network-requiring queue job that moves
 * through numbered sync steps. syncStatus 1 means the text is not yet published, 2 follows a
 * successful publishMoment that yields ugcId, 3 follows uploadPictures getting remote URLs, and 4
 * means the server has the picture URL or the post is text-only. onRun advances from whatever step
 * the fields hold, so a retried or restored job resumes rather than restarting. State changes are
 * written to UgcItemStore by saveToLocal and announced with EventBus messages.
 * shouldReRunOnThrowable decides which failures retry, and onCancel records the final
 * publishStatus.
 */
package com.zallemex.news.jiecaonews.ugc.publish;

import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.zallemex.news.jiecaonews.JieCaoApplication;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutPicUpload;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutStatus;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCMoment;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutUGCStatus;
import com.zallemex.news.jiecaonews.pojo.TopicItem;
import com.zallemex.news.jiecaonews.pojo.UgcContentItem;
import com.zallemex.news.jiecaonews.rest.RestPool;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.AppSettings;
import com.zallemex.news.jiecaonews.util.EventMessage;
import com.zallemex.news.jiecaonews.util.FileMd5;
import com.zallemex.news.jiecaonews.util.Logger;
import com.zallemex.news.jiecaonews.util.ToastUtils;
import com.zallemex.news.jiecaonews.util.UgcItemStore;
import com.zallemex.news.jiecaonews.util.analytics.EventTracker;
import com.zallemex.news.jiecaonews.util.exception.EmptyDataException;
import com.zallemex.news.jiecaonews.util.exception.ResponseException;
import com.zallemex.news.jiecaonews.util.exception.UpdateFailedException;
import com.zallemex.news.jiecaonews.util.exception.UploadFailedException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * publish内容的job.
 */
public class PublishUgcJob extends Job {

    private final String tag = PublishUgcJob.class.getSimpleName();

    private static int instanceCounter = 0;

    private String content;
    /**
     * Remote picture URL and thumbnail, filled by the upload step or loaded from the stored row
     * for drafts. updateImageUrl sends both to the server, and saveToLocal writes them to the row.
     */
    private String picUrl;
    private String thumbUrl;
    // server返回值
    private String ugcId;
    // 本地图片路径
    private List<String> localPaths;
    // 图片的md5
    private List<String> md5List;
    // 发布时间, 用于识别这个pub的标识
    private long createdAt;

    private String topicId;
    private String topicName;

    /**
     * Drafts pass twice the value new publishes pass to Params: 500 for a new post, 1000 for an edited
     * draft.
     */
    private static int NEW_PUBLISH_LIMIT = 500;
    private static int DRAFT_PUBLISH_LIMIT = NEW_PUBLISH_LIMIT * 2;

    // 内容类型 1 纯文, 2 纯图, 3 图文
    private int contentType;
    /**
     * Sync step from 1 to 4 as traced in onRun. It is the progress marker that survives retries,
     * and for drafts it is restored from the stored row.
     */
    private int syncStatus;
    /**
     * Display state written with each save: 2 while queued or retrying, 3 once the job finished,
     * and 1 after a cancel before step 4.
     */
    private int publishStatus;

    /**
     * True only for jobs built from a stored key. resetToDraft clears it, so a draft is sent back
     * to step 1 at most once.
     */
    private boolean isDraft;

    /**
     * 编辑草稿时新建job在这里
     * @param publishKey DB中createdAt
     */
    public PublishUgcJob(long publishKey) {
        // If publishKey is 0 or matches no stored row, loadFromDatabase leaves content and paths
        // null and syncStatus 0, and no branch of onRun() acts on 0.
        super(new Params(DRAFT_PUBLISH_LIMIT).requireNetwork().persist().groupBy("ugc"));
        this.createdAt = publishKey;
        this.isDraft = true;
        loadFromDatabase();
    }

    /**
     * 发布新内容时新建job用这里.
     */
    public PublishUgcJob(String content, List<String> localPath, List<String> md5,
            int contentType, int syncStatus, String topicId,  String topicName) {
        // Both constructors use the same network, persistence and "ugc" group settings, so publish
        // jobs run one at a time within that group and are kept across restarts; only the Params
        // value differs.
        super(new Params(NEW_PUBLISH_LIMIT).requireNetwork().persist().groupBy("ugc"));
        this.content = content;
        this.localPaths = localPath;
        this.md5List = md5;
        this.syncStatus = syncStatus;
        this.contentType = contentType;
        this.isDraft = false;
        // createdAt is the row key in UgcItemStore: onAdded inserts the row under it, and every
        // later saveToLocal updates that same row.
        this.createdAt = System.currentTimeMillis();
        this.publishStatus = 2;
        this.topicId = topicId;
        this.topicName = topicName;
    }

    /**
     * Called when the job is added to the queue.
     */
    @Override
    public void onAdded() {
        Logger.info(tag, "JOB onAdded, current publish status:" + this.publishStatus);
        // A draft's row already exists, so it is updated in place. A new post inserts a fresh row,
        // which requires a non-null localPaths list even for text-only posts because its size is
        // read.
        if (isDraft) {
            saveToLocal();
        } else {
            UgcContentItem item = new UgcContentItem(createdAt, ugcId, content,
                    (localPaths.size() > 0 ? localPaths.get(0) : null), contentType, syncStatus, publishStatus);
            if (!TextUtils.isEmpty(topicId) || !TextUtils.isEmpty(topicName)) {
                TopicItem topic = new TopicItem();
                topic.setId(topicId);
                topic.setName(topicName);
                item.topic = topic;
            }
            UgcItemStore.getInstance().insert(item);
        }
        // A type 2 EventMessage follows each write to UgcItemStore in this class.
        EventBus.getDefault().post(new EventMessage().setType(2));
    }

    /**
     * The actual work should be done here. In case of a failure, throw an exception.
     */
    @Override
    public void onRun() throws Throwable {
        Logger.info(tag, "JOB onRun");
        // A job restored after it already reached step 4 only repeats the finishing save and
        // events.
        if (syncStatus == 4) {
            finishJob();
        } else {
            // Text-only posts need just the publish step. Example: contentType 1 with syncStatus 1
            // publishes, jumps straight to 4 and finishes. contentType 3 with syncStatus 1
            // publishes (step 2), uploads (step 3), updates the URL (step 4) and finishes, all in
            // one run.
            if (contentType == 1) {
                switch (syncStatus) {
                    case 1:
                        // publishMoment sets syncStatus to 2 on success. This branch then
                        // overrides it with 4 because no picture steps follow.
                        if (publishMoment()) {
                            syncStatus = 4;
                            publishStatus = 3;
                        }
                        break;
                    case 2:
                        // For a text post, step 2 means it was already published, so only the
                        // final state is set.
                        syncStatus = 4;
                        publishStatus = 3;
                        break;
                }
            } else {
                switch (syncStatus) {
                    case 1:
                        if (publishMoment()) {
                            uploadAndUpdate();
                        }
                        break;
                    case 2:
                        uploadAndUpdate();
                        break;
                    case 3:
                        updateServerPictureUrl();
                        break;
                }
            }
            // Only a run that reaches step 4 finishes. Otherwise onRun() returns normally, with
            // progress kept in the fields.
            if (syncStatus == 4) {
                finishJob();
            }
        }
    }

    private void finishJob() {
        Logger.info(tag, "JOB onJobDone");
        publishStatus = 3;
        saveToLocal();
        // The analytics label falls back to the contentType 2 label for any value outside 1 to 3.
        String type = "纯图";
        switch (contentType) {
            case 1:
                type = "纯文";
                break;
            case 2:
                type = "纯图";
                break;
            case 3:
                type = "图文";
        }
        EventBus.getDefault().post(new EventMessage().setType(2));
        // A type 6 event is posted only here, on a successful finish.
        EventBus.getDefault().post(new EventMessage().setType(6));
        AnalyticsEvents.logEvent(JieCaoApplication.getAppContext(), "UGC_PUBLISH_SUCCESSED");
        EventTracker.logEventWithPairs(JieCaoApplication.getAppContext(),
                "操友圈_发布_发布成功", "类型", type);
    }

    /**
     * Job被取消时保存最终状态并通知界面.
     */
    @Override
    protected void onCancel() {
        Logger.warn(tag, "JOB onCancel");
        // A cancel after step 4 still records success. Otherwise publishStatus 1 is saved, the
        // value this class uses for a job cancelled before finishing.
        if (syncStatus == 4) {
            publishStatus = 3;
            saveToLocal();
            EventBus.getDefault().post(new EventMessage().setType(2));
        } else {
            publishStatus = 1;
            saveToLocal();
            EventBus.getDefault().post(new EventMessage().setType(2));
        }
    }

    /**
     * onRun抛出异常时调用, 返回true时重新执行onRun.
     *
     * @param throwable Exception from your onRun method
     */
    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        Logger.warn(tag, "JOB shouldReRunOnThrowable");
        // publishStatus is reset to 2 on every failure. If the throw came after step 4 was
        // reached, the row is saved as finished first.
        publishStatus = 2;
        if (syncStatus == 4) {
            publishStatus = 3;
            saveToLocal();
            EventBus.getDefault().post(new EventMessage().setType(2));
        }

        // Only these three exception types retry. Anything else, including the EmptyDataException
        // thrown for non-retryable server codes, returns false, and the queue then cancels the job
        // through onCancel.
        if (throwable instanceof ResponseException) {
            ResponseException e = (ResponseException) throwable;
            Logger.error(tag, e.getMessage());
            resetToDraft();
        } else if (throwable instanceof UploadFailedException) {
            UploadFailedException e = (UploadFailedException) throwable;
            Logger.error(tag, e.getMessage());
            resetToDraft();
        } else if (throwable instanceof UpdateFailedException) {
            UpdateFailedException e = (UpdateFailedException) throwable;
            Logger.error(tag, e.getMessage());
            resetToDraft();
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected int getRetryLimit() {
        return super.getRetryLimit();
    }

    private void resetToDraft() {
        // For a draft, the first retryable failure sends the job back to step 1, so the next run
        // publishes the moment again even if the draft had been at step 2 or 3. Non-draft jobs
        // keep their step and resume from it.
        if (isDraft) {
            syncStatus = 1;
            isDraft = false;
        }
    }

    private void loadFromDatabase() {
        if (createdAt == 0) {
            return;
        }
        UgcContentItem item = UgcItemStore.getInstance().find(createdAt);
        if (item == null) {
            return;
        }
        this.content = item.content;
        // The stored item's topicTitle field holds the local image path. When it is set, its MD5
        // is computed now from the file and becomes the single entry of md5List, aligned with
        // localPaths.
        String filePath = item.topicTitle;

        if (filePath != null && filePath != "") {
            List<String> filePathList = new ArrayList<String>();
            List<String> md5List = new ArrayList<String>();
            String fileMd5 = FileMd5.md5(new File(filePath));
            filePathList.add(filePath);
            md5List.add(fileMd5);
            this.localPaths = filePathList;
            this.md5List = md5List;
        }
        this.picUrl = item.picUri;
        this.thumbUrl = item.thumb;
        this.ugcId = item.id;
        this.contentType = item.contentType;
        // The saved sync step is read back from the item's viewCount field, so the job resumes at
        // the step it had reached.
        this.syncStatus = item.viewCount;
        this.publishStatus = 2;

        TopicItem topic = item.topic;
        if (topic != null) {
            if (topic.getId() != null)
                this.topicId = topic.getId();
            if (topic.getName() != null)
                this.topicName = topic.getName();
        }
    }

    /**
     * When uploadPictures returns false because it skipped every local path, the URL update is not
     * made and syncStatus stays at 2.
     */
    private void uploadAndUpdate() throws Exception{
        if (uploadPictures()) {
            updateServerPictureUrl();
        }
    }

    private void updateServerPictureUrl() throws Exception {
        updateImageUrl();
    }

    private boolean publishMoment() throws Exception{
        // Request fields: bb carries the text, md5 the first picture's hash or an empty string,
        // type the contentType, and tid the topic id when one is set. uri and version are sent
        // empty.
        Map<String, String> params = new HashMap();
        params.put("bb", this.content);
        params.put("uri", "");
        params.put("md5", (this.md5List != null && this.md5List.size()>0 ? this.md5List.get(0).toString() : ""));
        params.put("type", Integer.toString(this.contentType));
        params.put("version", "");
        // Index 1 of the stored location is sent as geo_la and index 0 as geo_lo.
        float[] lats = AppSettings.getLocation(JieCaoApplication.getAppContext());
        params.put("geo_la", Float.toString(lats[1]));
        params.put("geo_lo", Float.toString(lats[0]));
        if (this.topicId != null) {
            params.put("tid", this.topicId);
        }
        PBAboutUGCMoment.PBUGCMomentResponse result = RestPool.createProtobufService().publishUgcContent(params);
        // A missing response throws ResponseException, which shouldReRunOnThrowable retries.
        if (result == null) {
            Logger.error(tag, "The server is not response!");
            throw new ResponseException("服务器无响应!");
        }
        PBAboutUGCStatus.PBUGCStatus status = result.getStatus();
        // publish Success
        if (status != null && status.getCode() == 0) {
            // Success needs at least one returned item with a non-empty id. The first item's id
            // becomes ugcId, which the upload and update steps send to the server.
            int resultSize = result.getJcdataCount();
            if (resultSize <= 0) {
                Logger.error(tag, "Publish failed: data is["
                                + result.getJcdataList().toString() + "]");
                throw new ResponseException("获取返回数据失败!");
            }
            ugcId=result.getJcdataList().get(0).getId();
            Logger.info(tag, "Ugc content published, ugcId: " + ugcId);
            if (TextUtils.isEmpty(ugcId)) {
                Logger.error(tag, "Get UGC_id failed: id is [" + ugcId + "]");
                throw new ResponseException("获取返回UGC_ID失败!");
            }
            syncStatus = 2;
            return true;
        } else {
            Logger.error(tag, "Publish failed: code is [" + status.getCode() + "]");
            // Code 1 throws ResponseException, which shouldReRunOnThrowable(Throwable) retries. Other codes post a type
            // 5 event carrying the server message and throw EmptyDataException, which ends the
            // job.
            if (status.getCode() == 1) {
                throw new ResponseException("失败,重试!");
            }
            EventMessage eventMessage = new EventMessage().setType(5);
            eventMessage.msg = status.getMsg();
            EventBus.getDefault().post(eventMessage);
            throw new EmptyDataException("其他错误导致的失败,取消!");
        }
    }

    private boolean uploadPictures() throws Exception{
        // Stops at the first path that uploads successfully and returns true, so at most one
        // picture is uploaded per call. It returns false when every entry is skipped. md5List must
        // line up with localPaths by index.
        for (int i = 0;i < this.localPaths.size();i++)
        {
            String localPath = this.localPaths.get(i);
            if (localPath == null || " " == localPath) {
                continue;
            }
            // 上传图片
            File file = new File(localPath);
            TypedFile typedFile = new TypedFile("image/JPEG", file);
            TypedString moment_id = new TypedString(ugcId);
            TypedString fileMd5 = new TypedString(this.md5List.get(i));
            PBAboutPicUpload.PBPicUploadResult result = RestPool.getImageUploadService().uploadUgcPhoto(
                    typedFile, fileMd5, moment_id);
            if (result == null) {
                Logger.error(tag, "The server is not response!");
                throw new UploadFailedException("服务器无响应!");
            }
            PBAboutStatus.PBCommonStatus status = result.getStatus();
            // A status value other than 0, or no status at all, fails the upload with a retryable
            // UploadFailedException.
            if (status == null || status.getStatus() != 0) {
                Logger.error(tag, "Upload ugc_pic failed, reason: can not get response status.");
                throw new UploadFailedException("获取响应状态失败!");
            }
            if (result.getPicListCount() > 0) {
                PBAboutPicUpload.PBPicInfo pb = result.getPicList(0);
                picUrl = pb.getUrl();
                thumbUrl = pb.getThumb();
                // Both URLs must be non-empty before the job advances to step 3.
                if (TextUtils.isEmpty(picUrl)||TextUtils.isEmpty(thumbUrl)) {
                    throw new UploadFailedException("返回图片数据为空!");
                }
                syncStatus = 3;
                Logger.info(tag, "Upload ugc_pic success, remoteUrl:" + picUrl
                        + "thumbUrl" + thumbUrl);
                return true;
            } else {
                Logger.error(tag, "Upload ugc_pic failed, no remote ugc_url returned");
                throw new UploadFailedException("获取返回UGC图片地址失败!");
            }
        }
        return false;
    }

    private void updateImageUrl() throws Exception{
        PBAboutUGCMoment.PBUGCMomentResponse result = RestPool.createProtobufService().updateUgcServer(
                ugcId, this.picUrl, this.thumbUrl, md5List.get(0));
        if (result == null) {
            Logger.error(tag, "Update Image Url error: no response!");
            throw new UpdateFailedException("服务器无响应!");
        }
        PBAboutUGCStatus.PBUGCStatus status = result.getStatus();
        // Code 0 moves the job to step 4. Code 1 throws a retryable UpdateFailedException, and any
        // other code throws EmptyDataException, which ends the job through onCancel. Every failure
        // also shows a toast with the code.
        if (status.getCode() == 0) {
            Logger.error(tag, "Update Image Url Ok, Code:" + status.getCode());
            syncStatus = 4;
            publishStatus = 3;
        } else {
            ToastUtils.showShortToast(JieCaoApplication.getAppContext(),
                        "上传失败 : " + status.getCode());
            Logger.error(tag, "Update Image Url error, the error code is"
                            + status.getCode());
            if (status.getCode() == 1) {
                throw new UpdateFailedException("失败,重试！");
            } else {
                throw new EmptyDataException("其他错误失败,取消!");
            }
        }
    }

    /**
     * Called from the queue callbacks and from onRun(). It is synchronized so that two saves of this
     * job do not interleave.
     */
    private synchronized void saveToLocal() {
        Logger.error(this.tag,"SyncStatus:"+this.syncStatus+", PublishStatus:"+this.publishStatus);
        // The row is keyed by createdAt and carries the first local path, the current steps and
        // any remote URLs.
        UgcContentItem item = new UgcContentItem(createdAt, ugcId, content,
                (localPaths != null && localPaths.size()>0 ? localPaths.get(0) : null), contentType, syncStatus, publishStatus);
        item.picUri = picUrl;
        item.thumb = thumbUrl;
        // Unlike onAdded, the topic is written only when topicId is set; a name alone is not
        // stored here.
        if (topicId != null) {
            TopicItem topic = new TopicItem();
            topic.setId(topicId);
            topic.setName(topicName);
            item.topic = topic;
        }
        // This is an update, not an insert, so the row must already exist from onAdded() or from the
        // draft it was loaded from.
        UgcItemStore.getInstance().update(item);
    }
}
