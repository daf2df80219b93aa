/*
 * Shows one course's detail screen. onCreate reads the course id from the intent and the stored
 * user id, builds a player and a service, wires the views, then posts a course-detail request
 * whose reply fills the shared CourseInfo and the name and price labels. Tapping the play button
 * rebuilds the player on the course's video address and prepares it asynchronously. The prepared
 * listener sets the seek bar range and total time, starts playback and begins a handler loop that
 * refreshes the position about every 500 ms. The buy button posts an order request and, on
 * success, opens PayActivity and closes this screen.
 */
package com.we.cjwords.wordbank;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.we.cjwords.ApiClient;
import com.we.cjwords.R;
import com.we.cjwords.base.BaseActivity;
import com.we.cjwords.common.bean.CourseInfo;
import com.we.cjwords.util.Logger;
import com.we.cjwords.util.PreferenceHelper;
import com.we.cjwords.util.CommonUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener: onClick dispatches by view id to the return, buy, surface,
 * play and play/pause views.
 */
public class WordBankDetailActivity extends BaseActivity implements View.OnClickListener {
	
	private ApiClient.ApiService service ;
	private Context mContext ;
	private RelativeLayout returnButton ;
	private TextView titleView ;
	/**
	 * Message codes for the handler: progressMessage drives the repeating progress refresh and
	 * hideMessage hides the title frame, so the two values must stay distinct.
	 */
	private final int progressMessage = 0 ;
	private final int hideMessage = 1 ;
	private String TAG = WordBankDetailActivity.class.getSimpleName() + "===" ;
	private Toast toast ;
	
	/**
	 * Written by surfaceChanged and used as divisors in videoSizeListener to fit the video into
	 * the surface.
	 */
	private int mSurfaceWidth = 0, mSurfaceHeight = 0 ;
	/**
	 * Set by the completion listener and cleared when a progress tick finds the player playing;
	 * while set, a tick does not show the loading view for a finished video.
	 */
	private boolean completed = false ;
	/**
	 * Filled by the course-detail reply and read by bindCourse, startPlayback and buy; it starts
	 * as an empty object, so reads made before the reply do not hit a null field.
	 */
	private CourseInfo course = new CourseInfo() ;
	
	private LinearLayout loadingView ;
	private SurfaceView surfaceView ;
	private RelativeLayout videoLayout ;
	private ImageView surfaceBgImage ;
	private String course_id ;
	private AVOptions mAVOptions ; 
	private PLMediaPlayer player ;
	private DisplayMetrics metrics = null ;
	
	private ImageView bgImage ;
	private RelativeLayout playForButton ;
	private TextView nameText ;
	private TextView priceText ;
	private TextView totalPriceText ;
	
	private TextView deadlineText , eyeCountText ;
	private String userId = "" ;
	
	private FrameLayout titleFrame ;
	private ImageView playPauseImage ;
	private TextView durationText , maxDurationText ;
	private SeekBar seekBar ;
	/**
	 * Total time text set in onPrepared and rewritten to maxDurationText on every progress tick.
	 */
	private String durationString = "" ;
	private ImageView playButton ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_word_bank_detail) ;
		mContext = this ;
		// course_id and userId are sent as form fields by both loadCourse and buy.
		course_id = getIntent().getStringExtra("course_id") ;
		userId = PreferenceHelper.getString(mContext,"userid","");
		mAVOptions = new AVOptions() ;
		// These options are kept and passed again to each new player that startPlayback builds.
		mAVOptions.setInteger("start-on-prepared",1) ;
		// This first player has no data source or listeners; surfaceCreated gives it the display,
		// and a play tap replaces it.
		player = new PLMediaPlayer(mAVOptions) ;
		service = new ApiClient().createService() ;
		// initView must run before loadCourse, because bindCourse, reached from the reply, writes
		// into the views found there.
		initView() ;
		loadCourse();
	}
	
	private void initView() {
		
		returnButton = (RelativeLayout) findViewById(R.id.relyout_return) ;
		titleView = (TextView) findViewById(R.id.title_name) ;
		returnButton.setOnClickListener(this);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText("大嘴吧");
		loadingView = (LinearLayout) findViewById(R.id.loading_progress_middle);
		
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView) ;
		surfaceView.setOnClickListener(this);
		videoLayout = (RelativeLayout) findViewById(R.id.videoviewlayout) ;
		surfaceBgImage = (ImageView) findViewById(R.id.iv_sufaceview_bg) ;
		metrics = new DisplayMetrics() ;
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The callback hands the surface to whichever player exists when the surface is created,
		// changed or destroyed.
		surfaceView.getHolder().addCallback(surfaceCallback);
		
		nameText = (TextView) findViewById(R.id.wordbank_name) ;
		priceText = (TextView) findViewById(R.id.bank_price) ;
		totalPriceText = (TextView) findViewById(R.id.total_price) ;
		deadlineText = (TextView) findViewById(R.id.tv_deadline) ;
		eyeCountText = (TextView) findViewById(R.id.tv_eye_count) ;
		playButton = (ImageView) findViewById(R.id.play_button) ;
		playButton.setOnClickListener(this);
		bgImage = (ImageView) findViewById(R.id.iv_bg) ;
		
		playForButton = (RelativeLayout) findViewById(R.id.playfor_btn) ;
		playForButton.setOnClickListener(this);
		
		titleFrame = (FrameLayout) findViewById(R.id.title_framell) ;
		playPauseImage = (ImageView) findViewById(R.id.vp_play_iv) ;
		playPauseImage.setOnClickListener(this);
		durationText = (TextView) findViewById(R.id.horizontal_vp_duration) ;
		maxDurationText = (TextView) findViewById(R.id.horizontal_vp_max_duration) ;
		seekBar = (SeekBar) findViewById(R.id.horizontal_sb) ;
		
	}
	
	private void loadCourse() {
		
		// Both fields are sent as multipart form parts, keyed by name.
		Map<String, RequestBody> params = new HashMap<String, RequestBody>() ;
		params.put("user_id", RequestBody.create(MultipartBody.FORM, userId));
		params.put("course_id", RequestBody.create(MultipartBody.FORM, course_id));
		
		service.postCourseDetail(params).enqueue(new Callback<String>() {
			@Override
			public void onResponse(Call<String> call, Response<String> response) {
	            if (response.body() != null && !"".endsWith(response.body())) {

	                try {

	                    JSONObject object = new JSONObject(response.body());
	                    // Only the text "true" counts as success; a missing key reads as "" and
	                    // falls to the no-data toast, and getString also renders a JSON boolean
	                    // true as "true".
	                    String success = object.has("success") ? object.getString("success") : "";

	                    if ("true".equals(success)) {
	                        JSONObject resultObjecy = null ;
	                        if (object.has("result")) {
	                        	resultObjecy = object.getJSONObject("result") ;
	                        }

	                        if (resultObjecy != null) {
	                        	
	                        	// Each missing key becomes an empty string, so bindCourse and
	                        	// startPlayback read "" rather than null.
	                        	course.setId(resultObjecy.has("id") ? resultObjecy.getString("id") : "");
	                        	course.setContent_picture(resultObjecy.has("content_picture") ? resultObjecy.getString("content_picture") : "") ; 
	                        	course.setContents(resultObjecy.has("contents") ? resultObjecy.getString("contents") : "");
	                        	course.setCourseid(resultObjecy.has("courseid") ? resultObjecy.getString("courseid") : "");
	                        	course.setCoursename(resultObjecy.has("coursename") ? resultObjecy.getString("coursename") : "");
	                        	course.setCreatetime(resultObjecy.has("createtime") ? resultObjecy.getString("createtime") : "");
	                        	course.setExpiry_time(resultObjecy.has("expiry_time") ? resultObjecy.getString("expiry_time") : "");
	                        	course.setPrice(resultObjecy.has("price") ? resultObjecy.getString("price") : "");
	                        	course.setSource(resultObjecy.has("source") ? resultObjecy.getString("source") : "");
	                        	course.setThumb(resultObjecy.has("thumb") ? resultObjecy.getString("thumb") : "");
	                        	course.setVideo(resultObjecy.has("video") ? resultObjecy.getString("video") : "");
	                        	// Retrofit delivers this callback on the Android main thread, so
	                        	// the views can be set directly here.
	                        	bindCourse();
	                        }

	                    } else {
	                        showToast("没有数据");
	                    }


	                } catch (JSONException e) {
	                    // A malformed reply is only printed, with no toast, and the labels keep
	                    // their layout text.
	                    e.printStackTrace();
	                }

	            } else {
	                showToast("网络出错，请检查网络设置");
	            }
			}
			
			@Override
			public void onFailure(Call<String> call, Throwable t) {
				showToast("网络出错，请检查网络设置") ;
			}
		});
	}
	
	private void bindCourse() {
		
		nameText.setText(course.getCoursename());
		// The price is prefixed with a yen sign; an empty price shows the sign alone.
		priceText.setText("￥" + course.getPrice());
		totalPriceText.setText("￥" + course.getPrice()) ;
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the reference makes the next showToast create a fresh toast without cancelling
		// one from before the pause.
		toast = null ;
		if (player != null) {
			
			// Only pauses; the player is kept so onResume can continue it.
			player.pause() ;
			
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restarts only when the player still reports playing, and then hides the play button.
		if ((player != null) && (playButton != null) && player.isPlaying()) {
			
			player.start() ;
			playButton.setVisibility(View.GONE);
			
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		
		case R.id.relyout_return:
			
			finish() ;
			break;
		case R.id.playfor_btn:
			
			// buy runs only when isRateLimited(1000) returns false.
			if (!CommonUtils.isRateLimited(1000)) {
				buy() ;
			}
			break ;
		case R.id.surfaceView:
			
			if (titleFrame != null) {
				titleFrame.setVisibility(View.VISIBLE);
			}
			
			// Removing before sending restarts the three-second timer, so the title frame hides
			// 3000 ms after the last tap, not the first.
			handler.removeMessages(hideMessage) ;
			handler.sendEmptyMessageDelayed(hideMessage, 3000) ;
			break ;
		case R.id.play_button:
			
			// Each tap discards the current player and prepares a new one from the start of the
			// video.
			startPlayback() ;
			
			if (titleFrame != null) {
				titleFrame.setVisibility(View.VISIBLE);
			}
			
			handler.removeMessages(hideMessage) ;
			handler.sendEmptyMessageDelayed(hideMessage, 3000) ;
			break ;
		case R.id.vp_play_iv:
			
			// The branch depends on the flag's value before the flip at the end of this case: a
			// playing video is paused and shows the play icon, a paused one plays and shows pause.
			if (!paused) {
				
				playPauseImage.setImageDrawable(getResources().getDrawable(R.drawable.micro_horizontal_play)) ;
				
				if (player != null){
					player.pause() ;
				}
				
				// Removing the queued tick stops the refresh loop while paused; the other branch
				// sends one only when none is queued, so two loops never run at once.
				if (handler.hasMessages(progressMessage)) {
					handler.removeMessages(progressMessage) ;
				}
				
			} else {
				
				playPauseImage.setImageDrawable(getResources().getDrawable(R.drawable.micro_horizontal_pause)) ;
				
				if (player != null)  {
					player.start() ;
				}
				
				if (!handler.hasMessages(progressMessage)) {
					handler.sendEmptyMessage(progressMessage) ;
				}
				
			}
			
			// Flipped after the branch, so the next tap takes the other path.
			paused = paused ? false : true ;
			break ;
		default:
			break;
		}
	}
	
	/**
	 * Created with the activity on the main thread, so every message, including the self-posted
	 * ticks, runs there and may touch views.
	 */
	Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case progressMessage:
				
				if (player == null) {
					break ;
				}
				
				if (loadingView != null) {
					
					// Playing hides the loading view; not playing shows it as buffering unless
					// playback has completed.
					if (player.isPlaying()) {
						
						loadingView.setVisibility(View.GONE);
						completed = false ;
						
					} else {
						
						if (!completed) {
							
							loadingView.setVisibility(View.VISIBLE);
							ProgressBar progressBar = (ProgressBar) findViewById(R.id.loading_progress) ;
							if (progressBar != null) {
								progressBar.setVisibility(View.VISIBLE);
							}
							
						}
						
					}
					
				}
				
				int position = (int) player.getCurrentPosition() ;
				int duration = (int) player.getDuration();
				// The hour count of the total decides the position format, so both texts use the
				// same shape: with a duration of 3,725,000 ms a position of 65,000 ms shows
				// "00:01:05", and under an hour it would show "01:05".
				int durationHour = duration / 1000 / 60 / 60 ;
				
				// onPrepared set the bar's max to the duration in milliseconds, so the raw
				// position maps straight onto it.
				seekBar.setProgress(position);
				seekBar.setSecondaryProgress(0);
				int sec = position / 1000 ;
				int min = sec / 60 ;
				int hour = min / 60 ;
				sec = sec % 60 ;
				min = min % 60 ;
				
				if (durationText != null) {
					String positionString ;
					if (durationHour >= 1) {
						positionString = String.format("%02d:%02d:%02d", hour,min,sec) ;
					} else {
						positionString = String.format("%02d:%02d", min,sec) ;
					}
					durationText.setText(positionString);
				}
				
				if (maxDurationText != null) {
					maxDurationText.setText(durationString);
				}
				
				// The tick reposts itself every 500 ms; only a pause tap removes it.
				sendEmptyMessageDelayed(progressMessage, 500) ;
				break ;
			case hideMessage:
				
				hideControls();
				break ;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	} ;
	
	private void hideControls() {
		// Drops any other hide still queued, so a later one cannot fire after this.
		handler.removeMessages(hideMessage) ;
		if (titleFrame != null) {
			titleFrame.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Starts false because preparing a player starts playback.
	 */
	private boolean paused = false ;
	
	private void buy() {
		
		Map<String, RequestBody> params = new HashMap<String, RequestBody>() ;
		params.put("user_id", RequestBody.create(MultipartBody.FORM, userId));
		params.put("course_id", RequestBody.create(MultipartBody.FORM, course_id));
		
		service.postCreateOrder(params).enqueue(new Callback<String>() {
			@Override
			public void onResponse(Call<String> call, Response<String> response) {
				// The screen was left while the order was made: the order waits in the order list.
				if (mContext == null) {
					return ;
				}
	            // Only a non-null body is parsed; otherwise a purchase-failed toast is shown.
	            if (response.body() != null && !"".endsWith(response.body())) {

	                try {

	                    JSONObject object = new JSONObject(response.body());
	                    String success = object.has("success") ? object.getString("success") : "";

	                    if ("true".equals(success)) {
	                        JSONObject resultObjecy = null ;
	                        if (object.has("result")) {
	                        	resultObjecy = object.getJSONObject("result") ;
	                        }

	                        if (resultObjecy != null) {
	                        	
	                        	// The intent carries the order number, course name and price to
	                        	// the pay screen.
	                        	if (course.getPrice() != null) {
	                        		
	                        		String orderNo = resultObjecy.has("order_no") ? resultObjecy.getString("order_no") : "" ;
	                        		String orderId = resultObjecy.has("order_id") ? resultObjecy.getString("order_id") : "" ;
	                        		
	                        		Intent intent = new Intent(mContext,PayActivity.class) ;
	                        		intent.putExtra("order_no", orderNo) ;
	                        		intent.putExtra("coursename", course.getCoursename()) ;
	                        		intent.putExtra("price", course.getPrice()) ;
	                        		startActivity(intent) ;
	                        		// Closes this screen after launching payment, so returning
	                        		// from payment does not land back here.
	                        		WordBankDetailActivity.this.finish();
	                        		
	                        	}
	                        }

	                    } else {
	                    	
	                    	// The server's error text is shown, or an empty toast when no error
	                    	// key is present.
	                    	String error = object.has("error") ? object.getString("error") : "" ;
	                        showToast(error);
	                        
	                    }


	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }

	            } else {
	                showToast("购买失败，请重试！");
	            }
			}
			
			@Override
			public void onFailure(Call<String> call, Throwable t) {
				showToast("网络出错，请检查网络设置") ;
			}
		});
	}
	
	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		
		public void surfaceCreated(SurfaceHolder holder) {
			
			if (player != null) {
				// Before any play tap this is the bare first player built in onCreate.
				player.setDisplay(holder);
				player.start();
			}
			
		}
		
		public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
			
			// Kept so a later video size change can be scaled to this surface.
			mSurfaceWidth = width ;
			mSurfaceHeight = height ;
			
		}
		
		public void surfaceDestroyed(SurfaceHolder holder) {
			if ((player != null) && player.isPlaying()) {
				// Stops only a playing player; a paused one is left for surfaceCreated to restart.
				player.stop() ;
			}
		}
		 
	} ;
	
	private void startPlayback() {
		
		if (player != null) {
			// Stop and release free the old player before a new one is built with all listeners
			// attached.
			player.stop() ;
			player.release() ;
			player = null ;
		}
		
		try {
			
			player = new PLMediaPlayer(mAVOptions) ;
			player.setOnPreparedListener(preparedListener);
			player.setOnCompletionListener(completionListener);
			player.setOnErrorListener(errorListener);
			player.setOnSeekCompleteListener(seekCompleteListener);
			player.setOnVideoSizeChangedListener(videoSizeListener);
			player.setOnInfoListener(infoListener);
			// The address comes from the course reply; before it arrives the video field is still
			// its initial value.
			player.setDataSource(mContext, Uri.parse(course.getVideo()));
			player.setDisplay(surfaceView.getHolder());
			player.prepareAsync() ;
			
		} catch (IOException e) {
			// A failed data source is only printed; the UI below still switches to the loading
			// state.
			e.printStackTrace() ;
		}
		
		// The background, cover image and play button are cleared so the video surface shows
		// through.
		surfaceView.setBackgroundResource(R.drawable.transparent_background);
		surfaceBgImage.setVisibility(View.GONE);
		playButton.setVisibility(View.GONE);
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
		}
		
	}
	
	private PLMediaPlayer.OnPreparedListener preparedListener = new PLMediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(PLMediaPlayer mp) {
			// Duration is in milliseconds and becomes the seek bar's max below.
			int duration = (int) mp.getDuration() ;
			
			Log.d("onPreparedListener", "" + duration);
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			
			seekBar.setMax(duration);
			
			// For 3,725,000 ms: sec is 3725, min 62, hour 1, then sec 5 and min 2, giving
			// "01:02:05" as the total and "00:00:00" as the start.
			int sec = duration / 1000 ;
			int min = sec / 60 ;
			int hour = min / 60 ;
			sec = sec % 60 ;
			min = min % 60 ;
			
			if (durationText != null && maxDurationText != null) {
				if (hour >= 1) {
					durationText.setText("00:00:00");
					durationString = String.format("%02d:%02d:%02d", hour,min,sec) ;
					maxDurationText.setText(durationString);
				} else {
					durationText.setText("00:00");
					durationString = String.format("%02d:%02d", min,sec) ;
					maxDurationText.setText(durationString);
				}
			}
			
			// The refresh loop is started only when no tick is queued, so a repeat prepare does
			// not double it.
			mp.start() ;
			if (!handler.hasMessages(progressMessage)) {
				handler.sendEmptyMessage(progressMessage) ;
			}
			
		}
	} ;
	
	private PLMediaPlayer.OnInfoListener infoListener = new PLMediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(PLMediaPlayer mp, int what, int extra) {
			
			switch (what) {
			// buffering started
			case 701:
				Logger.log("正在缓冲----");
				if (player != null) {
					// Pausing on buffering start and restarting on the end codes below keeps the
					// loading view in step with playback.
					player.pause() ;
				}
				loadingView.setVisibility(View.VISIBLE);
				break;
				
			// rendering started or buffering finished
			case 3:
			case 702:
				Logger.log("缓冲完成----");
				if (player != null) {
					player.start() ;
				}
				loadingView.setVisibility(View.GONE);
				break;
				
			case 503:
				Logger.log("download rate:" + extra);
				break;
			default:
				break;
			}
			
			Logger.log("onInfo:" + what + "___" + extra);
			// Returning false leaves the info event unconsumed.
			return false;
			
		}
	} ;
	
	private PLMediaPlayer.OnSeekCompleteListener seekCompleteListener = new PLMediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(PLMediaPlayer mp) {
			// A seek restarts the refresh loop if it had stopped; the loading view shown here is
			// hidden by the next tick that finds the player playing.
			if (!handler.hasMessages(progressMessage)) {
				handler.sendEmptyMessage(progressMessage) ;
			}
			
			if (loadingView != null) {
				loadingView.setVisibility(View.VISIBLE);
			}
			
		}
	} ;
	
	private PLMediaPlayer.OnVideoSizeChangedListener videoSizeListener = new PLMediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(PLMediaPlayer mp, int width, int height) {
			Logger.log(TAG, "onVideoSizeChanged, width = " + width + ",height = " + height) ;
			// A zero size is skipped; otherwise the larger ratio fits both sides, e.g. a 1280x720
			// video on a 640x480 surface gives ratios 2.0 and 1.5, so 2.0 is used and the size
			// becomes 640x360.
			if ((width != 0) && (height != 0)) {
				float wRatio = (float) width / mSurfaceWidth ;
				float hRatio = (float) height / mSurfaceHeight ;
				float ratio = Math.max(wRatio, hRatio) ;
				width = (int) Math.ceil((float) width / ratio) ;
				height = (int) Math.ceil((float) height / ratio) ;
				ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams() ;
				layoutParams.width = width ;
				layoutParams.height = height ;
				
			}
			
		}
	} ;
	
	private PLMediaPlayer.OnCompletionListener completionListener = new PLMediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(PLMediaPlayer mp) {
			// Makes later ticks leave the loading view hidden while the player is stopped at the
			// end.
			completed = true ;
			if (playButton != null)
				playButton.setVisibility(View.VISIBLE);
		}
	} ;
	
	private PLMediaPlayer.OnErrorListener errorListener = new PLMediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(PLMediaPlayer mp, int errorCode) {
			showToast("无法解析当前视频") ;
			// Returning false leaves the error unconsumed after the toast.
			return false;
		}
	} ;

	@Override
	public void showToast(final String message) {
		 // Posting to the UI thread lets the network and player callbacks call this from any
		 // thread; cancelling the previous toast makes the newest message replace the last instead
		 // of queueing behind it.
		 runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The screen was left before a late reply: there is no screen to tell.
				if (mContext == null) {
					return ;
				}
				if (toast != null) {
					toast.cancel() ;
				}
				toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT) ;
				toast.show() ;
			}
		}) ;
	}
	
	@Override
	protected void onDestroy() {
		// Nulling the context marks the screen as gone for the reply and toast checks that run
		// after this.
		mContext = null ;
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE) ;
		// Gives up audio focus with no listener when the screen is destroyed.
		audioManager.abandonAudioFocus(null) ;
		super.onDestroy();
	}

}
