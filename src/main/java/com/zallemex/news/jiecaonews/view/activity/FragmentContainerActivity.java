package com.zallemex.news.jiecaonews.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.zallemex.news.jiecaonews.R;

/**
 * Hosts the fragment given to startWithFragment. The fragment is re-created here from its class
 * name and arguments, so it needs a public no-argument constructor.
 */
public class FragmentContainerActivity extends Base4RainbowActivity {

    private static final String EXTRA_FRAGMENT = "fragment";
    private static final String EXTRA_ARGS = "args";

    public static void startWithFragment(Context context, Fragment fragment) {
        Intent intent = new Intent(context, FragmentContainerActivity.class);
        intent.putExtra(EXTRA_FRAGMENT, fragment.getClass().getName());
        intent.putExtra(EXTRA_ARGS, fragment.getArguments());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        String name = getIntent().getStringExtra(EXTRA_FRAGMENT);
        if (name == null) {
            finish();
            return;
        }
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this, name, getIntent().getBundleExtra(EXTRA_ARGS));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The fragment's view exists from onStart on; a pager fragment told it is visible now
        // claims the tab strip and opens on its own default page.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            fragment.setUserVisibleHint(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getPageName2() {
        return FragmentContainerActivity.class.getSimpleName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fragment_container;
    }
}
