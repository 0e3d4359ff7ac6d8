/*
 * Shows a guide dialog that points the user to the rank list, and logs an analytics event when the
 * dialog is built and when the rank or never-prompt button is pressed. It has three clickable
 * views bound through ButterKnife. Close only dismisses. The rank button notifies an optional
 * Guide2RankListener and then dismisses. The never-prompt text stores a setting flag and then
 * dismisses.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.util.AnalyticsEvents;
import com.zallemex.news.jiecaonews.util.AppSettings;

public class Guide2HotDialogFragment extends DialogFragment {
    public static final String TAG = "Guide2Rank";

    private Guide2RankListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SigninDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Tapping outside does not dismiss, so leaving needs one of the three buttons or the back
        // key.
        dialog.setCanceledOnTouchOutside(false);
        AnalyticsEvents.logEvent(getActivity(), "GUIDE_2_HOT_LIST_DIALOG_SHOWED");
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialog_guide_2_hot, container);
        ButterKnife.inject(this, v);
        return v;
    }

    /**
     * Optional; if this is never called, the rank button still logs and dismisses but notifies no
     * one.
     */
    public void setListener(Guide2RankListener listener) {
        this.listener = listener;
    }

    @OnClick(R.id.iv_close)
    public void onCloseButtonClicked() {
        dismiss();
    }

    @OnClick(R.id.btn_go_to_rank)
    public void onGuide2RankButtonClicked() {
        AnalyticsEvents.logEvent(getActivity(), "GUIDE_2_HOT_LIST_CLICKED");
        if (listener != null) {
            listener.onRankClicked();
        }
        dismiss();
    }

    @OnClick(R.id.tv_never_prompt)
    public void onNevePromptButtonClicked() {
        AnalyticsEvents.logEvent(getActivity(), "GUIDE_2_HOT_LIST_NEVER_PROMPT");
        // Saved before dismiss, so the choice is stored even though the dialog then goes away.
        AppSettings.setGuideNeverPrompt(getActivity(), true);
        dismiss();
    }

    public interface Guide2RankListener {
        public void onRankClicked();
    }
}
