/*
 * Shows a chat-style feedback thread read from FeedbackMessageDao and lets the user send text, a
 * picked image, or both. A send runs up to two independent requests: the text request and, when an
 * image is pending, a write to a cache file followed by an upload. Each request stores the
 * FeedbackMessage returned by the server in the DAO and reloads the adapter's cursor, so the list
 * is redrawn from the DAO rather than patched in place. While the screen is open, RefreshManager
 * polls every 10 seconds, and its listener reloads the list and scrolls to new items. On destroy,
 * polling either stops or slows to 60 seconds, depending on whether the latest message awaits a
 * reply.
 */
package com.wellatro.lastmile.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;
import com.wellatro.lastmile.ui.content.HipuWebViewActivity;
import com.wellatro.lastmile.ui.widgets.SimpleLoadingDialog;
import com.wellatro.lastmile.ui.widgets.SwipableVerticalLinearLayout;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.FeedbackAdapter;
import unnamed.FeedbackMessage;
import unnamed.FeedbackMessageDao;
import unnamed.Analytics;
import unnamed.RefreshManager;
import unnamed.Request;
import unnamed.RequestListener;
import unnamed.ToastUtil;
import unnamed.SendFeedbackTextRequest;
import unnamed.UploadFeedbackImageRequest;

public class FeedbackMessageActivity extends HipuBaseActivity {

	private EditText messageEditText;
	private ListView messageListView;
	private FeedbackAdapter messageAdapter;
	private TextView sendButton;
	private ImageView sendImageView;
	private ImageView sendImageMaskView;
	/**
	 * Image picked from the gallery but not yet uploaded. While it is non-null the send button
	 * stays enabled even with an empty text box, and it is cleared only after a successful upload.
	 */
	private Bitmap pendingBitmap;
	/**
	 * The preview popup and the dimming view added behind it; both are null whenever no preview is
	 * showing.
	 */
	private PopupWindow previewPopup;
	private View maskView;
	private SwipableVerticalLinearLayout swipeLayout;
	private SimpleLoadingDialog loadingDialog;
    /**
     * RefreshManager calls this on each poll. It reloads the cursor, and only when the manager
     * reports new items does it scroll to the last row and clear that flag, so later polls do not
     * scroll again.
     */
    private RefreshManager.RefreshListener refreshListener = new RefreshManager.RefreshListener() {

        @Override
        public void onRefresh() {
            if (messageAdapter != null) {
                messageAdapter.reloadCursor();
                if(RefreshManager.getInstance().hasNewItems()){
                    messageListView.smoothScrollToPosition(messageListView.getCount() - 1);
                    RefreshManager.getInstance().dismissNew();
                }
            }
        }
    };

    private FeedbackAdapter.ImageClickListener imageClickListener = new FeedbackAdapter.ImageClickListener() {

        @Override
        public void onImageClick(ImageView imv) {
            // Builds a fresh view holding the tapped thumbnail's drawable instead of moving the
            // list row's own ImageView into the popup.
            ImageView previewImageView = new ImageView(FeedbackMessageActivity.this);
            previewImageView.setImageDrawable(imv.getDrawable());
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            previewImageView.setBackgroundColor(Color.TRANSPARENT);
            previewImageView.setLayoutParams(params);
            previewImageView.setScaleType(ScaleType.CENTER_CROP);
            View root = getWindow().getDecorView();
            // The popup is 80% of the window in each direction; for example, a 1080x1920 decor
            // view gives an 864x1536 popup.
            previewPopup = new PopupWindow(previewImageView, (int) (root.getWidth() * 0.8F), (int) (root.getHeight() * 0.8F));
            previewPopup.setOutsideTouchable(true);
            previewPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.ch_button_bg));
            previewPopup.setFocusable(false);
            previewPopup.setTouchable(true);
            // Any touch the popup receives closes it and removes the mask. Returning true consumes
            // the event so it goes no further.
            previewPopup.setTouchInterceptor(new OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    dismissPreview();
                    return true;
                }
            });

            // The mask goes into the activity's decor view, while the popup shown next sits in its
            // own window above it.
            showPreviewMask();
            previewPopup.showAtLocation(root, Gravity.CENTER, 0, 0);
        }
    };

    /**
     * Decodes in two passes: the first reads only the image size, and the second decodes pixels in
     * RGB_565 at a power-of-two sample size. Returns null for an empty path, and BitmapFactory's
     * null when the file cannot be decoded.
     */
    private Bitmap decodeSampledBitmap(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return null;
		}

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inSampleSize = 1;
		BitmapFactory.decodeFile(filePath, options);

        // halve the sample until the longer side fits within 1024 px
        int inSampleSize = (options.outHeight > options.outWidth) ? options.outHeight : options.outWidth;
        // For a 4000x3000 image, the longer side goes 4000, 2000, 1000, so inSampleSize ends at 4
        // and the decoded bitmap is about 1000x750.
        while (inSampleSize > 1024) {
            inSampleSize = inSampleSize >> 1;
            options.inSampleSize = options.inSampleSize << 1;
        }

		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

		return bitmap;
	}

	public static void start(Activity activity) {
		if (activity == null || activity.isFinishing()) {
			return;
		}

		Intent intent = new Intent(activity, FeedbackMessageActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG to the cache file, then uploads that file. On
	 * success, the returned message is stored and the image slot is reset to the camera icon. When
	 * no message comes back, a toast is shown and the button is re-enabled. If the file cannot be
	 * opened or compressed, the upload is skipped and the code falls through to dismiss the dialog
	 * and re-enable the button.
	 */
	private void saveAndSendScreenshot(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}

		String screenshotPath = getScreenShotPath();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(screenshotPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		if (fos != null) {
			boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (saved) {
				UploadFeedbackImageRequest req = new UploadFeedbackImageRequest(screenshotPath, HipuApplication.getInstance().getClientInfo(), new RequestListener() {

					@Override
					public void onRequestFinished(Request request) {
						UploadFeedbackImageRequest req = (UploadFeedbackImageRequest) request;
						FeedbackMessage msg = req.getFeedbackMessage();
						if (msg != null) {
							FeedbackMessageDao.insert(msg);
							if (messageAdapter != null) {
								messageAdapter.reloadCursor();
							}
							// Scrolls after the reload so getCount already includes the new
							// message.
							messageListView.smoothScrollToPosition(messageListView.getCount() - 1);
							pendingBitmap = null;
							sendImageView.setImageResource(R.drawable.feedback_camera);
							sendImageView.setScaleType(ScaleType.CENTER_INSIDE);
							sendImageMaskView.setVisibility(View.GONE);
						} else {
							ToastUtil.show(R.string.communication_error, false);
							enableSendButton();
						}

						dismissLoadingDialog();
					}

					@Override
					public void onRequestStarted(Request request) {
					}

					@Override
					public void onCancel() {
					}
				}, null);
				req.execute();
				// Returning here leaves the loading dialog up until the request callback dismisses
				// it.
				return;
			}
		}
		dismissLoadingDialog();
		enableSendButton();
	}

	/**
	 * Sends the trimmed text of the input box as a feedback message, and does nothing when it is
	 * blank. On success, the message is stored, the list reloaded and the box cleared; the button
	 * stays disabled because the text watcher only disables it on empty text. On failure, a toast
	 * is shown and the button is re-enabled.
	 */
	private void registerTopReceiver() {
		String text = messageEditText.getText().toString().trim();
		if (!TextUtils.isEmpty(text)) {
			SendFeedbackTextRequest req = new SendFeedbackTextRequest(new RequestListener() {

				@Override
				public void onRequestFinished(Request request) {
					SendFeedbackTextRequest req = (SendFeedbackTextRequest) request;
					FeedbackMessage msg = req.getFeedbackMessage();
					if (msg != null) {
						FeedbackMessageDao.insert(msg);
						if (messageAdapter != null) {
							messageAdapter.reloadCursor();
						}
						messageListView.smoothScrollToPosition(messageListView.getCount() - 1);
						messageEditText.getText().clear();
					} else {
						ToastUtil.show(R.string.communication_error, false);
						enableSendButton();
					}
				}

				@Override
				public void onRequestStarted(Request request) {
				}

				@Override
				public void onCancel() {
				}
			}, null);
			// The text is captured before the request runs, so edits made while it is in flight
			// are not sent, yet success still clears whatever the box holds.
			req.setParams(text, HipuApplication.getInstance().getClientInfo());
			req.execute();
		}
	}

	/**
	 * Opens the system picker for any image type. The result comes back to onActivityResult under
	 * request code 23456, which must match the check there.
	 */
	private void unregisterTopReceiver() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, 23456);
	}

	/**
	 * Uses the external cache dir when external storage is mounted or, from Gingerbread on, when
	 * it is built in rather than removable. Otherwise it falls back to the internal cache dir.
	 */
	private String getCacheDirPath() {
		String path;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
				path = getExternalCacheDir().getPath();
			} else {
				path = getCacheDir().getPath();
			}
		} else {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				path = getExternalCacheDir().getPath();
			} else {
				path = getCacheDir().getPath();
			}
		}
		return path;
	}

	private String getScreenShotPath() {
		// The file name is fixed, so each image upload overwrites the previous file.
		return getCacheDirPath() + "/screen_shot.jpg";
	}

	/**
	 * Dismisses any existing dialog first, so loadingDialog tracks at most one dialog.
	 */
	private void showLoadingDialog() {
		dismissLoadingDialog();
		loadingDialog = new SimpleLoadingDialog(this, R.style.SimpleLoadingDialog);
		loadingDialog.show();
	}

	private void dismissLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * Colours follow HipuApplication's app-wide night mode flag; the disabled colours are set in
	 * disableSendButton.
	 */
	private void enableSendButton() {
		sendButton.setEnabled(true);

		if (HipuApplication.getInstance().nightMode) {
			sendButton.setTextColor(getResources().getColor(R.color.setting_title_text_button_nt));
		} else {
			sendButton.setTextColor(getResources().getColor(R.color.setting_title_text_button));
		}
	}

	private void disableSendButton() {
		sendButton.setEnabled(false);

		if (HipuApplication.getInstance().nightMode) {
			sendButton.setTextColor(getResources().getColor(R.color.content_other_text_nt));
		} else {
			sendButton.setTextColor(getResources().getColor(R.color.content_other_text));
		}
	}

	/**
	 * Does nothing when no preview is open, so onDestroy can call it without checking.
	 */
	private void dismissPreview() {
		if (previewPopup != null) {
			previewPopup.dismiss();
			removePreviewMask();
			previewPopup = null;
		}
	}

    private void showPreviewMask() {
        // Removes any earlier mask first, so repeated previews never stack dim layers.
        removePreviewMask();

        maskView = new View(this);
        // Black with alpha 0x5B (91 of 255, about 36% opacity) over the whole decor view.
        maskView.setBackgroundColor(0x5B000000);
        ((ViewGroup) getWindow().getDecorView()).addView(maskView);
    }

    private void removePreviewMask() {
        if (maskView != null) {
            ((ViewGroup) getWindow().getDecorView()).removeView(maskView);
            maskView = null;
        }
    }

	private void hideKeyboard() {
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
	}

	/**
	 * Returns early when there is neither text nor a pending image. The text step is always called
	 * and skips itself when the box is blank, and the image upload runs alongside it. Sending both
	 * therefore produces two separate messages, and only the image path shows the loading dialog.
	 */
	private void onSend() {
		if (TextUtils.isEmpty(messageEditText.getText().toString().trim()) && pendingBitmap == null) {
			return;
		}

		disableSendButton();
		registerTopReceiver();

		if (pendingBitmap != null) {
			showLoadingDialog();
			saveAndSendScreenshot(pendingBitmap);
		}

		// Logged once per accepted send, before either request finishes.
		Analytics.logEvent("sendFeedback");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 23456 && resultCode == Activity.RESULT_OK) {
			if (data == null) {
				return;
			}

			Uri selectedImage = data.getData();
			if (selectedImage == null) {
				return;
			}

			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);

			if (cursor != null) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				// A column index of -1 means the provider exposes no file path column for this
				// Uri.
				if (columnIndex == -1) {
					cursor.close();
					return;
				}
				if (cursor.moveToFirst()) {
					String picturePath = cursor.getString(columnIndex);
					cursor.close();

					pendingBitmap = decodeSampledBitmap(picturePath);

					if (pendingBitmap != null) {
						sendImageView.setImageBitmap(pendingBitmap);
						sendImageView.setScaleType(ScaleType.CENTER_CROP);
						sendImageMaskView.setVisibility(View.VISIBLE);

						// An image alone is enough to send, so the button is enabled even when the
						// text box is empty.
						enableSendButton();
					}
				} else {
					cursor.close();
				}
			}
		}
	}

	public void onBack(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Replaces the exit animation so the screen slides out to the right.
		overridePendingTransition(0, R.anim.slide_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		pageName = "uiFeedbackMessage";
		super.onCreate(savedInstanceState);

		if (nightMode) {
			// When setMiuiStatusBarTransparent reports success, the decor background is painted
			// with the navigation bar colour for the current mode.
			if (HipuApplication.setMiuiStatusBarTransparent(this, false)) {
				getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.navi_bar_bg_nt));
			}
		} else {
			if (HipuApplication.setMiuiStatusBarTransparent(this, true)) {
				getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.navi_bar_bg));
			}
		}

		View rootLayout = getWindow().getDecorView().findViewById(android.R.id.content);
		rootLayout.setPadding(0, 0, 0, 0);

		if (HipuApplication.getInstance().nightMode) {
			setContentView(R.layout.feedback_message_nt);
		} else {
			setContentView(R.layout.feedback_message);
		}

		swipeLayout = (SwipableVerticalLinearLayout) findViewById(R.id.feedback_container);
		// Swipe-back goes through onBack, so it gets the same exit animation as the back key.
		swipeLayout.setOnSwipingListener(new SwipableVerticalLinearLayout.OnSwipingListener() {

			@Override
			public void onSwipeBack() {
				onBack(null);
			}

			@Override
			public void onSwipeStart() {
			}

			@Override
			public void onSwipeEnd() {
			}
		});

		findViewById(R.id.txv_faq).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FeedbackMessageActivity.this, HipuWebViewActivity.class);
				intent.putExtra("url", "http://m.app.example/help");
				startActivity(intent);
				Analytics.logEvent("feedbackFaq");
			}
		});

		sendButton = (TextView) findViewById(R.id.txv_send);
		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onSend();
			}
		});

		sendImageView = (ImageView) findViewById(R.id.imv_send_image);
		sendImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				unregisterTopReceiver();
			}
		});

		sendImageMaskView = (ImageView) findViewById(R.id.imv_send_image_mask);

		messageEditText = (EditText) findViewById(R.id.edt_text);
		// Non-blank text enables sending. Blank text disables it only when no image is pending,
		// which matches the emptiness check in onSend.
		messageEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!TextUtils.isEmpty(s.toString().trim())) {
					enableSendButton();
				} else {
					if (pendingBitmap == null) {
						disableSendButton();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Each touch schedules a jump to the last row 200 ms later. Returning false lets the
		// EditText still handle the same touch for focus and cursor placement.
		messageEditText.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				messageListView.postDelayed(new Runnable() {

					@Override
					public void run() {
						messageListView.setSelection(messageListView.getCount() - 1);
					}
				}, 200);

				return false;
			}
		});
		messageListView = (ListView) findViewById(R.id.lsv_message);
		// The adapter is backed by a cursor over all stored messages, and the list starts at the
		// newest row.
		messageAdapter = new FeedbackAdapter(this, FeedbackMessageDao.queryAll());
		messageAdapter.setImageClickListener(imageClickListener);
		messageListView.setAdapter(messageAdapter);
		messageListView.setSelection(messageListView.getCount() - 1);
		messageListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The keyboard is hidden only for finger scrolls and flings, not when the scroll
				// state returns to idle.
				if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollState == OnScrollListener.SCROLL_STATE_FLING) {
					hideKeyboard();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

        RefreshManager.getInstance().addListener(refreshListener);
        RefreshManager.getInstance().setRefreshInterval(10000L);
        RefreshManager.getInstance().start();
		// Clears any pending new-item flag, since the list already opens at the bottom.
		RefreshManager.getInstance().dismissNew();
	
		Analytics.logEvent("PageFeedback");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

        RefreshManager.getInstance().removeListener(refreshListener);
		// Polling stops only when a latest message exists and is not awaiting a reply. When none
		// is stored or a reply is awaited, polling continues at 60 seconds after the screen
		// closes.
		FeedbackMessage latestFeedback = FeedbackMessageDao.getLatest();
		if (latestFeedback != null && !latestFeedback.isAwaitingReply()) {
			RefreshManager.getInstance().stop();
		} else {
            RefreshManager.getInstance().setRefreshInterval(60000L);
		}

		// Closes any open preview together with its mask.
		dismissPreview();
	}
}
