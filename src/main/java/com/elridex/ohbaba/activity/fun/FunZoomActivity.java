/*
 * Shows a bitmap held in FunContentActivity.zoomDrawable full screen, with multi-touch zoom
 * handled by MulitPointTouchListener. The save button writes that same bitmap into a "myimage"
 * folder under Ohbabad.ROOTPATH. The file name is the last path segment of the "imageUrl" extra.
 * Saving is posted as a Runnable to a Handler made with the activity, so the write runs on the
 * main thread after the click returns.
 */
package com.elridex.ohbaba.activity.fun;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.elridex.ohbaba.Ohbabad;
import com.elridex.ohbaba.R;
import com.mobclick.android.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FunZoomActivity extends Activity implements View.OnClickListener {
	
	/**
	 * After onCreate this holds only the file name, not the whole URL.
	 */
	private String imageUrl = null;		// 图片名
	private ImageView imageView;		// 放大的图片
	private Button back;				// 返回按钮
	private Button save;				// 保存按钮
	private String pic_dir = Ohbabad.ROOTPATH + "/" + "myimage";	// 图片目录名
	
	private Handler handler = new Handler();
	/**
	 * Replaced with a new Runnable on each save press.
	 */
	private Runnable runnable = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); // 设置成全屏
		setContentView(R.layout.fun_zoom);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
			if (bundle.containsKey("imageUrl")) {
				imageUrl = bundle.getString("imageUrl");
				if (imageUrl != null)
					imageUrl = imageUrl.substring(imageUrl.lastIndexOf("/") + 1); // 截取图片名字
			}

		imageView = (ImageView) findViewById(R.id.fun_zoom_imageView);

		// 显示放大的图片
		imageView.setImageBitmap(FunContentActivity.zoomDrawable);
		// 实现多点触摸缩放
		imageView.setOnTouchListener(new MulitPointTouchListener());

		back = (Button) findViewById(R.id.fun_zoom_back_btn);
		save = (Button) findViewById(R.id.fun_zoom_save_btn);
		back.setOnClickListener(this);
		save.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.fun_zoom_back_btn:
				finish();
				break;
			case R.id.fun_zoom_save_btn:
				runnable = new Runnable() {
					@Override
					public void run() {
						// 保存到SDcard
						try {
							// 完整的文件名
							String fullPathName = pic_dir + "/" + imageUrl;
							saveImageToSDcard(FunContentActivity.zoomDrawable, fullPathName);
						} catch (IOException e) {
							e.printStackTrace();
							// Any IOException from creating or writing the file ends here as a
							// failure toast.
							Toast.makeText(getApplicationContext(), "图片保存失败", Toast.LENGTH_SHORT).show();
						}
					}
				};
				handler.post(runnable);
				
				break;
		}
	}

	// 保存到SDcard的函数
	private void saveImageToSDcard(Bitmap bmpFile, String fullPathName)
			throws IOException {

		File file = new File(pic_dir);
		// If the folder cannot be made, createNewFile below throws IOException, which the caller
		// turns into the failure toast.
		if (!file.exists()) {
			file.mkdirs();
		}
		File f = new File(fullPathName);
		// A lowercase copy of the path picks the format by extension. A name ending in neither
		// jpg nor jpeg (png, gif, a URL with a query) is written as PNG.
		String littleFileName = new String(fullPathName);

		// createNewFile returns false when the file already exists, so an earlier save is never
		// overwritten; the else branch only reports it.
		if (f.createNewFile()) {
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(f));
			try {
				littleFileName = littleFileName.toLowerCase();
				if (littleFileName.endsWith("jpg") || littleFileName.endsWith("jpeg")) {
					// Quality 100 is the best JPEG setting; the PNG branch is lossless and ignores
					// the quality argument.
					bmpFile.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				} else {
					bmpFile.compress(Bitmap.CompressFormat.PNG, 100, bos);
				}

				bos.flush();
			} finally {
				bos.close();
			}

			Toast.makeText(getApplicationContext(), "图片保存在根目录的/ohbaba/myimage", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), "文件已经存在", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	protected void onResume() {

		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {

		super.onPause();
		MobclickAgent.onPause(this);
	}
}
