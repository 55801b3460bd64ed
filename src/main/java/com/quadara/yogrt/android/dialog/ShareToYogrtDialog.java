/*
 * Shows a dialog with share text and an optional image, and runs a callback when the share button
 * is pressed. Callers use the four-argument show, which stores the path, text and callback in
 * fields before the fragment is shown. onCreateView later reads those fields to fill the layout,
 * so they must be set first.
 */
package com.quadara.yogrt.android.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadara.yogrt.android.fragment.BaseDialogFragment;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.ImageFileUtils;

import java.io.File;

public class ShareToYogrtDialog extends BaseDialogFragment {
	private String mImagePath;
	private String mContent;

	private DialogCallback dialogCallback;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.yoplay_dialog_sharetoyogrt, container);

		((TextView)view.findViewById(R.id.sharetoyogrt_content)).setText(mContent);
		// The image is decoded only for a non-empty path, and this happens on the calling thread
		// while the view is built.
		if (!TextUtils.isEmpty(mImagePath))
			((ImageView)view.findViewById(R.id.sharetoyogrt_image)).setImageBitmap(ImageFileUtils.getBitmap(new File(mImagePath)));

		view.findViewById(R.id.sharetoyogrt_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback is optional. The dialog closes after a click either way.
				if (dialogCallback != null)
					dialogCallback.onClick(ShareToYogrtDialog.this);
				dismiss();
			}
		});
		return view;
	}

	public void show(FragmentManager manager, String imagePath, String content, DialogCallback dialogCallback) {
		mImagePath = imagePath;
		mContent = content;
		this.dialogCallback = dialogCallback;
		// The fragment is added with an empty tag.
		show(manager, "");
	}
}
