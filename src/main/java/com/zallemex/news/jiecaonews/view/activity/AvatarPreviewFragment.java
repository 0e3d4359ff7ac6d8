/*
 * Shows one avatar full screen. newInstance puts the URL into the arguments bundle, onCreateView
 * reads it back for ImageOptions.display on the PhotoView, and a tap on the photo dismisses the
 * dialog.
 */
package com.zallemex.news.jiecaonews.view.activity;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.util.ImageOptions;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Full-screen dialog showing one avatar. Tapping the picture closes it.
 */
public class AvatarPreviewFragment extends DialogFragment {

    /**
     * The URL is kept in the arguments bundle, not in a field, so it is still there when the
     * system re-creates the fragment from its arguments.
     */
    public static AvatarPreviewFragment newInstance(String avatarUrl) {
        AvatarPreviewFragment fragment = new AvatarPreviewFragment();
        Bundle args = new Bundle();
        args.putString("avatarUrl", avatarUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs in onCreate, before the dialog is built, so the full-screen theme without a
        // title bar takes effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_normal_image_preview, container, false);
        // The layout's save button is set to GONE, so it is hidden and takes no space.
        view.findViewById(R.id.save).setVisibility(View.GONE);
        PhotoView photoView = (PhotoView) view.findViewById(R.id.photo_view);
        photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View v, float x, float y) {
                dismiss();
            }
        });
        // The fragment must come from newInstance; otherwise getArguments() is null here.
        ImageOptions.display(getArguments().getString("avatarUrl"), photoView, ImageOptions.defaultOptions());
        return view;
    }
}
