/*
 * Search box wrapping an inflated layout that holds an EditText and a clear button. Text changes
 * are relayed to whichever TextWatcher setTextChangedListener last stored, so the watcher can be
 * swapped or removed without touching the field. The keyboard's search action submits a non-blank
 * query to the optional QueryTextListener. setQuery fills the field and can submit, and clearFocus
 * hides the keyboard before dropping focus from both this view and the field.
 */
package com.zallemex.news.jiecaonews.util.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;

public class SearchView extends FrameLayout {

    public interface QueryTextListener {
        boolean onQueryTextSubmit(String query);
    }

    private EditText editText;
    private ImageView clearButton;
    private QueryTextListener queryListener;
    private TextWatcher textWatcher;

    public SearchView(Context context){
        this(context,null);
    }

    public SearchView(Context context,AttributeSet attributeSet){
        this(context,attributeSet,-1);
    }

    public SearchView(Context context, AttributeSet attributeSet, int defaultId){
        super(context,attributeSet,defaultId);
        initViews(context);
    }

    private void initViews(Context context){
        // Inflated without a parent, so the root's layout_ attributes are ignored and addView
        // gives it this FrameLayout's default params.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_search_view, null);
        editText = (EditText)view.findViewById(R.id.search_edit_text);
        clearButton = (ImageView)view.findViewById(R.id.close);
        editText.setOnEditorActionListener(editorActionListener);
        // The relay reads textWatcher on each callback, so while it is null the events are simply
        // dropped.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (textWatcher != null) {
                    textWatcher.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textWatcher != null) {
                    textWatcher.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textWatcher != null) {
                    textWatcher.afterTextChanged(s);
                }
            }
        });

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });

        addView(view);
    }

    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the search action submits, but true is returned for every action, so none is
            // passed on as unhandled.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                submitQuery();
            }

            return true;
        }
    };

    private boolean clearingFocus;

    private void submitQuery() {
        CharSequence query = editText.getText();
        // Only non-blank text is submitted: "  " has trimmed length 0 and does nothing. The
        // keyboard is hidden when no listener is set or when the listener returns false; returning
        // true leaves it open.
        if (query != null && TextUtils.getTrimmedLength(query) > 0
                && (queryListener == null || !queryListener.onQueryTextSubmit(query.toString()))) {

            setImeVisibility(false);
        }
    }

    private void setImeVisibility(final boolean visible) {
        if (visible) {
            KeyboardUtils.showKeyboard(editText);
        } else {
            KeyboardUtils.hideKeyboard(editText);
        }
    }

    public void setTextChangedListener(TextWatcher textWatcher) {
        this.textWatcher = textWatcher;
    }

    public void setOnQueryTextListener(QueryTextListener listener) {
        queryListener = listener;
    }

    /**
     * Moves the cursor to the end of the new text. The submit check uses TextUtils.isEmpty, so "
     * " passes here, but submitQuery's trimmed check then ignores it.
     */
    public void setQuery(CharSequence query, boolean submit) {
        editText.setText(query);
        if (query != null) {
            editText.setSelection(editText.length());

        }

        if (submit && !TextUtils.isEmpty(query)) {
            submitQuery();
        }
    }

    @Override
    public void clearFocus() {
        clearingFocus = true;
        setImeVisibility(false);
        super.clearFocus();
        editText.clearFocus();
        clearingFocus = false;
    }
}
