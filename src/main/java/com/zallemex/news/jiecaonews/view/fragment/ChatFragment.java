/*
 * Shows one single or group chat conversation from a ConversationItem and keeps its message list
 * in sync. newInstance stores the conversation, and onCreateView inflates the layout and starts a
 * scale-in spring on it. onActivityCreated then wires the views, registers a receiver for
 * new-message broadcasts and checks the blacklist status. Sending, receiving and paging all append
 * to conversation.conversation, refresh the adapter and, for send and receive, stamp lastTime and
 * persist the conversation through LocalDataStore. The fixed welcome message can be saved on any
 * refresh, but only while the conversation is still empty.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.facebook.rebound.BaseSpringSystem;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.adapters.ChatMessageAdapter;
import com.zallemex.news.jiecaonews.cache.LocalDataStore;
import com.zallemex.news.jiecaonews.dto.pb.PBAboutStatus;
import com.zallemex.news.jiecaonews.api.UserApi;
import com.zallemex.news.jiecaonews.pojo.ConversationItem;
import com.zallemex.news.jiecaonews.pojo.UserProfile;
import com.zallemex.news.jiecaonews.util.AccountManager2;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.BlacklistManager;
import com.zallemex.news.jiecaonews.util.ToastUtils;

import java.util.List;

/**
 * 单聊或群聊
 */
public class ChatFragment extends Fragment implements
		View.OnClickListener {

	/**
	 * Values for the "chatType" intent extra read in initViews; any other value takes the
	 * single-chat paths, because only CHAT_TYPE_GROUP is tested for in the send and welcome code.
	 */
	public static final int CHAT_TYPE_SINGLE = 1;
    public static final int CHAT_TYPE_GROUP = 2;

	private ListView listView;
	private EditText inputEditText;

	private Button sendButton;
	private TextView titleTextView;

	private InputMethodManager inputMethodManager;
	private ChatMessageAdapter adapter;

	/**
	 * Id the open chat is matched on: the recipient of sent messages, and for incoming broadcasts
	 * the sender, or in group chats the message's to field.
	 */
	private String chatUserId;
	private MessageReceiver messageReceiver;
	private ConversationItem conversation;
	private LocalDataStore messageStore;

	private ProgressBar loadMoreProgress;
	/**
	 * Paging state for ScrollLoader: older history is requested in blocks of pageSize, and
	 * hasMoreMessages turns false once a block comes back short or empty.
	 */
	private boolean loadingMore;
	private final int pageSize = 20;
	private boolean hasMoreMessages = true;
	private int chatType;
    private BaseSpringSystem springSystem = SpringSystem.create();
    /**
     * Drives the whole-view scale-in created in setupSpring.
     */
    private Spring inputSpring;
	
	/**
	 * The conversation must be set here before the fragment is attached, since onActivityCreated
	 * and initViews read it first thing.
	 */
	public static ChatFragment newInstance(ConversationItem conversationItem) {
		ChatFragment chatFragment = new ChatFragment();
		chatFragment.setConversation(conversationItem);
		return chatFragment;
	}

	public void setConversation(ConversationItem conversation) {
		this.conversation = conversation;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chat, container, false);
        setupSpring(view);
		return view;
	}

    /**
     * Animates the root view from 80% to full scale when it appears.
     */
    private void setupSpring(final View view) {
        inputSpring = springSystem.createSpring();
        inputSpring.setSpringConfig(new SpringConfig(100, 10));
        // Starting at 0 and only later setting the end value to 1 makes the spring run from 0 to 1
        // with the listener already attached.
        inputSpring.setEndValue(0);
        inputSpring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                super.onSpringUpdate(spring);
                double currentValue = spring.getCurrentValue();
                // Maps spring progress 0..1 to scale 0.8..1; for example 0.5 becomes 0.9, and
                // overshoot above 1 scales slightly past full size.
                float value =(float) SpringUtil.mapValueFromRangeToRange(currentValue,0,1,0.8,1);
                // Keeps the scale from going negative if the spring swings far below 0.
                value = Math.max(value, 0);
                com.nineoldandroids.view.ViewHelper.setScaleX(view,value);
                com.nineoldandroids.view.ViewHelper.setScaleY(view,value);
            }
        });
        inputSpring.setEndValue(1);
    }

	/**
	 * Called on every refresh, so the message count check is what keeps the welcome message from
	 * being saved twice once any message exists.
	 */
	private void saveWelcomeMessage() {
		if (chatUserId.equals("ybmxpkpzxawkejzd") && chatType == CHAT_TYPE_SINGLE) {
			if (conversation.conversation.getMsgCount() == 0) {
				EMChatManager.getInstance().saveMessage(createWelcomeMessage());
			}
		}
	}

	/**
	 * Returns null when the account is not valid; otherwise builds a received text message, so it
	 * shows as coming from chatUserId to the current user's chat uid.
	 */
	private EMMessage createWelcomeMessage() {
		EMMessage emMessage = null;
        AccountManager2.UserAccount userAccount = AccountManager2.getUserAccount(getActivity());
        if (userAccount.isValid()) {
            emMessage = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
            if (chatType == CHAT_TYPE_GROUP) {
                emMessage.setChatType(EMMessage.ChatType.GroupChat);
            }

            emMessage.setFrom(chatUserId);
            emMessage.setTo(userAccount.getChatUid());
            emMessage.setMsgId("38400000-8cf0-11bd-b23e-10b96e4ef00d");
            emMessage.setMsgTime(System.currentTimeMillis());

            final String welcome = "欢迎你！自此进入了无节操的世界 ~\n有任何疑难杂症随时可以咨询我节操姐，表问我是不是机器人！24k纯活人。诶嘿嘿？有时候回复慢？那是姐姐我在抠(biu)脚(biu)丫(biu)......";
            TextMessageBody txtBody = new TextMessageBody(welcome);
            emMessage.addBody(txtBody);
        }
		return emMessage;
	}

	/**
	 * initViews runs first, so a null conversation has already finished the activity before this
	 * method returns early.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews(getView());
		if (conversation == null) {
			return;
		}

		// Two blacklist codes offer to lift the block; a third only shows a toast, and any other
		// status does nothing.
		if ((conversation.user.status == UserProfile.FollowRelation.IN_BLACKLIST.getCode())
                || (conversation.user.status == UserProfile.FollowRelation.BOTH_BLACLIST.getCode())) {
            // Dialog theme follows the app's night-mode setting.
            int style = com.skin.manager.SettingsManager.getInstance().isNightMode()
                    ? AlertDialog.THEME_DEVICE_DEFAULT_DARK
                    : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
            new AlertDialog.Builder(getActivity(), style)
                    .setTitle("提示")
                    .setMessage("对方已被您拉黑, 确定解除黑名单?")
                    .setPositiveButton("解除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UserApi.removeFromBlacklist(conversation.user.userId)
                                    .subscribe(new rx.functions.Action1() {
                                        @Override
                                        public void call(Object o) {
                                            onStatus((PBAboutStatus.PBCommonStatus) o);
                                        }

                                        public void onStatus(PBAboutStatus.PBCommonStatus pbCommonStatus) {
                                            // Status 0 is treated as success. Clearing
                                            // the user status to 0 lets the send button pass its
                                            // blacklist check. The local blacklist is keyed by
                                            // chatUserId, while the API call uses userId.
                                            if (pbCommonStatus.getStatus() == 0) {
                                                conversation.user.status = 0;
                                                ToastUtils.showTipLong(getActivity(), "已解除黑名单");
                                                BlacklistManager.getInstance().removeFromBlacklist(conversation.user.chatUserId);
                                            }
                                        }
                                    }, new rx.functions.Action1() {
                                        @Override
                                        public void call(Object o) {
                                            onError((Throwable) o);
                                        }

                                        public void onError(Throwable throwable) {
                                            ToastUtils.showTipLong(getActivity(), "解除黑名单失败");
                                            throwable.printStackTrace();
                                        }
                                    });
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
		} else if ((conversation.user.status == UserProfile.FollowRelation.BE_BLACKLIST.getCode())) {
			ToastUtils.showTipLong(getActivity(), "你已被对方拉黑");
		}
	}

	/**
	 * Finishes the host activity if no conversation was set; everything below assumes a non-null
	 * conversation.
	 */
	private void initViews(View view) {
		if (conversation == null) {
			getActivity().finish();
			return;
		}
		// chatUserId is taken from the conversation's lastMessage field, and every id comparison
		// in this fragment uses it.
		chatUserId = conversation.lastMessage;

		messageStore = new LocalDataStore();
		inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		sendButton = (Button) view.findViewById(R.id.btn_send);
		inputEditText = (EditText) view.findViewById(R.id.editText);

		listView = (ListView) view.findViewById(R.id.chat_listview);
		
		inputEditText.requestFocus();

		sendButton.setOnClickListener(this);
        inputEditText.setOnClickListener(this);

		// Chat type comes from the host activity's intent, defaulting to single chat.
		chatType = getActivity().getIntent().getIntExtra("chatType", CHAT_TYPE_SINGLE);

		loadMoreProgress = (ProgressBar) view.findViewById(R.id.pb_load_more);
        // Keyboard starts hidden and the window resizes around it, so the input bar stays above
        // the keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Runs before the adapter is built, so a newly saved welcome message is in its first load.
		saveWelcomeMessage();
		adapter = new ChatMessageAdapter(getActivity(), conversation, chatType);

		listView.setAdapter(adapter);
		conversation.conversation.resetUnsetMsgCount();

		messageReceiver = new MessageReceiver();
		// Registration failures are only logged; onDestroy tolerates a receiver that never got
		// registered.
		if (EMChatManager.getInstance() != null) {
			try {
                IntentFilter intentFilter = new IntentFilter(
                        EMChatManager.getInstance().getNewMessageBroadcastAction());
                // Priority 5 orders this receiver against others for the same action, which
                // matters for the abortBroadcast call in onReceive.
                intentFilter.setPriority(5);
                getActivity().registerReceiver(messageReceiver, intentFilter);
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
		listView.setOnScrollListener(new ScrollLoader());
        // Touching the list hides the keyboard; with the combined mode set above, the window mode
        // differs from STATE_HIDDEN, so the hide call runs whenever a view has focus.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getActivity().getWindow().getAttributes().softInputMode !=
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                    if (getActivity().getCurrentFocus()!=null)
                        inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // Returning false leaves the touch to the list, so scrolling still works.
                return false;
            }
        });
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the keyboard through the decor view's window token, which exists even when no
		// child view has focus.
		View currentFocusView = getActivity().getWindow().peekDecorView();
		if (currentFocusView != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
                    currentFocusView.getWindowToken(),
                    0);
		}
        AnalyticsEvents.logEvent(getActivity(),
                "PAGE_CHAT_QUIT");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering a receiver that was never registered throws, so the exception is
		// swallowed.
		try {
			getActivity().unregisterReceiver(messageReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_send:
            // Statuses 4 and 6 block sending with a toast; status 5 shows a warning but still
            // sends.
            if (conversation.user.status != 4
                    && conversation.user.status != 6) {
                if (conversation.user.status == 5) {
                    ToastUtils.showTipLong(getActivity(), "您已被对方拉黑");
                }
                sendMessage(inputEditText.getText().toString());
                // Runs even when the text was empty and nothing was added, so lastTime and the
                // stored conversation are updated on every allowed press.
                if (conversation != null) {
                    conversation.lastTime = System.currentTimeMillis();
                    messageStore.saveConversation(conversation);
                }
            } else {
                ToastUtils.showTipLong(getActivity(), "对方已被您拉黑");
            }
			break;

		default:
			break;
		}
	}

	/**
	 * Empty text is ignored; otherwise a text message addressed to chatUserId is appended to the
	 * local conversation, the list is refreshed and scrolled to the end, and the input is cleared.
	 */
	public void sendMessage(String content) {
        if (content.length() > 0) {
            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);

            if (chatType == CHAT_TYPE_GROUP) {
                message.setChatType(EMMessage.ChatType.GroupChat);
            }

            TextMessageBody txtBody = new TextMessageBody(content);
            message.addBody(txtBody);
            // Sets the message recipient to the open chat's id.
            message.setReceipt(chatUserId);

            conversation.conversation.addMessage(message);
            refreshMessages();
            listView.smoothScrollToPosition(listView.getCount() - 1);
            inputEditText.setText("");
            AnalyticsEvents.logEvent(getActivity(),
                    "CHAT_SEND_MESSAGW");
        }
	}

	/**
	 * Handles the chat manager's new-message broadcast; it looks the message up by the "msgid"
	 * extra and reacts only when it belongs to the open chat.
	 */
	private class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String userName = intent.getStringExtra("from");
            String msgId = intent.getStringExtra("msgid");

            EMMessage message = EMChatManager.getInstance().getMessage(msgId);

            // In group chats the chat id is the message's to field; in single chats it is the
            // "from" extra.
            EMMessage.ChatType chatType = message.getChatType();
            String userId = userName;
            if (chatType == EMMessage.ChatType.GroupChat) {
                userId = message.getTo();
            }

            if (userId.equals(chatUserId)) {
                if (conversation != null) {
                    conversation.lastTime = System.currentTimeMillis();
                    messageStore.saveConversation(conversation);
                }
                refreshMessages();
				listView.setSelection(listView.getCount() - 1);
                // For this ordered broadcast, stops receivers with a lower priority from also
                // handling a message that the open chat has already shown.
                abortBroadcast();
            }
		}
	}
	
	/**
	 * Loads older history when the list comes to rest with its first row visible.
	 */
	private class ScrollLoader implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Guards against paging while a load is flagged as running or after history ran
				// out.
				if (view.getFirstVisiblePosition() == 0 && !loadingMore
						&& hasMoreMessages) {
					loadMoreProgress.setVisibility(View.VISIBLE);
					List<EMMessage> messages;
					try {
						// 从数据库加载更早的消息
						if (chatType == CHAT_TYPE_SINGLE) {
							// Asks for up to pageSize messages older than the adapter's current
							// first message; single and group chats use different loaders.
							messages = conversation.conversation
									.loadMoreMsgFromDB(
											adapter.getMessage(0).getMsgId(),
											pageSize);
                        } else {
							messages = conversation.conversation
									.loadMoreGroupMsgFromDB(
											adapter.getMessage(0)
													.getMsgId(), pageSize);
						}
                    } catch (Exception e1) {
						loadMoreProgress.setVisibility(View.GONE);
						return;
					}
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}

					if (messages.size() != 0) {
						// 刷新ui

                        saveWelcomeMessage();
						adapter.notifyDataSetChanged();
						// Older messages are prepended, so selecting index size minus 1 keeps the
						// old top message in view; with 20 loaded, row 19 is the last new one.
						listView.setSelection(messages.size() - 1);
						// A short block means the start of history was reached; for example 12 of
						// 20 stops further paging.
						if (messages.size() != pageSize) {
							hasMoreMessages = false;
                        }
					} else {
						hasMoreMessages = false;
                    }
					loadMoreProgress.setVisibility(View.GONE);
					loadingMore = false;

				}
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	}

	/**
	 * Errors from saving the welcome message or refreshing the adapter are logged, not thrown, so
	 * send and receive paths continue.
	 */
	public void refreshMessages() {
        try {
            saveWelcomeMessage();
            adapter.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsEvents.logEvent(getActivity(),
                "PAGE_CHAT");
	}

}
