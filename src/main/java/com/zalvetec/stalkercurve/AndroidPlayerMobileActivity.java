/*
 * Runs a full-screen live-TV player. It reads the starting channel and category from the launching
 * intent, fills currentChannels from ChannelManager, and plays channels in an IjkVideoView with
 * fixed request headers. Channels that need a temporary link get it from StalkerProtocol on a
 * worker thread, and asyncTune plays the link on the UI thread only if that channel is still the
 * latest one asked for. Up/down keys and the on-screen next/prev buttons step through
 * currentChannels, while the OK key opens a reusable dialog that browses categories with
 * left/right. Missing pages of channels are queued as DownloadItem entries and fetched one at a
 * time by DownloadMovieList, whose callback onMovieListDownloaded refreshes the list and starts
 * the next entry. Self-rescheduling Runnables hide overlays once their last-shown time is old
 * enough, and replayRunnable plays the channel again after stalls, errors or the end of a stream.
 */
package com.zalvetec.stalkercurve;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

/**
 * Activity state is held in package-visible fields that the listeners, the inner classes and the
 * worker threads all share; every UI change is made on the main thread.
 */
public class AndroidPlayerMobileActivity extends Activity {

	final String TAG = "AndroidPlayerMobileAct";
	IjkVideoView videoView;
	ListView chanList;
	View channelInfo;
	ImageView channelFullLogo;
	TextView channelFullText;
	TextView channelFullNumber;
	TextView channelFullProgram;
	TextView channelFullEPG;
	TextView categoryListNameIs;
	MovieAdapter adapter;
	Category currentCategory;
	/**
	 * The channels the dialog lists and that next/prev step through. Dialog row positions and
	 * playingChannelIndex both index into this list. It is cleared and refilled on each category
	 * switch, and page downloads for the shown category append to it.
	 */
	Vector<Channel> currentChannels = new Vector<Channel>();
	/**
	 * Index passed in the intent extra "currentChannelIndex"; it seeds playingChannelIndex and the
	 * phone paging check in onCreate.
	 */
	int currentChannelIndex;
	/**
	 * Position of the playing channel in currentChannels. It stays -1 until onCreate copies the
	 * intent index, and the dialog uses it as its initial selection.
	 */
	int playingChannelIndex = -1;
	int clickedChannelIndex = 0;
	Channel playingChannel;
	static int displayWidth, displayHeight;
	Dialog episodeDialog;
	Channel selectedChannel;
	ImageView next,prev;
	/**
	 * Created during field initialisation on the main thread, so replayRunnable always runs there.
	 * removeCallbacks on this handler drops every pending copy at once.
	 */
	Handler reconnectHandler = new Handler();
	/**
	 * Replays the channel last started. It is posted 20 s after buffering starts, 4 s after an
	 * error and 200 ms after a completion without error. Rendering start, buffering end, onPause
	 * and every playChannel call remove it.
	 */
	Runnable replayRunnable = new Runnable() {
		@Override
		public void run() {
			playChannel(playingChannel);
		}
	};
	/**
	 * Value of the intent extra "listItemPosition"; 0 selects the "ALL" category, and any other
	 * value means the passed channel's own category is used.
	 */
	int listItemPostion;
	/** The channel last asked for; asyncTune plays only its link. */
	Channel tuningChannel;
	private boolean goTofullScreenByKeyPad = false;
	TextView selectedChannelEpgTV;
	int selectedCategoryIndexIs;
	boolean channelListDilaogChannelClicked = false;
	String currentActiveCategory;
	String channelsCategoryIs;
	ArrayList<Integer> counterListUp = new ArrayList<Integer>();
	TextView numberView;
	Animation animationFadeOut = null;
	Animation animationFadeIn = null;
	Handler handler = null;
	/**
	 * Fades out and hides the next/prev buttons. It is posted 5000 ms after each touch or button
	 * press and removed in onDestroy.
	 */
	private Runnable hideButtons = new Runnable() {
		@Override
		public void run()
		{
			Log.d("LEE", "here");
			next.startAnimation(animationFadeOut);
			prev.startAnimation(animationFadeOut);
			next.setVisibility(View.GONE);
			prev.setVisibility(View.GONE);
		}
	};
	/**
	 * Once one of these flags is set, the matching timer stops rescheduling itself. Code that
	 * shows the overlay again must reset the flag to false before it posts the timer.
	 */
	boolean dismissTimeShiftInfoLayout = false;
	boolean dismissChannelInfoLayout = false;
	/**
	 * Polls once a second on a fresh main-thread Handler. It hides timeShiftLayout when
	 * lastTimeShiftShowing is more than 5000 ms old; a newer stamp only postpones the hiding.
	 */
	Runnable timeShiftInfoTimer = new Runnable() {
		public void run() {
			try {
				if (SystemClock.uptimeMillis() - lastTimeShiftShowing > 5000) {
					dismissTimeShiftInfoLayout = true;
					timeShiftLayout.setVisibility(View.GONE);
				} else {
					if (!dismissTimeShiftInfoLayout) {
						Handler handler = new Handler();
						handler.postDelayed(timeShiftInfoTimer, 1000);
					}
				}
			}
			catch (Exception ee){
				ee.printStackTrace();
			}

		}
	};
	/**
	 * Polls once a second. When lastShowing is more than 5000 ms old it slides the info card down
	 * and stops. Code that finds the card already visible only refreshes lastShowing, which
	 * extends the polling already running. Example: shown at 0 s and refreshed at 3 s, the card
	 * hides on the first tick after 8 s, about 9 s.
	 */
	Runnable channelInfoTimer = new Runnable() {
		public void run() {
			try {
				if (SystemClock.uptimeMillis() - lastShowing > 5000) {
					dismissChannelInfoLayout = true;
					if (channelInfo != null) {
						Animation bottomDown = AnimationUtils.loadAnimation(AndroidPlayerMobileActivity.this,
								R.anim.bottom_down);
						channelInfo.startAnimation(bottomDown);
						channelInfo.setVisibility(View.GONE);
					}
				} else {
					if (!dismissChannelInfoLayout) {
						Handler handler = new Handler();
						handler.postDelayed(channelInfoTimer, 1000);
					}
				}
			}
			catch (Exception ee){
				ee.printStackTrace();
			}

		}
	};

	/**
	 * stopDialogTimer ends dialogTimer's polling; saveLastShowing is the uptime of the last click,
	 * selection or category switch in the channel dialog.
	 */
	boolean stopDialogTimer = false;
	long saveLastShowing;
	/**
	 * Closes the channel dialog after 6000 ms without interaction. When no channel was clicked, it
	 * rebuilds currentChannels from currentActiveCategory, so next/prev step through the playing
	 * category again and not a category browsed with left/right.
	 */
	Runnable dialogTimer = new Runnable() {
		public void run() {
			try {
				if (SystemClock.uptimeMillis() - saveLastShowing > 6000) {
					stopDialogTimer = true;
					if (episodeDialog != null) {
						if (episodeDialog.isShowing()) {
							episodeDialog.dismiss();
							if (!channelListDilaogChannelClicked) {
								selectedCategoryIndexIs = ChannelManager.getCategoryIndexFromCategoryName.get(currentActiveCategory);
								getCategoryChannels(listItemRowId, listItemPostion,currentActiveCategory);
							}


						}
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						hideActionBar();
					}
				}
				else {
					if (!stopDialogTimer) {
						Handler handler = new Handler();
						handler.postDelayed(dialogTimer, 1000);
					}
				}
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
	};


	boolean isTimeShiftOn = false;
	/**
	 * Set by the error listener and cleared by every play call. While it is set, the completion
	 * listener adds no 200 ms replay on top of the 4000 ms one the error already posted.
	 */
	boolean isErrorOccured;
	/**
	 * Uptime in ms of the last time the info card was shown or kept open; channelInfoTimer
	 * compares against it.
	 */
	long lastShowing;
	long lastTimeShiftShowing;
	LinearLayout timeShiftLayout;
	TextView tsCurrentTime;
	TextView tsMainChannelName;
	TextView tsMainDate;
	TextView tsMainTime;
	ImageView clockImage;

	int timeCounterUp = 0;
	long listItemRowId;
	/**
	 * Uptime of the last left/right press in timeshift; timeShiftLeftRightTimer waits until 1500
	 * ms have passed without one.
	 */
	private long nextChannelLastClickTime = 0;
	boolean dismissClockImage = false;
	/**
	 * Seek target in seconds; it is multiplied by 1000 because seekTo takes milliseconds.
	 */
	int actualMediaLength;
	// hides the clock image and seeks once left/right presses have stopped for 1.5s
	Runnable timeShiftLeftRightTimer = new Runnable() {
		public void run() {
			try {
				if (SystemClock.uptimeMillis() - nextChannelLastClickTime > 1500) {
					dismissClockImage = true;
					clockImage.setVisibility(View.GONE);
					timeCounterUp = 0;
					Log.d(TAG, "run: " + videoView.getCurrentPosition() + " " + actualMediaLength);
					// Example: 90 s becomes 90000 ms. The product fits in an int only up to
					// 2147483 s.
					int seekPosition = actualMediaLength * 1000;
					videoView.seekTo(seekPosition);
				} else {
					if (!dismissClockImage) {
						Handler handler = new Handler();
						handler.postDelayed(timeShiftLeftRightTimer, 1000);
					}
				}
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * Read from the isTablet resource. It selects the window flags in onCreate and decides whether
	 * hideActionBar does anything.
	 */
	boolean tabletSize;

	/**
	 * Sets up the window and views, snaps the screen size, and builds the channel dialog once. It
	 * then attaches the player listeners, reads the intent extras, loads the category list, queues
	 * a page if needed, and finally plays the passed channel. getExtras() is null for an intent
	 * without extras, so one of the getInt calls below would then throw.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_android_player_mobile);

		tabletSize = getResources().getBoolean(R.bool.isTablet);
		if (tabletSize) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().getDecorView().setSystemUiVisibility(8);
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				hideActionBar();
			}
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		counterListUp.clear();
		counterListUp.add(10);
		counterListUp.add(30);
		counterListUp.add(60);
		counterListUp.add(120);
		counterListUp.add(240);
		counterListUp.add(480);
		counterListUp.add(900);
		counterListUp.add(180);
		counterListUp.add(3600);
		timeCounterUp = 0;

		clockImage = this.findViewById(R.id.clock_image);

		timeShiftLayout = findViewById(R.id.channels_info_timeshift);
		tsCurrentTime = findViewById(R.id.ts_current_time);
		tsMainChannelName = findViewById(R.id.ts_channel_name);
		tsMainDate = findViewById(R.id.ts_main_date);
		tsMainTime = findViewById(R.id.ts_main_time);

		channelListDilaogChannelClicked = false;
		goTofullScreenByKeyPad = false;
		clickedChannelIndex = 0;
		selectedCategoryIndexIs = -1;
		DisplayMetrics metrics = new DisplayMetrics();


		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Log.d("AndroidPlayerMobileAct", "metrics density: "+metrics.density);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Heights between 1001 and 1399 snap to 1080 and heights between 651 and 799 snap to 720.
		// For example, 1200 becomes 1080, while 900 stays 900.
		displayHeight = wm.getDefaultDisplay().getHeight();

		Log.d(TAG, "Height: "+displayHeight);
		if (displayHeight > 1000 && displayHeight < 1400){
			displayHeight = 1080;
		}else if (displayHeight > 650 && displayHeight < 800){
			displayHeight = 720;
		}

		// Widths between 1851 and 1999 snap to 1920 and widths between 1201 and 1349 snap to 1280;
		// getScreenWidth/getScreenHeight serve these static values.
		displayWidth = wm.getDefaultDisplay().getWidth();

		Log.d(TAG, "Width: "+displayWidth);
		if (displayWidth > 1850 && displayWidth < 2000){
			displayWidth = 1920;
		}else if (displayWidth > 1200 && displayWidth < 1350){
			displayWidth = 1280;
		}

		// This one dialog is reused on every OK press. chanList lives inside it, so the adapter
		// can be attached before the dialog is first shown.
		episodeDialog = new Dialog(AndroidPlayerMobileActivity.this);
		episodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		episodeDialog.setContentView(R.layout.channel_list_dialog);
		chanList = episodeDialog.findViewById(R.id.vodpluslis1);

		categoryListNameIs = episodeDialog.findViewById(R.id.category_list_name);
		selectedChannelEpgTV = episodeDialog.findViewById(R.id.channel_full_epg1);
		// A click plays the row's channel and keeps the dialog open.
		// channelListDilaogChannelClicked stops a later timeout or Back press from restoring the
		// old category, and saveLastShowing restarts the 6 s close timer.
		chanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					channelListDilaogChannelClicked = true;

					saveLastShowing = SystemClock.uptimeMillis();

					TextView epgTV = view
							.findViewById(R.id.dialog_channel_name);
					String channelSelected = epgTV.getText().toString();

					// The position indexes currentChannels, which getCategoryChannels and the
					// left/right handlers fill from the same source the adapter shows.
					Channel selectedChannel = currentChannels.get(position);
					// Dialog category index 0 is the all-channels list, so "ALL" is stored instead
					// of the channel's own category; a later restore then rebuilds the whole list.
					if (selectedCategoryIndexIs == 0) {
						currentActiveCategory = "ALL";
					} else {
						currentActiveCategory = selectedChannel
								.channelCategory();
					}

					playingChannelIndex = position;
					Log.d(TAG, "onItemClick:  "+currentActiveCategory+" "+selectedCategoryIndexIs);
					// Same rule as everywhere the card is shown: if it is visible only the stamp
					// moves; otherwise the flag is reset, the polling timer is posted and the card
					// slides up.
					if (channelInfo.getVisibility() == View.VISIBLE) {
						lastShowing = SystemClock.uptimeMillis();
					} else {
						dismissChannelInfoLayout = false;
						Handler handler = new Handler();
						handler.postDelayed(channelInfoTimer, 1000);
						lastShowing = SystemClock.uptimeMillis();
						Animation bottomUp = AnimationUtils.loadAnimation(
								AndroidPlayerMobileActivity.this,
								R.anim.bottom_up);
						channelInfo.startAnimation(bottomUp);
						channelInfo.setVisibility(View.VISIBLE);
					}
					playChannel(selectedChannel);
				}
				catch (Exception e){
					Log.d(TAG, "channelsplayer: exception while clicking channel list dialog");
					e.printStackTrace();
				}

			}
		});


		videoView = findViewById(R.id.video_window);
		channelInfo = findViewById(R.id.channels_info_cardview);
		channelFullLogo = findViewById(R.id.channel_full_logo);
		channelFullText = findViewById(R.id.channel_full_name);
		channelFullProgram = findViewById(R.id.channel_full_program);
		channelFullNumber = findViewById(R.id.channel_full_num);
		numberView = findViewById(R.id.numberviewsurface);
		channelFullEPG = findViewById(R.id.channel_full_epg);
        next = findViewById(R.id.next);
        prev = findViewById(R.id.prev);
		animationFadeOut  = AnimationUtils.loadAnimation(this,R.anim.fade_out);
		animationFadeIn = AnimationUtils.loadAnimation(this,R.anim.fade_in);
		handler = new Handler();

        // Each press restarts the 5 s auto-hide. Removing the pending hide first keeps an earlier
        // post from hiding the buttons too soon.
        next.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handler.removeCallbacks(hideButtons); // callback for auto-hide-next-prev buttons
                handler.postDelayed(hideButtons,5000);
                playNextChannel();
            }
        });

        prev.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handler.removeCallbacks(hideButtons); // callback for auto-hide-next-prev buttons
                handler.postDelayed(hideButtons,5000);
                playPrevChannel();
            }
        });

		// A touch on the video shows the buttons if they are hidden, or restarts their 5 s hide if
		// they are visible.
		videoView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (next.isShown())
				{
					Log.d("LEE", "it is visible");
					handler.removeCallbacks(hideButtons); // callback for auto-hide-next-prev buttons
					handler.postDelayed(hideButtons,5000);
				}
				else
				{
					next.startAnimation(animationFadeIn);
					prev.startAnimation(animationFadeIn);
					next.setVisibility(View.VISIBLE);
					prev.setVisibility(View.VISIBLE);
					handler.postDelayed(hideButtons,5000);
				}
				// Returning true consumes the touch, so the video view does no touch handling of
				// its own.
				return true;
			}
		});

		// The info card appears at start-up with its 5 s hide timer, just as it does on a channel
		// change.
		if (channelInfo.getVisibility() == View.VISIBLE) {
			lastShowing = SystemClock.uptimeMillis();
		} else {
			dismissChannelInfoLayout = false;
			Handler handler = new Handler();
			handler.postDelayed(channelInfoTimer, 1000);
			lastShowing = SystemClock.uptimeMillis();
			Animation bottomUp = AnimationUtils.loadAnimation(this,
					R.anim.bottom_up);
			channelInfo.startAnimation(bottomUp);
			channelInfo.setVisibility(View.VISIBLE);
		}

		// The video view is kept from taking focus, so D-pad and OK key presses reach onKeyDown.
		videoView.clearFocus();
		videoView.setFocusable(false);
		// The info listener is set again on each prepare. A buffering start schedules a replay 20
		// s out, and any rendering start or buffering end cancels it. Work goes through
		// runOnUiThread so reconnectHandler is only used on the main thread.
		videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(IMediaPlayer mp) {
				mp.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
					@Override
					public boolean onInfo(IMediaPlayer mp, int what, int extra) {
						switch (what) {
							case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
								// replay if buffering does not end within 20s
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Every buffering start adds another posting; the single
										// removeCallbacks on rendering or buffering end drops them
										// all.
										reconnectHandler.postDelayed(replayRunnable, 20000);
									}
								});
								break;
							case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
							case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
							case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										reconnectHandler.removeCallbacks(replayRunnable);
									}
								});
								break;
						}

						Log.d("CHANNEL", "\n\n========= onInfo what=" + what + " extra=" + extra);
						// Returning false tells the player this listener did not handle the info
						// event.
						return false;
					}
				});
			}
		});

		// On an error the channel is played again after 4000 ms, the info card flashes for 2000 ms
		// if it was hidden, and the action bar is hidden after 3000 ms.
		videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(IMediaPlayer mp, int what, int extra) {
				isErrorOccured = true;
				reconnectHandler.postDelayed(replayRunnable, 4000);
				// The card is only flashed when it is GONE, so a card already on screen keeps its
				// own timer.
				if (channelInfo.getVisibility() == View.GONE) {
					channelInfo.setVisibility(View.VISIBLE);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							channelInfo.setVisibility(View.GONE);
						}
					}, 2000);
				}
				Log.d("CHANNEL", "\n\n========= onError what=" + what + " extra=" + extra);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								hideActionBar();
							}
						}, 3000);
					}
				});
				return false;
			}
		});
		// For a live stream, completion means the stream stopped. It is replayed after 200 ms
		// unless an error has already scheduled the replay.
		videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(IMediaPlayer mp) {
				Log.d("CHANNEL", "\n\n========= onCompletion");
				if (!isErrorOccured) {
					reconnectHandler.postDelayed(replayRunnable, 200);
				}
			}
		});

		// These extras come from the launching screen: the channel index, a row id that is only
		// passed on, the category position, and the serialized Channel to play.
		currentChannelIndex = getIntent().getExtras().getInt("currentChannelIndex");
		listItemRowId = getIntent().getExtras().getLong("listItemRowId");
		listItemPostion = getIntent().getExtras().getInt("listItemPosition");
		// A local variable; it does not assign the selectedChannel field.
		Channel selectedChannel = (Channel) getIntent().getExtras().getSerializable("currentChannelObj");
		Log.d(TAG, "onCreate: "+listItemPostion);
		selectedCategoryIndexIs = listItemPostion;
		// Position 0 maps to the pseudo-category "ALL"; any other position uses the category of
		// the passed channel.
		if (listItemPostion == 0) {
			currentActiveCategory = "ALL";
		} else {
			currentActiveCategory = selectedChannel.channelCategory();
		}

		getCategoryChannels(listItemRowId, listItemPostion, currentActiveCategory);

		// The playing index is aligned with the passed index, so next/prev and the dialog
		// selection start from this channel.
		playingChannelIndex = currentChannelIndex;

		if(selectedChannel != null && playingChannel != null) {
			if (playingChannel.channelNumber() != null && playingChannel.channelNumber().equalsIgnoreCase(selectedChannel.channelNumber()) || (playingChannel.channelName().equalsIgnoreCase(selectedChannel.channelName()))) {
				videoView.start();
			}
		}
		Log.d(TAG, "onCreate: "+selectedChannel.getArchiveDuration());



		// On phones, a page is queued when the passed channel is the last one loaded and sits on a
		// 5-page boundary. Example: maxPageItems 14 gives selVal 70. Index 69 gives selPos 70 and
		// 70 % 70 == 0, so with 70 of more channels loaded it downloads page 70 / 14 = 5 up to 6.
		try {
			if (!tabletSize) {
				selPos = currentChannelIndex + 1;
				selVal = currentCategory.getMaxPageItems() * 5;
				selModResult = selPos % selVal;
				Log.d(TAG, "onItemSelected: "+selModResult);
				if (currentChannels.size() < currentCategory.getTotalItems() && selPos == currentChannels.size() && selModResult == 0) {
					int page = selPos / currentCategory.getMaxPageItems();
					downloadMovieList(currentCategory, page, page + 1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Playback starts only after the list and category are set, so playingChannelIndex and
		// currentCategory are ready for next/prev.
		playChannel(selectedChannel);

		// getInstance returns this screen from here until onDestroy.
		destroying = false;
		currentInstance = this;

		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
				(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
								|| (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
							final Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
								}
							}, 2000);
						}
					}
				});
	}

	/**
	 * Rebuilds currentChannels and points the adapter, and through setCategory currentCategory as
	 * well, at the named category. The two list arguments are only logged. Any exception is only
	 * printed, which leaves currentChannels cleared.
	 */
	private void getCategoryChannels(long listItemRowId, int listItemPostion,
			String categoryName) {
		try {
			if (adapter == null) {
				adapter = new MovieAdapter(AndroidPlayerMobileActivity.this);
			}
			currentChannels.clear();
			Log.d(TAG, "getCategoryChannels: "+listItemRowId+" "+listItemPostion+" "+categoryName);
			// "ALL" takes the first category for the adapter and the global channel list for its
			// contents.
			if (categoryName.equals("ALL")) {
				currentCategory = ChannelManager.getCategories().get(0);
				adapter.setCategory(currentCategory);
				currentChannels.addAll(ChannelManager.getChannelList());
			} else {
				currentCategory = ChannelManager.getNamedCategory(categoryName);
				adapter.setCategory(currentCategory);
				for (Channel ch : currentCategory.getChannels()){
					currentChannels.add(ch);
				}
			}

			adapter.notifyDataSetChanged();

			chanList.setAdapter(adapter);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * True only when there is an active network and it reports as connected.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Plays a given URL directly with the same headers. Unlike playChannel, it leaves
	 * playingChannel, the info card and any pending replay untouched.
	 */
	void playTimeShiftChannel(String streamUrl) {
		Log.d("Bala", "inside play channel ");
		isErrorOccured = false;
		if (videoView.isPlaying()) {
			videoView.stopPlayback();
		}
		Map<String, String> headers = new HashMap<>();
		headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
		headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
		videoView.setVideoURI(Uri.parse(streamUrl), headers);
		videoView.start();
	}

	/**
	 * Starts a channel, or hands it to a background link lookup. A null channel is ignored.
	 */
	void playChannel(Channel ch){
		if (ch == null) {
			return;
		}
		// A pending replay is dropped first, so it cannot restart the previous channel over this
		// one.
		reconnectHandler.removeCallbacks(replayRunnable);
		Log.d("Bala", "inside play channel ");
		isErrorOccured = false;
		// Recorded before the branch, so asyncTune can drop a link that arrives for a channel the
		// user has since left.
		tuningChannel = ch;

		// The stored value may hold a prefix and a space before the playable part. For "P U" only
		// "U" is kept. A value without a space, or one whose first character is the space (index
		// 0), is used whole.
		String cmd = ch.streamUrl();
		int indx = cmd.indexOf(" ");
		if (indx > 0) {
			cmd = cmd.substring(indx + 1);
		}
		// Temporary-link channels return here. playingChannel and the info card change only when
		// asyncTune later plays the resolved link.
		if (ch.useTmpLink()) {
			Log.d("Bala", "Use temp link ");
			Thread tuneThread = new Thread(new AsyncTuneRunnable(this, cmd, ch));
			tuneThread.start();
			return;
		}
		// Stopping happens only if something is playing; callers that stop unconditionally do it
		// themselves first.
		if (videoView.isPlaying()) {
			videoView.stopPlayback();
		}
		Map<String, String> headers = new HashMap<>();
		headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
		headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
		videoView.setVideoURI(Uri.parse(cmd), headers);
		videoView.start();
		Log.d("Bala", "ijkVideoView Actually Starts ");
		// Set after playback starts, so replayRunnable, onResume and the dialog's Yes button
		// replay this channel.
		playingChannel = ch;
		channelFullText.setText(ch.channelName());
		channelFullNumber.setText(ch.channelNumber());

		channelFullProgram.setText(ch.getCurPlaying());

		try {
			if (ch.logoUrl() != null && !ch.logoUrl().isEmpty()) {
				Glide.with(this).load(ch.logoUrl())
						.placeholder(R.drawable.placefinal).error(R.drawable.placefinal)
						.into(channelFullLogo);
			} else {
				Glide.with(this).load(R.drawable.placefinal).into(channelFullLogo);
			}
		} catch (Exception ex) {
		}

		// Example: a guide created 4 min ago is shown at once; one created 6 min ago is fetched
		// again on a new thread, and the result comes back through runOnUiThread.
		if (ch.epg != null && (System.currentTimeMillis() - ch.epg.getCreated().getTime() <= 5 * 60 * 1000)) {	// cached epg is at most 5 min old
			updateShortEPG(ch.epg);
		} else {
			Thread tr = new Thread(new FetchShortEpgRunnable(this, "" + ch.channelId(), ch));
			tr.start();
		}
	}

	/**
	 * Moves one channel forward in currentChannels. On the last loaded index it replays the
	 * current channel and does not wrap. Either way, the info card is then shown or kept open.
	 */
	void playNextChannel() {
		if ( playingChannelIndex + 1 < currentChannels.size() ) {
		    playingChannelIndex = playingChannelIndex + 1;
			Log.d(TAG, "playNextChannel: "+playingChannelIndex+" "+currentCategory.getMaxPageItems());
			Log.d(TAG, "playNextChannel: "+currentCategory.getTitle()+" "+currentChannels.size()+" "+currentCategory.getTotalItems());
			// A page is queued when the new index is the last loaded one and the category has
			// more. Example: 28 of 50 loaded with 14 per page; moving to index 27 queues page 28 /
			// 14 = 2 up to 3.
			if (currentChannels.size() < currentCategory.getTotalItems() && playingChannelIndex+1 == currentChannels.size()) {
				int page = (playingChannelIndex+1) / currentCategory.getMaxPageItems();
				Log.d(TAG, "playNextChannel: load data..... "+ (playingChannelIndex + 1)+" "+currentCategory.getMaxPageItems());
				downloadMovieList(currentCategory, page, page + 1);
			}
			// Stopped without checking, since playChannel stops only a view that reports it is
			// playing.
			videoView.stopPlayback();
			playChannel(currentChannels.get(playingChannelIndex));
		} else {
			// At the end of the list the current channel is restarted.
			playChannel(playingChannel);
		}
		if (channelInfo.getVisibility() == View.VISIBLE) {
			lastShowing = SystemClock.uptimeMillis();
		} else {
			dismissChannelInfoLayout = false;
			Handler handler = new Handler();
			handler.postDelayed(channelInfoTimer, 1000);
			lastShowing = SystemClock.uptimeMillis();
			Animation bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
			channelInfo.startAnimation(bottomUp);
			channelInfo.setVisibility(View.VISIBLE);
		}
	}


    /**
     * Moves one channel back. At index 0 it replays the current channel and does not wrap, then
     * shows or keeps the info card.
     */
    void playPrevChannel() {
	    int indx = playingChannelIndex - 1;
        if ( indx >= 0 ) {
            playingChannelIndex = indx;
            videoView.stopPlayback();
            playChannel(currentChannels.get(indx));
        } else {
            playChannel(playingChannel);
        }
		if (channelInfo.getVisibility() == View.VISIBLE) {
			lastShowing = SystemClock.uptimeMillis();
		} else {
			dismissChannelInfoLayout = false;
			Handler handler = new Handler();
			handler.postDelayed(channelInfoTimer, 1000);
			lastShowing = SystemClock.uptimeMillis();
			Animation bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
			channelInfo.startAnimation(bottomUp);
			channelInfo.setVisibility(View.VISIBLE);
		}
    }

	/**
	 * Return the snapped sizes from the latest onCreate; they are 0 before any instance was
	 * created.
	 */
	public static int getScreenWidth() {
		return displayWidth;
	}

	public static int getScreenHeight() {
		return displayHeight;
	}



	/**
	 * Request 100 loads the category list when none is known yet; a null category asks
	 * DownloadMovieList for genres first. Request 7 replays the playing channel.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult req="+requestCode+", res="+resultCode);
		if (requestCode == 100) {
			if (ChannelManager.getCategories().isEmpty()) {
				downloadMovieList(null, 0, 1);
			}
		} else if (requestCode == 7) {
			playChannel(playingChannel);
		}

	}

	/**
	 * Static flags shared by all instances; setting the connecting state also clears
	 * isConnectRead.
	 */
	public void setConnecting(boolean connecting) {
		isConnecting = connecting;
		isConnectRead = false;
	}

	static boolean isConnecting;
	static boolean isConnectRead;
 	/**
 	 * Scratch values for the page check in onCreate: the 1-based position, the 5-page span and the
 	 * remainder.
 	 */
 	int selPos;
	int selVal;
	int selModResult;

	/**
	 * "Yes" leaves timeshift: it shows the info card and plays the live stream of playingChannel
	 * again. "No" only closes the alert.
	 */
	public void showTimeShiftExitAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage("Do you want to exit timeshift?")
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								try {
									if (playingChannel != null) {
										isTimeShiftOn = false;
										if (channelInfo.getVisibility() == View.VISIBLE) {
											lastShowing = SystemClock.uptimeMillis();
										} else {
											dismissChannelInfoLayout = false;
											Handler handler = new Handler();
											handler.postDelayed(channelInfoTimer, 1000);
											lastShowing = SystemClock.uptimeMillis();
											Animation bottomUp = AnimationUtils.loadAnimation(
													AndroidPlayerMobileActivity.this,
													R.anim.bottom_up);
											channelInfo.startAnimation(bottomUp);
											channelInfo.setVisibility(View.VISIBLE);
										}
										playChannel(playingChannel);
									}
								}
								catch (Exception e){
									e.printStackTrace();
								}
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Back/Home finishes the screen unless timeshift is on, in which case the exit prompt appears.
	 * Up plays the next channel and down the previous one. Search is swallowed, and OK opens the
	 * channel dialog. Unless a branch returns early, the key also goes to the base Activity
	 * handling.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_HOME) {
			if (isTimeShiftOn) {
				showTimeShiftExitAlertDialog();
				return true;
			} else {
				finish();
			}
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (isTimeShiftOn) {
				showTimeShiftExitAlertDialog();
				return true;
			} else {
				playNextChannel();
			}

		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (isTimeShiftOn) {
				showTimeShiftExitAlertDialog();
				return true;
			} else {
				playPrevChannel();
			}

		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			// left and right are not handled here
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {

		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == Constants.OKButtonKey
				|| keyCode == Constants.OKBtnKey)

		{

			Log.d(TAG, "onKeyDown: " + currentActiveCategory);
			// OK does nothing when the playing category is titled "FOR ADULTS" or "ADULTS",
			// ignoring case.
			if (currentActiveCategory.equalsIgnoreCase("FOR ADULTS")
					|| currentActiveCategory.equalsIgnoreCase("ADULTS")) {
				return true;
			}
			if (isTimeShiftOn) {
				showTimeShiftExitAlertDialog();
			} else {
				// Opening the dialog clears the click flag, starts the 6 s close timer and begins
				// browsing from the playing category.
				channelListDilaogChannelClicked = false;
				stopDialogTimer = false;
				Handler handler = new Handler();
				handler.postDelayed(dialogTimer, 1000);
				saveLastShowing = SystemClock.uptimeMillis();
				channelsCategoryIs = currentActiveCategory;
				try {
					if (currentChannels != null) {
						// The listener is set again on each open. It returns the base Activity
						// onKeyDown result, not this class's, so up/down inside the dialog move
						// the list and do not change channels.
						episodeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								// Back closes the dialog. Without a click it restores the playing
								// category's list, as the timeout does.
								if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
									Log.d(TAG, "onKey: in on key back");
									episodeDialog.dismiss();	// close dialog
									if (!channelListDilaogChannelClicked) {
										selectedCategoryIndexIs = ChannelManager.getCategoryIndexFromCategoryName.get(currentActiveCategory);
										getCategoryChannels(listItemRowId, listItemPostion, currentActiveCategory);
									}
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
										hideActionBar();
									}
								} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {	// focus category button "left"
									if (episodeDialog != null) {
										if (episodeDialog.isShowing()) {
											try { // start-try
												// An empty list ends the switch. After moving to a
												// category whose channels are not loaded yet,
												// further presses do nothing until a download fills
												// currentChannels.
												if (currentChannels.size() == 0) {
													return false;
												}
												// The category being browsed is found by name, then
												// cleared, so the new category's channels can be
												// copied in.
												int lastCatIndex = ChannelManager.getCategoryIndexFromCategoryName.get(channelsCategoryIs);
												channelListDilaogChannelClicked = false;	// reset the flag of channel clicked
												currentChannels.clear();		// clear previous channel list (of category)
												saveLastShowing = SystemClock.uptimeMillis();	// restart the dialog hide timer
												int catSize = ChannelManager.getCategories().size();
												// From index 0 it wraps to the last category.
												// Otherwise it steps back once and skips a single
												// adult-titled neighbour. Example: with [ALL, News,
												// ADULTS, Sports], left from Sports (3) lands on
												// ADULTS (2) and moves on to News (1).
												if (lastCatIndex == 0) {
													lastCatIndex = catSize - 1;
												} else {
													Log.d(TAG, "onKey: " + channelsCategoryIs);
													lastCatIndex = lastCatIndex - 1;
													Log.d(TAG, "onKey: " + ChannelManager.getCategories().get(lastCatIndex).getTitle());
													if (ChannelManager.getCategories().get(lastCatIndex).getTitle()
															.equalsIgnoreCase("FOR ADULTS") || ChannelManager.getCategories().get(lastCatIndex).getTitle()
															.equalsIgnoreCase("ADULTS")) {
														// If the skipped adult category was at index 0, this
														// wraps to catSize - 1.
														lastCatIndex = (lastCatIndex == 0 ? catSize : lastCatIndex) - 1;
													}
												}
												channelsCategoryIs = ChannelManager.getCategories().get(lastCatIndex).getTitle();
												selectedCategoryIndexIs = lastCatIndex;
												Log.d(TAG, "onKey: left category is " + lastCatIndex + " " + channelsCategoryIs);
												if (categoryListNameIs != null) {
													categoryListNameIs.setText(channelsCategoryIs);
												}
												Category header = ChannelManager
														.getCategories().get(
																lastCatIndex);
												Log.d(TAG, "onItemClick:  "
														+ header.getTitle()
														+ " "
														+ header.getChannels()
														.size());

												if (adapter == null) {
													adapter = new MovieAdapter(AndroidPlayerMobileActivity.this);
												}
												adapter.setCategory(header);
												// The category with id "*" draws its channels from
												// ChannelManager's global list; every other category
												// keeps its own.
												if (header.getId() .equalsIgnoreCase("*")) {
													if (header != null
															&& ChannelManager
															.getChannelList()
															.size() > 0) {
														currentChannels
																.addAll(ChannelManager
																		.getChannelList());
													}
												} else {
													if (header != null
															&& header
															.getChannels()
															.size() > 0) {
														currentChannels
																.addAll(header
																		.getChannels());
													}
												}

												// The first page is fetched when fewer than one page
												// is loaded, or, for normal categories, when the
												// total is still 0. Example: 5 channels with 14 per
												// page queue page 0 to 1; an entry already queued is
												// not added twice.
												if (header.getId() .equalsIgnoreCase("*")) {
													if (ChannelManager.getChannelList() .size() < header.getMaxPageItems()) {
														downloadMovieList(
																header, 0, 1);
													}
												} else {
													if (header.getTotalItems() == 0
															|| header
															.getChannels()
															.size() < header
															.getMaxPageItems()) {
														downloadMovieList(
																header, 0, 1);
													}
												}

												adapter.notifyDataSetChanged();

												chanList.setAdapter(adapter);
											}
											catch (Exception e){
												e.printStackTrace();
											}
										}
									}


								} else {
									// Right steps to the next category and wraps from the last one
									// to index 0.
									if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT	&& event.getAction() == KeyEvent.ACTION_DOWN) {	// focus category button "right"
										if (episodeDialog != null) {
											if (episodeDialog.isShowing()) {
												try {
													if (currentChannels.size() == 0) {
														return false;
													}
													int lastCatIndex = ChannelManager.getCategoryIndexFromCategoryName.get(channelsCategoryIs);
													channelListDilaogChannelClicked = false;		// reset the flag of channel clicked
													currentChannels.clear();		// clear previous channel list (of category)
													saveLastShowing = SystemClock.uptimeMillis();	// restart the dialog hide timer
													lastCatIndex = lastCatIndex + 1;	// move to the next category index
													// An adult-titled next category is skipped once,
													// using modulo. Example: with 4 categories and
													// ADULTS at 3, right from 2 gives (3 + 1) % 4 = 0.
													if (lastCatIndex == ChannelManager.getCategories().size()) {
														lastCatIndex = 0;
													} else {
														Log.d(TAG, "onKey: " + ChannelManager.getCategories().get(lastCatIndex).getTitle());
														if (ChannelManager.getCategories().get(lastCatIndex).getTitle().equalsIgnoreCase("FOR ADULTS")
																|| ChannelManager.getCategories().get(lastCatIndex).getTitle().equalsIgnoreCase("ADULTS")) {
															lastCatIndex = (lastCatIndex + 1) % ChannelManager.getCategories().size();
														}
													}
													channelsCategoryIs = ChannelManager.getCategories().get(lastCatIndex).getTitle();
													selectedCategoryIndexIs = lastCatIndex;
													Log.d(TAG, "onKey: right category is " + lastCatIndex + " " + channelsCategoryIs);
													if (categoryListNameIs != null) {
														categoryListNameIs.setText(channelsCategoryIs);
													}
													Category header = ChannelManager.getCategories().get(lastCatIndex);
													Log.d(TAG, "onItemClick:  " + header.getTitle() + " " + header.getChannels().size());


													if (adapter == null) {
														adapter = new MovieAdapter(AndroidPlayerMobileActivity.this);
													}
													adapter.setCategory(header);
													if (header.getId().equalsIgnoreCase("*")) {
														if (header != null && ChannelManager.getChannelList().size() > 0) {
															currentChannels.addAll(ChannelManager.getChannelList());
														}
													} else {
														if (header != null && header.getChannels().size() > 0) {
															currentChannels.addAll(header.getChannels());
														}
													}

													if (header.getId().equalsIgnoreCase("*")) {
														if (ChannelManager.getChannelList().size() < header.getMaxPageItems()) {
															downloadMovieList(header, 0, 1);
														}
													} else {
														if (header.getTotalItems() == 0 ||
																header.getChannels().size() < header.getMaxPageItems()) {
															downloadMovieList(header, 0, 1);
														}
													}

													adapter.notifyDataSetChanged();

													chanList.setAdapter(adapter);

												}
												catch (Exception e ){
													e.printStackTrace();
												}
											}
										}

									}
								}
								return AndroidPlayerMobileActivity.super.onKeyDown(
										keyCode, event);
							}
						});
						// The header shows the category being browsed, which on open is the
						// playing one.
						categoryListNameIs.setText(channelsCategoryIs);


						// Moving the selection restarts the close timer and shows the focused
						// channel's guide in the dialog preview, fetching it when the cache is
						// older than 5 min. A position past currentChannels throws, and the
						// exception is only printed.
						chanList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
								saveLastShowing = SystemClock.uptimeMillis();
								try {

									Channel ch = currentChannels.get(i);
									if (ch != null) {
										Log.d(TAG, "onItemSelected: " + ch.channelName());
										if (ch.epg != null && (System.currentTimeMillis() - ch.epg.getCreated()
												.getTime() <= 5 * 60 * 1000)) {    // cached epg is at most 5 min old
											updateShortEPG(ch.epg);
										} else {
											Thread tr = new Thread(new FetchShortEpgRunnable(AndroidPlayerMobileActivity.this, "" + ch.channelId(), ch));
											tr.start();
										}
									}
								}
								catch (Exception e){
									e.printStackTrace();
								}
							}



							@Override
							public void onNothingSelected(AdapterView<?> adapterView) {

							}
						});


						Log.d(TAG, "onKeyDown: selection is " + playingChannelIndex);

						// The playing channel is preselected; this assumes currentChannels still
						// holds the playing category.
						chanList.setSelection(playingChannelIndex);

						// The window attributes are changed in place to pin the dialog at the top
						// left, 1 px down, with a transparent background.
						WindowManager.LayoutParams wmlp = episodeDialog.getWindow().getAttributes();
						wmlp.gravity = Gravity.TOP | Gravity.LEFT;
						wmlp.x = 0;
						wmlp.y = 1;

						episodeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						episodeDialog.show();
					}
				}
				catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	boolean catsListEmpty = true;
	boolean gettingMovieList;
	/**
	 * Queues pages start to end of a category (callers pass page and page + 1) unless an equal
	 * entry is already queued, then tries to start the queue. The running entry stays at the head
	 * until it finishes, so a repeat request for it is also dropped.
	 */
	public void downloadMovieList(Category cat, int start, int end) {

		DownloadItem di = new DownloadItem(cat, start, end);
		boolean canAdd = true;
		for (DownloadItem d : downloads) {
			if (d.equals(di)) {
				canAdd = false;
				Log.d("downloads", "found same download item " + start + " " + end);
				break;
			}
		}
		if (canAdd) {
			downloads.add(di);
		}
		Log.d(TAG, "downloadMovieList: called");
		dequeueDownload();
	}

	/**
	 * Starts the head of the queue only when no download is running; the entry is removed later in
	 * onMovieListDownloaded, not here.
	 */
	void dequeueDownload() {
		if (downloads.isEmpty()) {
			return;
		}
		if (gettingMovieList) {
			return;
		}
		DownloadItem item = downloads.get(0);
		gettingMovieList = true;
		// Cancel only sets a flag that DownloadMovieList checks at the end of each loop pass.
		if (currentDownloadTask != null) {
			currentDownloadTask.Cancel();
		}
		Log.d(TAG, "dequeueDownload: ");
		currentDownloadTask = new DownloadMovieList(this, item.cat, item.start, item.end);
		currentDownloadTask.execute();
	}

	DownloadMovieList currentDownloadTask;
	Thread currentDownloadThread;

	/**
	 * destroying is set first, so the download callback and asyncTune return without touching
	 * views.
	 */
	@Override
	public void onDestroy() {
		destroying = true;
		if (currentDownloadTask != null) {
			currentDownloadTask.cancel(true);
		}
		currentDownloadTask = null;
		if (currentDownloadThread != null) {
			if (currentDownloadThread.isAlive()) {
				currentDownloadThread.stop();
			}
		}
		currentDownloadThread = null;
		if (videoView.isPlaying()) {
			videoView.stopPlayback();
		}
		// Only the button hide is removed here; the other timers check their own flags when they
		// run.
		handler.removeCallbacks(hideButtons);
		// A newer instance may already have replaced currentInstance; it is cleared only if it
		// still points here.
		if (currentInstance == this) {
			currentInstance = null;
		}
		super.onDestroy();
	}
	boolean destroying;

	/**
	 * Fetches one page range in the background. With a null category it loads the genre list
	 * first. The activity's onMovieListDownloaded runs afterwards on the UI thread.
	 */
	class DownloadMovieList extends AsyncTask<String, String, String> {
		boolean canceled;
		/**
		 * Sets only the loop flag; unlike AsyncTask.cancel it does not stop onPostExecute.
		 */
		public void Cancel() {
			this.canceled = true;
		}
		AndroidPlayerMobileActivity context;
		int start, end;
		Category cat;
		public DownloadMovieList(AndroidPlayerMobileActivity context, Category cat, int start, int end) {
			this.context = context;
			this.start = start;
			this.end = end;
			this.cat = cat;
		}
		/**
		 * Authenticates when there is no token or after a 403 retry. Profile 0 is accepted.
		 * Profile 2 with stored credentials needs doAuth and then profile 0. Anything else returns
		 * null, and onPostExecute still runs.
		 */
		@Override
		protected String doInBackground(String... f_url) {
			context.gettingMovieList = true;
			Log.d(TAG, "doInBackground: called");
			int retries = 0;
			boolean token_expired = true;
			while (token_expired) {
				if (StalkerThread.getAuth() == null || retries != 0) {
					String auth = StalkerProtocol.getBearer(
							StalkerThread.getMac(), StalkerThread.getHost());
					StalkerThread.setAuth(auth);
					int profile = StalkerProtocol.getProfiles(
							StalkerThread.getMac(), StalkerThread.getHost(),
							auth, context);
					if (profile == 2
							&& StalkerThread.getActiveServer()
							.isCredetialUsed()) {
						if (StalkerProtocol.doAuth(StalkerThread.getMac(),
								StalkerThread.getHost(),
								auth, StalkerThread
										.getActiveServer().getUsername(),
								StalkerThread.getActiveServer()
										.getPassword())) {
							if (StalkerProtocol.getProfiles(
									StalkerThread.getMac(),
									StalkerThread.getHost(),
									auth, context) != 0) {
								return null;
							}
						} else {
							return null;
						}
					} else if (profile != 0) {
						return null;
					}
				}
				if (this.cat == null) {
					Vector<Category> catlist = StalkerProtocol.getGenres(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth());
					// With 403, retries goes 1, 2, 3 and stops at 3, so up to three genre requests
					// are made, each after a new token. A non-empty genre list returns at once.
					if (StalkerProtocol.getLastError() == 403) {
						if (++retries < 3) {
							token_expired = true;
						} else {
							token_expired = false;
						}
					} else {
						token_expired = false;
					}
					if (!catlist.isEmpty()) {
						ChannelManager.updateCategories(catlist,
								AndroidPlayerMobileActivity.this);
						// load a few movies for adapter
						publishProgress(f_url);
						Vector<Channel> channelList = StalkerProtocol
								.getChannelsOfCat(StalkerThread.getMac(),
										StalkerThread.getHost(),
										StalkerThread.getAuth(),
										catlist.get(0),
										start, end);

						currentChannels.addAll(channelList);
						Log.d(TAG, "doInBackground: if "+currentChannels.size());
						ChannelManager.updateChannelList(channelList);
						return null;
					}
				} else {
					// A named category makes one request with no 403 retry, since token_expired is
					// always cleared on this path.
					Vector<Channel> channelList = StalkerProtocol.getChannelsOfCat(StalkerThread.getMac(), StalkerThread.getHost(), StalkerThread.getAuth(), this.cat, start, end);
					// Only the category shown takes the page, and only while it lacks channels: a
					// category left meanwhile, or one already copied in whole, takes nothing.
					if (this.cat == currentCategory && currentChannels.size() < this.cat.getTotalItems())
						currentChannels.addAll(channelList);
					Log.d(TAG, "doInBackground: else " + currentChannels.size() + " " + this.cat.getTitle());
					// Pages of the category titled "ALL" also go into the global channel list that
					// "*" rows read.
					if (cat.getTitle().equalsIgnoreCase("ALL")) {
						ChannelManager.updateChannelList(channelList);
					}
					token_expired = false;
				}
				if (canceled) break;
			}

			return null;
		}

		/**
		 * The activity hears about every finished run, so it can pop the queue. After onDestroy's
		 * cancel(true), AsyncTask calls onCancelled instead of this.
		 */
		@Override
		protected final void onPostExecute(String file_url) {
			context.onMovieListDownloaded(cat);
		}

		@Override
		protected final void onProgressUpdate(String... progress) {
		}
	}

	/**
	 * One queued request: a category, or null for the genre list, and a start/end page pair.
	 */
	class DownloadItem {
		public int start, end;
		public Category cat;
		public DownloadItem(Category c, int start, int end) {
			this.cat = c;
			this.start = start;
			this.end = end;
		}

		@Override
		public boolean equals(Object d) {
			if (d instanceof DownloadItem) {
			    DownloadItem dd = (DownloadItem) d;
			    // Two requests with no category count as equal whatever their pages, so (null,0,1)
			    // matches (null,3,4).
			    if (dd.cat == null && cat == null) {
			    	return true;
				}
			    if (dd.cat == null || cat == null) {
					return false;
				}
			    // Otherwise they are equal only when category ids match, ignoring case, and both
			    // pages are the same.
			    if (dd.cat.getId().equalsIgnoreCase(cat.getId())) {
					if (dd.start == start && dd.end == end) {
						return true;
					}
				}
				return false;
			}
			return false;
		}
	}

	List<DownloadItem> downloads = new ArrayList<>();

	/**
	 * Refreshes the list after a download, pops the finished entry, starts the next one, and
	 * reports a protocol error. It returns at once after onDestroy, leaving the queue as it is.
	 */
	public void onMovieListDownloaded(Category header) {
		if (destroying) return;
		Log.d(TAG, "onMovieListDownloaded: "+header);
		if (adapter == null) {
			Log.d(TAG, "onMovieListDownloaded: if");
			if (header == null) {
				header = ChannelManager.getCategories().get(0);
			}
			if (header != null) {
				Log.d(TAG, "onMovieListDownloaded: comes in else "+header.getChannels().size());
				adapter = new MovieAdapter(this);
				adapter.setCategory(header);
				chanList.setAdapter(adapter);
			}
		} else {
			Log.d(TAG, "onMovieListDownloaded: else");
			adapter.notifyDataSetChanged();
			// Below KitKat the adapter is attached again and the row last asked for an id is
			// reselected; newer versions only redraw.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				int pos = adapter.getLastId();
				chanList.setAdapter(adapter);
				chanList.setSelection(pos);
			} else {
				chanList.invalidate();
        	}
		}
		// The finished entry is always the head, because dequeueDownload runs only get(0) and only
		// one download runs at a time.
		downloads.remove(0);

		gettingMovieList = false;
		dequeueDownload();

		// Any nonzero last error shows a single dialog whose dismissal finishes the activity; an
		// open error dialog suppresses another one.
		if (StalkerProtocol.getLastError() != 0) {
			if (errorDialog == null || !errorDialog.isShowing()) {
				// Status 1 shows the expired-account wording; any other status shows the
				// connection wording.
				if (Constants.stalkerProtocolStatus == 1) {
					errorDialog = new AlertDialog.Builder(this).create();
					errorDialog.setTitle("Account Expired");
					errorDialog .setMessage("Please contact your provider.\nOR \nExit dialog and go to servers option. and connect to your server again.");
					errorDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									dialog.cancel();
								}
							});
					errorDialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
					try {
						errorDialog.show();
					} catch (Exception e) {

					}
				} else {
					errorDialog = new AlertDialog.Builder(this).create();
					errorDialog.setTitle("Error ");
					errorDialog .setMessage("Please make sure that your device is properly connected to Internet.\nOR \nExit dialog and go to servers option. and connect to your server again.");
					errorDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int which) {
									dialog.cancel();
								}
							});
					errorDialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
					try {
						errorDialog.show();
					} catch (Exception e) {

					}
				}
			}
		}
	}

	AlertDialog errorDialog = null;

	/**
	 * Does nothing while catsListEmpty is set. Otherwise it falls back to the first category,
	 * creates the adapter if there is none, or refreshes it only while a download is running.
	 */
	public void onMoviesListUpdate(Category header) {
		if (catsListEmpty) {
			Log.d(TAG, "onMoviesListUpdate: called if ");
		} else {
			Log.d(TAG, "onMoviesListUpdate: called else");
			if (header == null) {
				Log.d(TAG, "onMoviesListUpdate: cat is null");
				header = ChannelManager.getCategories().get(0);
			}
			if (adapter == null && header != null) {
				// newly loading so set the category
				adapter = new MovieAdapter(this);
				adapter.setCategory(header);
				chanList.setAdapter(adapter);
				chanList.invalidate();
			} else if (adapter != null && gettingMovieList) {
				adapter.notifyDataSetChanged();
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					int pos = adapter.getLastId();
					chanList.setAdapter(adapter);
					chanList.setSelection(pos);
				} else {
					chanList.invalidate();
				}
			}
		}
	}

	/**
	 * Plays again what onPause stopped. The first resume follows onCreate, which has just started
	 * the channel.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (stoppedOnPause) {
			stoppedOnPause = false;
			playChannel(playingChannel);
		}
	}

	/**
	 * Set in onPause and cleared in onResume, so only a real pause causes a replay.
	 */
	boolean stoppedOnPause;

	@Override
	protected void onPause() {
		super.onPause();
		try {
			if ( videoView != null ) {
				// Failures while stopping are only logged, so the replay cancel and flag below
				// still run.
				videoView.stopPlayback();
			}

		} catch (Exception e) {
			Log.d("Bala", "Exception of ChannelList bsmart");
		}
		// A replay pending now would play in the background; onResume plays again instead.
		reconnectHandler.removeCallbacks(replayRunnable);
		stoppedOnPause = true;
		Log.d("Bala", "onPause of ChannelList bsmart");
	}

	/**
	 * Lists a category's channels. The row count is the category's total, not the number loaded,
	 * so reaching an unloaded row queues its page and shows "Loading...". Example: total 50, 14
	 * per page, 14 loaded; row 20 queues page 20 / 14 = 1 up to 2.
	 */
	class MovieAdapter extends BaseAdapter {
		Category cat;
		private LayoutInflater inflater;
		private Context context;
		int lastId = -1;

		public MovieAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Also sets the activity's currentCategory, which DownloadMovieList compares against to
		 * decide whether a page goes into currentChannels.
		 */
		public void setCategory(Category cat) {
			this.cat = cat;
			currentCategory = cat;
		}

		public Category getCategory() {
			return cat;
		}

		public int getLastId() {
			return lastId;
		}

		@Override
		public int getCount() {
			return cat.getTotalItems();
		}

		/**
		 * Returns null for negative positions and for rows not yet loaded; the latter also queue
		 * their page.
		 */
		@Override
		public Object getItem(int position) {
			if (position < 0) return null;
			if (cat.getId().equalsIgnoreCase("*")) {
				if (position >= ChannelManager.getChannelList().size()
						&& position < cat.getTotalItems()) {
					int page = position / cat.getMaxPageItems();
					Log.d(TAG, "getItem: if "+page);
					downloadMovieList(cat, page, page + 1);
					return null;
				}
				return ChannelManager.getChannelList().get(position);
			}
			if (position >= cat.getChannels().size()
					&& position < cat.getTotalItems()) {
				int page = position / cat.getMaxPageItems();
				Log.d(TAG, "getItem: another if "+page);
				downloadMovieList(cat, page, page + 1);
				return null;
			}
			return cat.getChannels().get(position);
		}

		/**
		 * Records the position for the pre-KitKat reselection in onMovieListDownloaded. On those
		 * versions it also calls getItem, which queues the row's page if needed.
		 */
		@Override
		public long getItemId(int position) {
			lastId = position;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				Channel temp = (Channel) getItem(lastId);
			}
			return position;
		}

		/**
		 * Rows are recycled, so the number text is cleared on every bind before it is filled
		 * again.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.channel_dialog_item, parent, false);
			}

			TextView title = convertView
					.findViewById(R.id.dialog_channel_name);
			TextView epgTV = convertView
					.findViewById(R.id.dialog_channel_number);
			epgTV.setText("");
			// "*" rows read the global list; other rows read the category's own channels. Either
			// way, an index at or past the total is not treated as loading.
			if (cat.getId().equalsIgnoreCase("*")) {
				if (position >= ChannelManager.getChannelList().size()
						&& position < cat.getTotalItems()) {
					int page = position / cat.getMaxPageItems();
					Log.d(TAG, "getView: if "+position+" "+cat.getMaxPageItems());
					downloadMovieList(cat, page, page + 1);
					title.setText("Loading...");
				} else {
					Channel data = ChannelManager.getChannelList().get(position);
					title.setText(data.channelName());
					if (data.channelNumber() != null
							&& !data.channelNumber().isEmpty()) {
						// The number view is made visible only when channelNumber is non-empty;
						// the text shown is number().
						epgTV.setVisibility(View.VISIBLE);
						epgTV.setText(data.number());
					}
				}
			} else {
				if (position >= cat.getChannels().size()
						&& position < cat.getTotalItems()) {
					int page = position / cat.getMaxPageItems();
					Log.d(TAG, "getView: else "+page);
					downloadMovieList(cat, page, page + 1);
					title.setText("Loading...");
				} else {
					Channel data = cat.getChannels().get(position);
					title.setText(data.channelName());
					if (data.channelNumber() != null
							&& !data.channelNumber().isEmpty()) {
						epgTV.setVisibility(View.VISIBLE);
						epgTV.setText(data.number());
					}
				}
			}

			return convertView;
		}
	}

	/**
	 * AsyncTask form of the temporary-link lookup. It follows the same auth rules as
	 * AsyncTuneRunnable and returns "" when authentication fails.
	 */
	class AsyncTune extends AsyncTask<String, String, String> {
		AndroidPlayerMobileActivity context;
		String cmd;
		Channel ch;

		public AsyncTune(AndroidPlayerMobileActivity context, String cmd, Channel ch) {
			this.context = context;
			this.cmd = cmd;
			this.ch = ch;
		}
		String streamUrl;
		@Override
		protected String doInBackground(String... f_url) {
			streamUrl = "";
			boolean token_expired = true;
			int retries = 0;
			while (token_expired) {
				if (StalkerThread.getAuth() == null || retries != 0) {
					String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
					StalkerThread.setAuth(auth);

					int profile = StalkerProtocol.getProfiles(
							StalkerThread.getMac(), StalkerThread.getHost(),
							auth, context);
					if (profile == 2
							&& StalkerThread.getActiveServer()
							.isCredetialUsed()) {
						if (StalkerProtocol.doAuth(
								StalkerThread.getMac(),
								StalkerThread.getHost(),
								auth,
								StalkerThread.getActiveServer().getUsername(),
								StalkerThread.getActiveServer().getPassword())) {
							if (StalkerProtocol.getProfiles(
											StalkerThread.getMac(),
											StalkerThread.getHost(),
											auth, context) != 0) {
								return streamUrl;
							}
						} else {
							return streamUrl;
						}
					} else if (profile != 0) {
						return streamUrl;
					}
				}
				streamUrl = StalkerProtocol.createTmpUrl(
						StalkerThread.getMac(), StalkerThread.getHost(),
						StalkerThread.getAuth(), cmd);
				// A 403 forces a new token and one more try: retries 1 is below 2, retries 2
				// stops. That makes at most two link requests.
				if (StalkerProtocol.getLastError() == 403) {
					if (++retries < 2) {
						token_expired = true;
					} else {
						token_expired = false;
					}
				} else {
					token_expired = false;
				}
			}
			return streamUrl;
		}

		/**
		 * Passes the stored field, which holds the same value as the url argument.
		 */
		@Override
		protected final void onPostExecute(String url) {
			context.asyncTune(ch, streamUrl);

		}

	}

	/**
	 * Resolves a temporary stream link on a plain thread and always hands the result, possibly "",
	 * to asyncTune on the UI thread. That is where errors are reported through getLastError.
	 */
	class AsyncTuneRunnable implements Runnable {
		AndroidPlayerMobileActivity context;
		String cmd;
		Channel ch;

		public AsyncTuneRunnable(AndroidPlayerMobileActivity context, String cmd, Channel ch) {
			this.context = context;
			this.cmd = cmd;
			this.ch = ch;
		}
		String streamUrl;
		@Override
		public void run() {
			streamUrl = "";
			boolean token_expired = true;
			int retries = 0;
			while (token_expired) {
				// A retry forces a fresh token even when one is stored, because the previous
				// request got 403.
				if (StalkerThread.getAuth() == null || retries != 0) {
					String auth = StalkerProtocol.getBearer(StalkerThread.getMac(), StalkerThread.getHost());
					StalkerThread.setAuth(auth);

					int profile = StalkerProtocol.getProfiles(
							StalkerThread.getMac(), StalkerThread.getHost(),
							auth, context);
					if (profile == 2
							&& StalkerThread.getActiveServer()
							.isCredetialUsed()) {
						if (StalkerProtocol.doAuth(
								StalkerThread.getMac(),
								StalkerThread.getHost(),
								auth,
								StalkerThread.getActiveServer().getUsername(),
								StalkerThread.getActiveServer().getPassword())) {
							if (StalkerProtocol.getProfiles(
									StalkerThread.getMac(),
									StalkerThread.getHost(),
									auth, context) != 0) {
								break;
							}
						} else {
							break;
						}
					} else if (profile != 0) {
						break;
					}
				}
				streamUrl = StalkerProtocol.createTmpUrl(
						StalkerThread.getMac(), StalkerThread.getHost(),
						StalkerThread.getAuth(), cmd);
				if (StalkerProtocol.getLastError() == 403) {
					if (++retries < 2) {
						token_expired = true;
					} else {
						token_expired = false;
					}
				} else {
					token_expired = false;
				}
			}
			// Posted even after an authentication failure, so the user still sees the error dialog
			// from asyncTune.
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					context.asyncTune(ch, streamUrl);
				}
			});

		}

	}

	/**
	 * Acts only on tablets and delegates to HomeActivity.
	 */
	private void hideActionBar() {
		if (tabletSize) {
			HomeActivity.hideActionBar(this);
		}
	}

	public boolean isGettingMovieList() {
		return gettingMovieList;
	}

	public void asyncTune(Channel ch, String streamUrl) {
		// A link resolved after the screen closed, or for a channel since left, is not played.
		if (destroying || ch != tuningChannel) {
			return;
		}
		// The old stream is stopped even when the lookup failed, so an error leaves nothing
		// playing.
		if (videoView.isPlaying()) {
			videoView.stopPlayback();
		}
		// Any nonzero last error shows "Please try later" and leaves playingChannel unchanged, so
		// a replay goes back to the previous channel.
		if (StalkerProtocol.getLastError() != 0) {

			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Error");
			alertDialog.setMessage("Please try later");
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			alertDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						hideActionBar();
					}
				}
			});
			try {
				alertDialog.show();
			} catch (Exception e) {

			}
			return;
		}
		// play using ijkplayer
		Map<String, String> headers = new HashMap<>();
		headers.put("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 874 Mobile Safari/533.3");
		headers.put("X-User-Agent", "Model: MAG250; Link: Ethernet");
		videoView.setVideoURI(Uri.parse(streamUrl), headers);
		videoView.start();
		// playingChannel changes only after a successful lookup, so the replay and the info card
		// follow the resolved channel.
		playingChannel = ch;
		channelFullText.setText(ch.channelName());
		channelFullNumber.setText(ch.channelNumber());

		channelFullProgram.setText(ch.getCurPlaying());

		try {
			if (ch.logoUrl() != null && !ch.logoUrl().isEmpty()) {
				Glide.with(this).load(ch.logoUrl())
						.placeholder(R.drawable.placefinal)
						.error(R.drawable.placefinal).into(channelFullLogo);
			} else {
				Glide.with(this).load(R.drawable.placefinal)
						.into(channelFullLogo);
			}
		} catch (Exception ex) {
		}
		// The last played channel name is saved only on this path; direct links in playChannel do
		// not save it.
		ServerDatabase.getInstance().setLastPlayedChannel(ch.channelName());
	}

	/**
	 * Returns the latest created instance that has not been destroyed, or null.
	 */
	public static AndroidPlayerMobileActivity getInstance() {
		return currentInstance;
	}

	static AndroidPlayerMobileActivity currentInstance;

	public Channel getPlayingChannel() {
		return playingChannel;
	}

	public Channel getSelectedChannel() {
		return selectedChannel;
	}

	/**
	 * Text of the guide built by the most recent updateShortEPG call.
	 */
	String epgText = "";

    // short epg on live tv
	String updateShortEPG(ChannelEPG epg) {
		Vector<ChannelEPG.Program> programList = epg.getPrograms();
		epgText = "";
		int i = 0;
		String current = null;
		for (ChannelEPG.Program en : programList) {
			epgText += en.time + " - " + en.name + "\n";
			if (i == 0) {
				current = en.name;
			}
			i++;
		}
		// The info card shows the playing channel's guide only; the dialog shows any channel's.
		if (playingChannel != null && epg == playingChannel.epg) {
			channelFullEPG.setText(epgText);
			channelFullProgram.setText(current);
		}
		selectedChannelEpgTV.setText(epgText);
		return current;
	}

	/**
	 * Fetches the short guide of one channel on its own thread; cmd is the channel id as text.
	 */
	class FetchShortEpgRunnable implements Runnable {
		AndroidPlayerMobileActivity context;
		String cmd;
		Channel ch;
		ChannelEPG epg;

		public FetchShortEpgRunnable(AndroidPlayerMobileActivity context,
									 String cmd, Channel ch) {
			this.context = context;
			this.cmd = cmd;
			this.ch = ch;
		}

		@Override
		public void run() {
			epg = StalkerProtocol.getShortEpg(StalkerThread.getMac(),
					StalkerThread.getHost(), StalkerThread.getAuth(), cmd);

			// A failed fetch leaves the channel's cached guide and the views as they were.
			if (epg == null) {
				return;
			}
			// The guide is cached on the channel, so a revisit within 5 min uses it without
			// fetching.
			ch.epg = epg;
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String current = updateShortEPG(epg);
					// updateShortEPG has already filled the dialog preview for the fetched channel,
					// and the info card if it is the playing one.
					if (ch == playingChannel && current != null) {
						channelFullProgram.setText(current);
					}
				}
			});
		}

	}
}
