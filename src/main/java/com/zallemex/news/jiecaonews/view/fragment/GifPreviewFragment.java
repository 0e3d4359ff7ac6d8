/*
 * Full-screen GIF preview: onCreateView starts a background download of the URL given to
 * newInstance into a temp file, and the result is then shown in a GifImageView. Tapping the image
 * closes the host activity. The save button copies the downloaded temp file into jiecao/images on
 * external storage on a separate thread and reports the result through a Handler as a toast.
 * localPath is set only after a successful download, so saving does nothing before then.
 */
package com.zallemex.news.jiecaonews.view.fragment;

import com.zallemex.news.jiecaonews.util.view.dialog.LoadingDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.zallemex.news.jiecaonews.R;
import com.zallemex.news.jiecaonews.util.KeyboardUtils;
import com.zallemex.news.jiecaonews.util.ToastUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifPreviewFragment extends Fragment{

	@InjectView(R.id.gif_image_view)
	GifImageView mGifImageView; 
	
	private LoadingDialog progressDialog;
	
	private String localPath;
	
	/**
	 * Message codes the save thread sends to handler.
	 */
	private final int msgSaveSuccess = 1;
	private final int msgSaveFailed = 2;
	
	/**
	 * Created with no Looper argument, the handler runs on the thread that builds the fragment, so
	 * the toasts are shown there and not on the save thread.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msgSaveSuccess:
				ToastUtils.showTipLong(getActivity(), "图片已保存在存储卡jiecao目录下"); 
				break;
			case msgSaveFailed:
				ToastUtils.showTipLong(getActivity(), "图片保存失败!"); 
				break;
			}
		};
	};
	
	public GifPreviewFragment(){
		super();
	}
	
	/**
	 * The URL travels in the arguments bundle under "imageUrl", which onCreateView reads back.
	 */
	public static GifPreviewFragment newInstance(String imageUrl) {
		GifPreviewFragment f = new GifPreviewFragment();
        
		Bundle args = new Bundle();
        args.putString("imageUrl", imageUrl);
        f.setArguments(args); 
        
        return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so no container layout parameters are applied to the root.
		View inflate = inflater.inflate(R.layout.fragment_gif_preview, null);
		ButterKnife.inject(this, inflate);
		
		mGifImageView.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				closeFragment();
			}
			
		});
		
		// The download starts as soon as the view is created.
		String imageUrl = getArguments().getString("imageUrl");
		loadGif(imageUrl);
		
		return inflate;
	}
	
	private void showProgressDialog() {
        dismissProgressDialog();
        progressDialog = new LoadingDialog.Builder(getActivity())
                        .setSize(100)
                        .setBackgroundColor(Color.WHITE)
                        .setMessage("正在加载...").setTextColor(Color.DKGRAY)
                        .build();
        // Cancelling the loading dialog finishes the whole activity, not only this fragment.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				
				getActivity().finish();
			}
		});
        progressDialog.show();
    }
	
	private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
	
	private void loadGif(String imageUrl) {
		// Null or blank URLs skip the download, so no dialog appears and the image stays empty.
		if(imageUrl != null && !TextUtils.isEmpty(imageUrl.trim())){
			DownloadGifTask downloadTask = new DownloadGifTask();
			
			// Above API 11 the task runs on the thread pool executor instead of the default one.
			if(Build.VERSION.SDK_INT > 11){
				downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
			}else{
				downloadTask.execute(imageUrl);
			}
		}
	}
	
	@OnClick(R.id.btn_save)
	public void saveImage(){
		// Nothing happens until a download has set localPath, or when there is no external
		// storage.
		if(localPath != null && KeyboardUtils.hasExternalStorage()){
			new Thread(){
				public void run() {
					BufferedInputStream inStream = null;
					BufferedOutputStream outStream = null;
					try{
						inStream = new BufferedInputStream(new FileInputStream(localPath));
						
						File dir = new File(Environment.getExternalStorageDirectory(),"jiecao" + File.separator + "images");
						if(!dir.exists()){
							dir.mkdirs();
						}
						// The file name is the current time in milliseconds plus .gif, so each
						// save creates a new file.
						File imageFile = new File(dir, System.currentTimeMillis()+".gif");
						outStream = new BufferedOutputStream(new FileOutputStream(imageFile));
						byte[] buffer = new byte[8192];
						int readCount = 0;
						while((readCount = inStream.read(buffer)) != -1){
							outStream.write(buffer, 0, readCount);
						}
						
						outStream.close();
						// Success is reported only after the whole copy loop completes and the output is closed.
						handler.sendEmptyMessage(msgSaveSuccess);
					}catch(Exception e){
						// Any exception, including a missing temp file, reports failure.
						handler.sendEmptyMessage(msgSaveFailed);
						e.printStackTrace();
					}finally{
						try{
							if(inStream != null){
								inStream.close();
							}
							if(outStream != null){
								outStream.close();
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				};
			}.start();
		}
	}
	
	/**
	 * 后台下载GIF图片，当下载完图片，调用showGif()在GifImageView中显示
	 * */
	private class DownloadGifTask extends AsyncTask<String, Object, Object>{

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}
		
		@Override
		protected Object doInBackground(String... params) {
			return downloadGif(params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			showGif((String)result);
		}
		
		/**
		 * Writes the URL's bytes to temp.gif in the external cache directory, or to a private app
		 * file when that directory is unavailable, and returns the file path, or null after an I/O
		 * error. Each download overwrites the same temp.gif.
		 */
		protected String downloadGif(String...params){
			
			String url = params[0];
			FileOutputStream os = null;
			BufferedInputStream is = null;
			try {
				File tempFile = null;
				// 不管SD卡是否存在，我们先创建一个临时的文件用来存储我们下载的图片
				// 不然如果SD卡不存在,我们就不能显示图片了
				File cacheDir = getActivity().getExternalCacheDir();
				if (cacheDir != null && cacheDir.exists()) {
					tempFile = new File(cacheDir, "temp.gif");
					tempFile.createNewFile();
				}
				if (tempFile != null && tempFile.exists()) {
					os = new FileOutputStream(tempFile);
				} else {// 得不到缓存目录，再使用这个方法试试
					os = getActivity().openFileOutput("temp.gif", Context.MODE_PRIVATE);
					tempFile = getActivity().getFileStreamPath("temp.gif");
				}
				
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setDoInput(true);
				// Connect timeout of 30000 ms, that is 30 seconds.
				conn.setConnectTimeout(30000);
				conn.connect();
				is = new BufferedInputStream(conn.getInputStream());

				byte[] buffer = new byte[8192];
				int length = 0;
				while((length = is.read(buffer)) != -1){
					os.write(buffer, 0, length);
				}
				// The path is returned before finally closes both streams.
				return tempFile.getPath();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				try{
					if(is != null){
						is.close();
					}
					if(os != null){
						os.close();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			// Reached only after an IOException was caught.
			return null;
		}
		
		/**
		 * 从本地目录显示GIF图片
		 * */
		protected void showGif(String localPath){
			
			// The dialog is dismissed whether or not the download succeeded.
			dismissProgressDialog();
			
			// A null path from a failed download leaves the view empty and localPath unset, so
			// saving stays unavailable.
			if (localPath != null) {
				GifPreviewFragment.this.localPath = localPath;
				GifDrawable gifDrawable = null;
				try {
					gifDrawable = new GifDrawable(GifPreviewFragment.this.localPath);
					mGifImageView.setImageDrawable(gifDrawable);
				} catch (IOException e) {
					e.printStackTrace();
					if (isAdded()) {
						ToastUtils.showTipLong(getActivity(), getResources().getString(R.string.unsupport_img_type));
					}
					// A file that cannot be decoded closes the preview 1500 ms after the tip is
					// shown.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							closeFragment();
						}
					}, 1500);
				}
			}
		}
	}
	
	/**
	 * Finishes the host activity with a zoom-out exit animation, and does nothing when the
	 * fragment is detached.
	 */
	public void closeFragment() {
		if (getActivity() != null) {
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.zoom_out_alpha);
		}
	}
}
