/*
 * Lets the user pick channels grouped by role, one role page at a time. onCreate finds the views
 * and calls loadRoles, whose request callback keeps the role groups only if each has a name and at
 * least eight channels, then builds the first page through unregisterTopReceiver; otherwise it
 * shows a network error and finishes. Buttons and swipes call slideRole, which uses the
 * isAnimating flag to let one switch run at a time while animateRoleSwitch slides the channel
 * grid, moves the role icon around the earth image and crossfades the earth. Selections live in
 * each Channel's selected flag, which drives the booked list, the finish button state, the
 * back-press dialog and onRoleFinish, which subscribes to the newly chosen channels.
 */
package com.wellatro.lastmile.ui.guide;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;
import com.wellatro.lastmile.ui.HipuBaseActivity;
import com.wellatro.lastmile.ui.widgets.SimpleDialog;
import com.wellatro.lastmile.ui.widgets.SimpleLoadingDialog;
import com.wellatro.lastmile.ui.widgets.SwipableVerticalLinearLayout;
import com.wellatro.lastmile.ui.widgets.SwipableVerticalLinearLayout.OnSwipingListener;

import java.util.ArrayList;
import java.util.List;

import unnamed.AccountManager;
import unnamed.Analytics;
import unnamed.Channel;
import unnamed.ChannelGridAdapter;
import unnamed.ChannelManager;
import unnamed.ChannelSubscriptionStore;
import unnamed.RoleGroup;
import unnamed.RoleListRequest;
import unnamed.RoleStyle;
import unnamed.Task;
import unnamed.TaskListener;
import unnamed.ToastUtil;

public class PickChannelByRoleActivity extends HipuBaseActivity
{
	private static final String TAG = PickChannelByRoleActivity.class.getSimpleName();

	/**
	 * Screen size and density are read once when the activity object is constructed; density
	 * converts dp constants such as 15, 234 and leaveSpace to pixels, e.g. 234 at density 3.0
	 * gives 702 px of grid height.
	 */
	private int screenWidth = HipuApplication.getInstance().getDisplayMetrics2().widthPixels;
	private int screenHeight = HipuApplication.getInstance().getDisplayMetrics2().heightPixels;
	private float density = HipuApplication.getInstance().getDisplayMetrics2().density;
	/**
	 * Index into roleGroups of the page shown; advanceIndex wraps it so it stays between 0 and
	 * size minus one.
	 */
	private int currentIndex = 0;

	/**
	 * True from slideRole until a switch animation ends; further slide requests are ignored
	 * meanwhile.
	 */
	private boolean isAnimating = false;
	private ImageView earthView;
	/**
	 * Intrinsic height of the earth drawable read in onCreate; half of it is the icon's bottom
	 * margin and a quarter is the vertical travel of icon animations.
	 */
	private int earthHeight;
	/**
	 * Role icon above the earth; null when addEarthIcon found it too tall to fit, in which case
	 * animateEarthIcon does nothing.
	 */
	private ImageView currentIcon;
	private TextView titleView;
	private RelativeLayout roleContainer;
	/**
	 * Multiplied by density in addEarthIcon and subtracted from the screen height to give the room
	 * an icon may use.
	 */
	private int leaveSpace = 277;
	// 当前显示的GridView
	private View currentGridView;
	private View leftButton;
	private View rightButton;
	private TextView finishButton;
	private TextView pageNumberView;
	private GridView channelGrid;

	/**
	 * Filled by the role list request; each Channel's selected flag inside it is the only record
	 * of the user's picks.
	 */
	private List<RoleGroup> roleGroups;
	private SimpleLoadingDialog loadingDialog;

	/**
	 * 设置当前地球图片为id对应的图片
	 */
	private void setEarthImage(int imageId) {
		earthView.setImageResource(imageId);
	}

	/**
	 * 把地球移动到上面或者下面
	 * 
	 * @param newIcon 动画最后，显示在底部的最新icon
	 * @param isUp 是否是往上移动
	 */
	private void animateEarthIcon(int newIcon, final boolean isUp) {
		// Old and new icons move on mirrored paths: with isUp the old one leaves to the left and
		// the new one enters from the right, both offset by a quarter of the earth height, so they
		// appear to turn around the earth.
		if (currentIcon != null) {
			AnimationSet currentAnimation = new AnimationSet(true);
			if (isUp) {
				// Horizontal travel is half the screen plus one and a half icon widths, so the
				// icon fully leaves the screen; with width 1080 and a 100 px icon, tx = -(540 +
				// 150) = -690.
				int tx = -(screenWidth / 2 + 3 * currentIcon.getDrawable().getIntrinsicWidth() / 2);
				int ty = earthHeight / 4;
				currentAnimation.addAnimation(new TranslateAnimation(0, tx, 0, ty));
				currentAnimation.addAnimation(new RotateAnimation(0, -22.5f));
			} else {
				int tx = (screenWidth / 2 + 3 * currentIcon.getDrawable().getIntrinsicWidth() / 2);
				int ty = earthHeight / 4;
				currentAnimation.addAnimation(new TranslateAnimation(0, tx, 0, ty));
				currentAnimation.addAnimation(new RotateAnimation(0, 11.25f));
			}
			currentAnimation.setDuration(500);
			currentAnimation.setInterpolator(new DecelerateInterpolator(1));
			currentAnimation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// This set has no fill-after, so the icon is hidden at the end rather than
					// left to snap back to its start spot.
					currentIcon.setVisibility(View.GONE);
				}
			});
			currentIcon.startAnimation(currentAnimation);
			// The incoming icon gets the same layout rules and bottom margin that addEarthIcon
			// uses, so it ends where the old one began.
			final ImageView newIconView = new ImageView(this);
			newIconView.setImageResource(newIcon);
			newIconView.setClickable(false);
			newIconView.setBackgroundColor(0x00000000);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.setMargins(0, 0, 0, earthHeight / 2);
			roleContainer.addView(newIconView, params);
			AnimationSet animationSet = new AnimationSet(true);
			if (isUp) {
				int tx = (screenWidth / 2 + 3 * newIconView.getDrawable().getIntrinsicWidth() / 2);
				int ty = earthHeight / 4;
				animationSet.addAnimation(new TranslateAnimation(tx, 0, ty, 0));
				animationSet.addAnimation(new RotateAnimation(22.5f, 0));
			} else {
				int tx = -(screenWidth / 2 + 3 * newIconView.getDrawable().getIntrinsicWidth() / 2);
				int ty = earthHeight / 4;
				animationSet.addAnimation(new TranslateAnimation(tx, 0, ty, 0));
				animationSet.addAnimation(new RotateAnimation(-22.5f, 0));
			}
			animationSet.setDuration(500);
			animationSet.setInterpolator(new DecelerateInterpolator(1));
			// Keeps the final, zero-offset transform applied after the animation ends.
			animationSet.setFillAfter(true);
			animationSet.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The guard is cleared here as well as by the grid animation in
					// animateRoleSwitch, which has the same 500 ms duration.
					isAnimating = false;
					final View oldIconView = currentIcon;
					// Removal is posted with a 10 ms delay rather than done inside the listener,
					// so it runs after this animation callback returns.
					roleContainer.postDelayed(new Runnable() {

						@Override
						public void run() {
							roleContainer.removeView(oldIconView);
						}
					}, 10);
					// From here on the new view is the one the next switch animates out.
					currentIcon = newIconView;
					roleContainer.requestFocus();
				}
			});
			newIconView.startAnimation(animationSet);
		}
	}

	/**
	 * Starts the activity only from a live caller; the slide_in_right enter transition pairs with
	 * slide_out_right used when backing out.
	 */
	public static void launch(Activity activity) {
		if (activity != null && !activity.isFinishing()) {
			Intent intent = new Intent(activity, PickChannelByRoleActivity.class);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_in_right, 0);
		}
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Flips the clicked channel's flag in the shared role group data, then swaps which of
			// the two face views is visible to mirror it.
			Channel channel = ((ChannelGridAdapter) parent.getAdapter()).getChannel(position);
			channel.selected = !channel.selected;
			View selectedImage = view.findViewById(R.id.face_not_selected);
			View selectedDeco = view.findViewById(R.id.face_selected);
			if (channel.selected) {
				selectedImage.setVisibility(View.INVISIBLE);
				selectedDeco.setVisibility(View.VISIBLE);
			} else {
				selectedImage.setVisibility(View.VISIBLE);
				selectedDeco.setVisibility(View.INVISIBLE);
			}
			// Refreshes the booked text of the grid on screen and then the finish button, since
			// the total selected count may have crossed zero.
			updateBookedList(currentGridView, roleGroups.get(currentIndex));
			registerTopReceiver();
		}
	};

	/**
	 * Builds the booked text from the role's selected channels in list order: with A and C
	 * selected it is the prefix followed by "A, C"; with none selected the prefix is deleted too
	 * and the text is empty. The text color comes from the role's style.
	 */
	private void updateBookedList(View view, RoleGroup currentRole) {
		TextView txvBookedList = (TextView) view.findViewById(R.id.txv_booked_list);
		StringBuilder sbBookedList = new StringBuilder();
		sbBookedList.append(getString(R.string.select_interest_role_book_prefix));
		int count = 0;

		for (Channel selectedChannel : currentRole.channels) {
			if (selectedChannel.selected) {
				if (count == 0) {
					sbBookedList.append(selectedChannel.name);
				} else {
					sbBookedList.append(", ").append(selectedChannel.name);
				}
				count++;
			}
		}
		if (count == 0) {
			sbBookedList.delete(0, sbBookedList.length());
		}
		txvBookedList.setText(sbBookedList.toString());
		RoleStyle style = RoleStyle.fromRole(currentRole.roleName);
		txvBookedList.setTextColor(getResources().getColor(style.colorRes));
	}

	private void slideRole(final boolean isUp) {
		if (!isAnimating) {
			isAnimating = true;
			animateRoleSwitch(isUp);
		}
	}

	/**
	 * Builds the first grid only; later pages are created in animateRoleSwitch. The card
	 * background passed to the adapter is the role style's color resource.
	 */
	private void showChannelGrid(int cardBackground) {
		View currentGrid = LayoutInflater.from(PickChannelByRoleActivity.this).inflate(R.layout.role_channel_grid, roleContainer, false);
		LayoutParams params = (LayoutParams) currentGrid.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.width = LayoutParams.MATCH_PARENT;
		// Fixed 234 dp height, the same value animateRoleSwitch uses for later grids.
		params.height = (int) (234 * density);
		roleContainer.addView(currentGrid, params);
		currentGridView = currentGrid;

		channelGrid = (GridView) currentGridView.findViewById(R.id.gdv_channel_list);
		if (roleGroups != null && currentIndex < roleGroups.size()) {
			ChannelGridAdapter adapter = new ChannelGridAdapter(this, roleGroups.get(currentIndex).channels, cardBackground);
			channelGrid.setAdapter(adapter);
		}
		channelGrid.setOnItemClickListener(onItemClickListener);
		updateBookedList(currentGridView, roleGroups.get(currentIndex));
	}

	// 旧的GridView滑出消失，新的GridView滑入出现，同时切换图标和地球
	private void animateRoleSwitch(final boolean isUp) {
		TranslateAnimation translateAnimationOld;

		// advanceIndex runs first, so currentIndex and the style below already belong to the page
		// being shown.
		RoleGroup currentRoleGroup = advanceIndex(isUp);
		RoleStyle currentRoleStyle = RoleStyle.fromRole(currentRoleGroup.roleName);

		int dy = 0;
		// Both grids are offset 15 dp vertically while sliding, the old one moving down as it
		// leaves and the new one rising into place.
		dy = (int) (15 * density);
		if (isUp) {
			// With isUp the old grid exits to the left and the new one enters from the right;
			// otherwise the directions mirror.
			translateAnimationOld = new TranslateAnimation(0, -screenWidth, 0, dy);
		} else {
			translateAnimationOld = new TranslateAnimation(0, screenWidth, 0, dy);
		}
		translateAnimationOld.setDuration(500);
		translateAnimationOld.setInterpolator(new DecelerateInterpolator(1));
		final View oldGrid = currentGridView;

		translateAnimationOld.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				oldGrid.setVisibility(View.GONE);
			}
		});
		oldGrid.startAnimation(translateAnimationOld);
		TranslateAnimation translateAnimationNew;
		final View newChannelGridView = LayoutInflater.from(PickChannelByRoleActivity.this).inflate(R.layout.role_channel_grid, roleContainer, false);
		LayoutParams params = (LayoutParams) newChannelGridView.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Width is the screen width in pixels here, whereas the first grid uses MATCH_PARENT.
		params.width = screenWidth;
		params.height = (int) (234 * density);
		roleContainer.addView(newChannelGridView, params);
		GridView newGridView = (GridView) newChannelGridView.findViewById(R.id.gdv_channel_list);

		// A group without channels gets no adapter and no booked text, though groups that passed
		// hasCompleteRoles all have at least eight.
		if (currentRoleGroup.channels != null) {
			newGridView.setAdapter(new ChannelGridAdapter(this, currentRoleGroup.channels, currentRoleStyle.colorRes));
			updateBookedList(newChannelGridView, currentRoleGroup);
		}

		if (isUp) {
			translateAnimationNew = new TranslateAnimation(screenWidth, 0, dy, 0);
		}
		else {
			translateAnimationNew = new TranslateAnimation(-screenWidth, 0, dy, 0);
		}
		translateAnimationNew.setDuration(500);
		translateAnimationNew.setInterpolator(new DecelerateInterpolator(1));
		translateAnimationNew.setFillAfter(true);
		translateAnimationNew.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				isAnimating = false;
				roleContainer.postDelayed(new Runnable() {

					@Override
					public void run() {
						roleContainer.removeView(oldGrid);
					}
				}, 10);
				// Only when the slide ends does the new grid become current and receive the click
				// listener, so its items ignore taps during the slide.
				currentGridView = newChannelGridView;
				channelGrid = (GridView) currentGridView.findViewById(R.id.gdv_channel_list);
				channelGrid.setOnItemClickListener(onItemClickListener);
				updateBookedList(currentGridView, roleGroups.get(currentIndex));
				roleContainer.requestFocus();
				// The page label is one based: index 0 of four groups reads "1/4".
				pageNumberView.setText(currentIndex + 1 + "/" + roleGroups.size());
			}
		});
		newChannelGridView.startAnimation(translateAnimationNew);
		// The icon move and earth crossfade start together with the grid slides and share their
		// 500 ms length.
		animateEarthIcon(currentRoleStyle.iconRes, isUp);
		crossfadeEarth(currentRoleStyle.earthRes);
	}

	/**
	 * Moves one page forward with isUp and back otherwise, wrapping at both ends: with four
	 * groups, index 3 goes to 0 going up, and index 0 goes to 3 going down. Requires a non-empty
	 * roleGroups.
	 */
	private RoleGroup advanceIndex(boolean isUp) {
		if (isUp) {
			currentIndex += 1;
			if (currentIndex >= roleGroups.size()) {
				currentIndex = 0;
			}
		}
		else {
			currentIndex -= 1;
			if (currentIndex < 0) {
				currentIndex = roleGroups.size() - 1;
			}
		}
		return roleGroups.get(currentIndex);
	}

	/**展示第一个role group
	 * 
	 */
	private void unregisterTopReceiver() {
		// Starts on the last group, then the delayed slideRole(true) below wraps the index to 0,
		// so the first group slides in half a second after the page appears.
		currentIndex = roleGroups.size() - 1;	//Preset
		RoleStyle firstRoleStyle = RoleStyle.fromRole(roleGroups.get(currentIndex).roleName);
		addEarthIcon(firstRoleStyle.iconRes);
		setEarthImage(firstRoleStyle.earthRes);
		showChannelGrid(firstRoleStyle.colorRes);
		registerTopReceiver();
		pageNumberView.setText(currentIndex + 1 + "/" + roleGroups.size());
		// The left button moves forward (isUp true) and the right button backward; both log the
		// same analytics event.
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				slideRole(true);
				Analytics.onEvent("selectRoleClick");
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				slideRole(false);
				Analytics.onEvent("selectRoleClick");
			}
		});
		roleContainer.postDelayed(new Runnable() {
			@Override
			public void run() {
				slideRole(true);
			}
		}, 500);
	}

	/**
	 * Places the first icon centered above the bottom edge, raised by half the earth height. If
	 * that margin plus the icon's height exceeds the screen height less leaveSpace dp, no icon is
	 * added and currentIcon stays null for the rest of the activity, since animateEarthIcon only
	 * replaces a non-null icon.
	 */
	private void addEarthIcon(int icon) {
		currentIcon = new ImageView(this);
		currentIcon.setClickable(false);
		currentIcon.setImageResource(icon);
		currentIcon.setBackgroundColor(0x00000000);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		int bottomMargin = earthHeight / 2;
		params.setMargins(0, 0, 0, bottomMargin);
		int leftSpace = (int) (leaveSpace * density);
		if (bottomMargin + currentIcon.getDrawable().getIntrinsicHeight() > screenHeight - leftSpace) {
			currentIcon = null;
		} else {
			roleContainer.addView(currentIcon, params);
		}
	}

	/**
	 * Fades the current earth out and a new one in over 500 ms. The new view reuses the old view's
	 * LayoutParams and is inserted at child index 0, so it sits behind the grids and icons.
	 * earthView is swapped to it only when its fade ends, and the old view is removed on a 10 ms
	 * posted delay.
	 */
	private void crossfadeEarth(int icon) {
		AlphaAnimation alphaAnimationOld = new AlphaAnimation(1.0f, 0.0f);
		final ImageView fadingEarthView = earthView;
		alphaAnimationOld.setDuration(500);
		alphaAnimationOld.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				fadingEarthView.setVisibility(View.GONE);
			}
		});
		earthView.startAnimation(alphaAnimationOld);

		LayoutParams params = (LayoutParams) earthView.getLayoutParams();

		final ImageView newEarthIconView = new ImageView(this);
		newEarthIconView.setScaleType(ScaleType.FIT_XY);
		newEarthIconView.setImageResource(icon);
		roleContainer.addView(newEarthIconView, 0, params);
		AlphaAnimation alphaAnimationNew = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimationNew.setDuration(500);
		alphaAnimationNew.setFillAfter(true);
		alphaAnimationNew.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				final View oldEarthView = earthView;
				earthView = newEarthIconView;
				roleContainer.postDelayed(new Runnable() {

					@Override
					public void run() {
						roleContainer.removeView(oldEarthView);
					}
				}, 10);
			}
		});
		newEarthIconView.startAnimation(alphaAnimationNew);
	}

	/**
	 * 判断是不是拿到完整的role group，也就是每个角色是不是全部都有data
	 */
	private boolean hasCompleteRoles() {
		// False for a null or empty list, or when any group lacks a name or has fewer than eight
		// channels; loadRoles treats that like a failed request.
		if (roleGroups != null && !roleGroups.isEmpty()) {
			for (RoleGroup roleGroup : roleGroups) {
				if (TextUtils.isEmpty(roleGroup.roleName) || roleGroup.channels == null || roleGroup.channels.size() < 8)
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * 没有选中任何channel的时候，禁掉完成按钮
	 */
	public void registerTopReceiver() {
		// Counts picks across every role, not just the shown one, so a pick on another page keeps
		// the button enabled. Colors follow the night mode flag, and the title is set to the same
		// string on each call.
		int numOfChannelsSelected = countSelected();
		if (numOfChannelsSelected == 0) {
			if (nightMode)
				finishButton.setTextColor(getResources().getColor(R.color.content_other_text_nt));
			else
				finishButton.setTextColor(getResources().getColor(R.color.content_other_text));
			finishButton.setEnabled(false);
		} else {
			if (nightMode)
				finishButton.setTextColor(getResources().getColor(R.color.setting_title_text_button_nt));
			else
				finishButton.setTextColor(getResources().getColor(R.color.setting_title_text_button));

			finishButton.setEnabled(true);
		}
		titleView.setText(getString(R.string.select_interest_role));
	}

	/**
	 * 返回所有被选中的channel数量
	 */
	private int countSelected() {
		// Returns 0 while roleGroups is still null, before the request has finished.
		int numOfChannelsSelected = 0;
		if (roleGroups != null) {
			for (RoleGroup rg : roleGroups) {
				for (Channel channel : rg.channels) {
					if (channel.selected) {
						numOfChannelsSelected += 1;
					}
				}
			}
		}
		return numOfChannelsSelected;
	}

	// 获取角色组
	private void loadRoles() {
		// The callback reports a network error and finishes the activity both when the request
		// fails and when the data is incomplete; the loading dialog is dismissed in either case.
		RoleListRequest roleGroupRequest = new RoleListRequest(new TaskListener() {
			@Override
			public void onTaskStarted(Task task) {
			}

			@Override
			public void onTaskFinished(Task task) {
				RoleListRequest req = (RoleListRequest) task;
				boolean success = req.getApiResult().isSuccessful();
				if (success) {
					roleGroups = req.getRoleGroups();
					if (!hasCompleteRoles()) {
						success = false;
					}
				}
				if (success) {
					unregisterTopReceiver();
				} else {
					ToastUtil.show(R.string.network_error, false);
					finish();
				}
				dismissLoading();
			}

			@Override
			public void onCancel() {
			}
		});
		roleGroupRequest.execute();
		// The loading dialog is shown right after the request is started.
		showLoading();
	}

	private void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	private void showLoading() {
		// Any earlier dialog is dismissed first, so at most one is referenced.
		dismissLoading();
		try {
			loadingDialog = new SimpleLoadingDialog(PickChannelByRoleActivity.this, R.style.SimpleLoadingDialog);
			loadingDialog.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes a View so it can serve as a click handler, sending that click down the same path as
	 * the system back key.
	 */
	public void onBack(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		int numberOfChannelsSelected = countSelected();
		// With any channel picked, back asks for confirmation instead of leaving: the left button
		// finishes and discards the picks, the right one keeps the user on the page. Without picks
		// the activity closes with the slide_out_right exit.
		if (numberOfChannelsSelected > 0) {
			SimpleDialog.Builder b = new SimpleDialog.Builder();
			Dialog dlg = b.setMessage(getString(R.string.select_interest_role_back)).setLeftText(getString(R.string.select_interest_role_cancel))
					.setRightText(getString(R.string.select_interest_role_confirm)).setListener(new SimpleDialog.Listener() {
						@Override
						public void onLeftClick(Dialog dlg) {
							dlg.dismiss();
							PickChannelByRoleActivity.this.finish();
							Analytics.onEvent("selectRoleGiveUp");
						}

						@Override
						public void onRightClick(Dialog dlg) {
							dlg.dismiss();
							Analytics.onEvent("selectRoleContinue");
						}
					}).build(this);
			dlg.show();
		} else {
			super.onBackPressed();
			overridePendingTransition(0, R.anim.slide_out_right);
		}
		// Logged on every back press, whichever branch ran.
		Analytics.onEvent("selectRoleBack");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = "uiSelectRoleInterest";
		// The status bar helper is called with false in night mode and true otherwise; the window
		// background is colored only if it returns true.
		if (nightMode) {
			if (HipuApplication.setMiuiStatusBarTransparent(this, false)) {
				getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.navi_bar_bg_nt));
			}
		} else {
			if (HipuApplication.setMiuiStatusBarTransparent(this, true)) {
				getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.navi_bar_bg));
			}
		}
		if (nightMode) {
			setContentView(R.layout.pick_channel_by_role_nt);
		} else {
			setContentView(R.layout.pick_channel_by_role);
		}
		SwipableVerticalLinearLayout root_container = (SwipableVerticalLinearLayout) findViewById(R.id.root_container);
		root_container.setOnSwipingListener(new OnSwipingListener() {
			@Override
			public void onSwipeBack() {
				// A swipe to the right slides with isUp false and any other swipe with isUp true,
				// the same directions as the right and left buttons.
				slideRole(false);
				Analytics.onEvent("selectRoleSwipe");
			}

			@Override
			public void onSwipeStart() {
			}

			@Override
			public void onSwipeEnd() {
				slideRole(true);
				Analytics.onEvent("selectRoleSwipe");
			}
		});
		earthView = (ImageView) findViewById(R.id.imv_earth);
		// Read from the drawable before any layout pass, so it does not depend on the view's
		// measured size.
		earthHeight = earthView.getDrawable().getIntrinsicHeight();
		roleContainer = (RelativeLayout) findViewById(R.id.role_container);
		titleView = (TextView) findViewById(R.id.txv_title);
		leftButton = findViewById(R.id.btn_left_role);
		rightButton = findViewById(R.id.btn_right_role);
		finishButton = (TextView) findViewById(R.id.btn_finish);
		pageNumberView = (TextView) findViewById(R.id.txv_role_number);
		// Called last because its callback uses every view found above.
		loadRoles();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog still showing so it is not left attached to the destroyed activity's
		// window.
		dismissLoading();
	}

	/**
	 * Collects picked channels not already in the account's channel store, counting each role that
	 * contributed one. With nothing new to add it just finishes; otherwise it asks ChannelManager
	 * to create them, shows the loading dialog, and reports the counts and role names, e.g. "A,B,"
	 * with a trailing comma.
	 */
	public void onRoleFinish(View view) {
		final List<Channel> selectedChannel = new ArrayList<Channel>();
		StringBuilder sbRoleSelected = new StringBuilder();
		int numOfRolesSelected = 0;

		ChannelSubscriptionStore missionKeeper = AccountManager.getInstance().getChannelStore();
		for (RoleGroup roleGroup : roleGroups) {
			boolean roleSelected = false;
			for (Channel ch : roleGroup.channels) {
				if (ch.selected && !missionKeeper.contains(ch)) {
					selectedChannel.add(ch);
					roleSelected = true;
				}
			}
			if (roleSelected) {
				numOfRolesSelected++;
				sbRoleSelected.append(roleGroup.roleName).append(",");
			}
		}
		if (selectedChannel.isEmpty()) {
			finish();
		} else {
			Channel[] recommendedChannels = new Channel[selectedChannel.size()];
			selectedChannel.toArray(recommendedChannels);
			ChannelManager cm = ChannelManager.getInstance();
			cm.createChannels("select_role", new ChannelManager.CreateChannelCallback() {
				@Override
				public void onCreated(int code, Channel... channels) {
					// Code 0 closes the page; any other code shows a network error and leaves the
					// picks in place so the user can press finish again.
					if (code == 0) {
						finish();
					} else {
						ToastUtil.show(R.string.network_error, false);
					}
					dismissLoading();
				}
			}, recommendedChannels);
			showLoading();
			ContentValues v = new ContentValues();
			v.put("numChannel", "" + selectedChannel.size());
			v.put("numRole", "" + numOfRolesSelected);
			v.put("roleList", sbRoleSelected.toString());
			Analytics.reportEvent(HipuApplication.getInstance(), "interestBooked", "select_role", v);
		}
	}
}
