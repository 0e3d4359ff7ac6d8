/*
 * Shows the messages of one chat conversation as rows in a list. The adapter reads the count and
 * each message straight from `chatInfo.conversation`, so the rows always reflect that conversation
 * when the list refreshes. `getView` inflates a received or sent row, caches its subviews in a
 * `ChatViewHolder`, and binds text bodies through `bindTextMessage`. It then sets the avatar, the
 * click handlers and an optional timestamp header. A sent message whose status is `CREATE` or
 * unrecognised is sent from inside `bindTextMessage` via `sendMessage2`, whose callback hands the
 * result to `updateSendStatus` on the UI thread.
 */
package com.zallemex.news.jiecaonews.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.pojo.ChatUser;
import com.zallemex.news.jiecaonews.pojo.ConversationItem;
import com.zallemex.news.jiecaonews.pojo.UserProfile;
import com.zallemex.news.jiecaonews.util.ImageOptions;
import com.zallemex.news.jiecaonews.util.UserManager;
import com.zallemex.news.jiecaonews.view.activity.UserProfileActivity;

import java.util.Date;

/**
 * Adapter for the messages of one conversation.
 */
public class ChatMessageAdapter extends BaseAdapter {
    /**
     * These have the same values that `getItemViewType` returns for received (0) and sent (1) text
     * messages.
     */
    private static final int TYPE_RECEIVED = 0;
    private static final int TYPE_SENT = 1;

    private Activity activity;

    private LayoutInflater inflater;
    private ConversationItem chatInfo;
    private UserProfile selfProfile;

    /**
     * `selfProfile` is read only here, so a change to the current user's profile reaches sent-row
     * avatars only through a new adapter.
     */
    public ChatMessageAdapter(Activity activity, ConversationItem chatInfo, int toChatUsername) {
        this.chatInfo = chatInfo;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        selfProfile = UserManager.getInstance(activity).getCurrentProfile();
    }

    @Override
    public int getCount() {
        // The count is read live from the conversation, so a message added to it shows up on the
        // next `notifyDataSetChanged` or `refresh`.
        return chatInfo.conversation.getMsgCount();
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    public EMMessage getMessage(int position) {
        return chatInfo.conversation.getMessage(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * @return 0 for a received text message, 1 for a sent one, -1 for other types
     */
    @Override
    public int getItemViewType(int position) {
        // The view type decides which recycled row a `ListView` hands back, so a received row is
        // never reused for a sent text message.
        EMMessage message = chatInfo.conversation.getMessage(position);

        if(message.getType() == EMMessage.Type.TXT)
            return  message.direct == EMMessage.Direct.RECEIVE ? 0 : 1;

        return -1;// invalid
    }

    @Override
    public int getViewTypeCount() {
        // There are two layouts, received and sent, which match the view types 0 and 1.
        return 2;
    }

    private View createItemView(EMMessage message, int position) {
        View view = null;
        // The layout is chosen by message direction alone, which keeps it in line with the view
        // type that `getItemViewType` reports.
        view = message.direct == EMMessage.Direct.RECEIVE ? inflater.inflate(R.layout.row_received_message, null): inflater
                .inflate(R.layout.row_sent_message, null);

        return view;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final EMMessage message = getMessage(position);
        message.getChatType();
        ChatViewHolder holder = null;
        if (convertView == null) {
            holder = new ChatViewHolder();
            convertView = createItemView(message, position);
            // 这里是文字内容
            try {
                holder.userHead = (ImageView)convertView.findViewById(R.id.iv_userhead);
                holder.content = (TextView)convertView.findViewById(R.id.tv_chatcontent);
                holder.sendingProgress = (ProgressBar)convertView.findViewById(R.id.pb_sending);
                holder.statusIcon = (ImageView)convertView.findViewById(R.id.msg_status);
                // Only some row layouts contain `tv_nickname`, so `holder.nickname` stays null
                // otherwise, and `bindTextMessage` checks for that null.
                View nickname = convertView.findViewById(R.id.tv_nickname);
                if(nickname != null){
                    holder.nickname = (TextView)nickname;
                }
            } catch (Exception e) {
            }

            // The holder is stored on the row so that a recycled `convertView` skips the
            // `findViewById` lookups in the else branch.
            convertView.setTag(holder);
        } else {
            holder = (ChatViewHolder)convertView.getTag();
        }

        // Only text bodies get content binding; other message types get no content set here.
        switch (message.getType()) {

            case TXT:
                bindTextMessage(message, holder, position);
                break;
            default:
                break;
        }

        //显示头像
        String avatarUrl = null;
        if (message.direct == EMMessage.Direct.SEND) {
            // 显示自己头像
            if(selfProfile != null){
                // The second check rejects whitespace-only values, so an icon of "  " counts as no
                // avatar.
                if(!TextUtils.isEmpty(selfProfile.icon) && !TextUtils.isEmpty(selfProfile.icon.trim())){
                    avatarUrl = selfProfile.icon;
                }

                holder.userHead.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserProfileActivity.launch(activity, selfProfile.userId);
                    }
                });
            }

            // 发送消息后点击重试
            convertView.findViewById(R.id.msg_status).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Retry puts the message back to `CREATE`. The refresh then rebinds the row,
                    // and the `CREATE` branch of `bindTextMessage` calls `sendMessage2` again. The
                    // message is looked up by the position captured when the row was bound.
                    chatInfo.conversation.getMessage(position).status = EMMessage.Status.CREATE;
                    refresh();
                }
            });
        } else {
            // Received rows take their avatar URL from the conversation item's `title` field.
            avatarUrl = chatInfo.title;

            holder.userHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatUser user = chatInfo.user;
                    if(user != null)
                        UserProfileActivity.launch(activity, user.userId);
                }
            });

        }

        // An image load starts only for a non-blank URL, by the same whitespace rule as the
        // self-icon check.
        if(!TextUtils.isEmpty(avatarUrl) && !TextUtils.isEmpty(avatarUrl.trim()))
            ImageOptions.display(avatarUrl, holder.userHead, ImageOptions.circleOptions());

        TextView timestamp = (TextView) convertView.findViewById(R.id.timestamp);
        // The first message always shows its time. A later message shows its time only when
        // `DateUtils.isCloseEnough` finds it too far from the previous message, so a run of close
        // messages shares one header.
        if (position == 0) {
            timestamp.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
            timestamp.setVisibility(View.VISIBLE);
        } else {
            // 两条消息时间离得如果稍长，显示时间
            if (DateUtils.isCloseEnough(message.getMsgTime(), chatInfo.conversation.getMessage(position - 1).getMsgTime())) {
                timestamp.setVisibility(View.GONE);
            } else {
                timestamp.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
                timestamp.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    private void bindTextMessage(EMMessage message, ChatViewHolder holder, int position){
        // Tagging the content view with the message id lets `updateSendStatus` tell whether this
        // row still shows the same message when the send callback arrives.
        holder.content.setTag(message.getMsgId());
        TextMessageBody message_body = (TextMessageBody)message.getBody();
        holder.content.setText(message_body.getMessage());
        if(holder.nickname != null){
            if(chatInfo != null && chatInfo.user != null)
                holder.nickname.setText(chatInfo.user.nickname);
        }

        // Only sent messages have progress and status views to update. The `CREATE` and `default`
        // branches both start a send, so binding a sent row in any status other than `SUCCESS`,
        // `FAIL` or `INPROGRESS` triggers `sendMessage2`.
        if(message.direct == EMMessage.Direct.SEND){
            switch (message.status) {
                case SUCCESS: // 发送成功
                    holder.sendingProgress.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.GONE);
                    break;
                case FAIL: // 发送失败
                    holder.sendingProgress.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    break;
                case INPROGRESS: // 发送中
                    holder.sendingProgress.setVisibility(View.VISIBLE);
                    holder.statusIcon.setVisibility(View.GONE);
                    break;
                case CREATE:
                    sendMessage2(message, holder);
                    break;
                default:
                    sendMessage2(message, holder);
                    break;
            }
        }
    }

    /**
     * Shows the spinner, re-tags the row, and hands the message to `EMChatManager`. Success and
     * error both go to `updateSendStatus`, which reads `message.status` to decide what to show, so
     * the two callbacks need no separate logic. Progress updates are ignored.
     */
    public void sendMessage2(final EMMessage message, final ChatViewHolder holder) {
        holder.content.setTag(message.getMsgId());
        holder.statusIcon.setVisibility(View.GONE);
        holder.sendingProgress.setVisibility(View.VISIBLE);
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {
                updateSendStatus(message, holder);
            }
            @Override
            public void onError(int code, String error) {
                updateSendStatus(message, holder);
            }

            @Override
            public void onProgress(int progress, String status) {

            }
        });
    }



    /**
     * Posts to the UI thread, because the send callback may arrive on another thread and views
     * must be changed on the main thread.
     */
    private void updateSendStatus(final EMMessage message, final ChatViewHolder holder) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The row may have been recycled for another message meanwhile.
                if (!message.getMsgId().equals(holder.content.getTag())) {
                    return;
                }

                // A video message has its text view hidden whatever the send result is.
                if (message.getType() == EMMessage.Type.VIDEO) {
                    holder.content.setVisibility(View.GONE);
                }
                // File messages use `INVISIBLE`, which keeps the space, while other types use
                // `GONE`. Statuses other than `SUCCESS` and `FAIL` leave the row unchanged.
                if (message.status == EMMessage.Status.SUCCESS) {
                    if (message.getType() == EMMessage.Type.FILE) {
                        holder.sendingProgress.setVisibility(View.INVISIBLE);
                        holder.statusIcon.setVisibility(View.INVISIBLE);
                    } else {
                        holder.sendingProgress.setVisibility(View.GONE);
                        holder.statusIcon.setVisibility(View.GONE);
                    }
                } else if (message.status == EMMessage.Status.FAIL) {
                    if (message.getType() == EMMessage.Type.FILE) {
                        holder.sendingProgress.setVisibility(View.INVISIBLE);
                    } else {
                        holder.sendingProgress.setVisibility(View.GONE);
                    }
                    holder.statusIcon.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Filled once per inflated row in `getView` and reused through the view tag. `nickname` stays
     * null for layouts without `tv_nickname`.
     */
    public static class ChatViewHolder {
        ImageView image;
        TextView  content;
        ProgressBar sendingProgress;
        ImageView statusIcon;
        ImageView userHead;
        TextView label;
        ImageView icon;
        TextView primaryText;
        TextView secondaryText;
        LinearLayout firstContainer;
        LinearLayout secondContainer;
        ImageView extraIcon;
        TextView titleText;
        TextView detailText;
        TextView infoText;
        TextView statusText;
        TextView nickname;
    }

    /**
     * 刷新页面
     */
    public void refresh() {
        // Rebinding every visible row also re-runs `bindTextMessage`, which is how a message reset
        // to `CREATE` gets resent.
        notifyDataSetChanged();
    }


}
