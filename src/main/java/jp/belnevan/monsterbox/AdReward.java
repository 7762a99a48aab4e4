/*
 * Wraps the AdMob rewarded-video singleton. init() restores the last reward time, in seconds and
 * keyed by the ad unit id in the default SharedPreferences, then creates and loads the ad on the
 * main thread. The listener callbacks on this object mark it ready, reload 60 s after a failure or
 * 5 s after the video is closed, and record the time of each reward. showDialog() asks through a
 * DialogSimple and plays the video on Ok.
 */
package jp.belnevan.monsterbox;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public final class AdReward implements RewardedVideoAdListener
{
	private RewardedVideoAd mAd;
	private boolean _loaded = false;
	private FragmentActivity _activity;
	private Handler _handler;
	private String _adid;
	private long _completed_time;

	/**
	 * Reload delays in milliseconds.
	 */
	private final long RELOAD_FAILED = 60000;
	private final long RELOAD_CLOSED = 5000;

	private String _title, _message, _play, _cancel;

	/**
	 * Seconds, the unit in which reward times are stored.
	 */
	private long time()
	{
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Lets the anonymous Runnable pass this object as the listener, since this there refers to the
	 * Runnable.
	 */
	private AdReward getInstance()
	{
		return this;
	}

	public void init(FragmentActivity activity, String adid)
	{
		_activity = activity;
		_handler = new Handler(Looper.getMainLooper());
		_adid = adid;
		_loaded = false;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_activity);
		_completed_time = pref.getLong(adid,0);
		// A stored time later than now is treated as no reward.
		if (_completed_time > time()) _completed_time = 0;

		// mAd stays null until this runs, so play() and request() do nothing before then.
		_handler.post(new Runnable(){
			@Override
			public void run(){
				mAd = MobileAds.getRewardedVideoAdInstance(_activity);
				if (mAd != null)
				{
					mAd.setRewardedVideoAdListener(getInstance());
					mAd.loadAd(_adid, new AdRequest.Builder().build());
				}
			}
		});
	}

	public void setString(String title, String message, String play, String cancel)
	{
		_title = title;
		_message = message;
		_play = play;
		_cancel = cancel;
	}

	private void request(long msec)
	{
		if (mAd != null)
		{
			// Cleared at once, so isPrepared() is false for the whole delay.
			_loaded = false;
			_handler.postDelayed(new Runnable(){
				@Override
				public void run(){
					mAd.loadAd(_adid, new AdRequest.Builder().build());
				}
			}, msec);
		}
	}

	public void showDialog()
	{
		DialogSimple dialog = new DialogSimple();
		dialog.setString(_title, _message, _play, _cancel);
		dialog.listener=new DialogSimple.Listner(){
			@Override
			public void onEvent(DialogSimple.State state){
				if (state == DialogSimple.State.Ok)
				{
					play();
				}
			}
		};
		dialog.show(_activity.getSupportFragmentManager(),"tag");
	}

	public void play()
	{
		// Does nothing unless a load has finished.
		if (mAd != null && isPrepared())
		{
			mAd.show();
		}
	}

	public boolean isPrepared()
	{
		return _loaded;
	}

	/**
	 * Seconds since the epoch of the last reward, or 0.
	 */
	public long getCompletedTime()
	{
		return _completed_time;
	}

	public void resetCompletedTime()
	{
		_completed_time = 0;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_activity);
		SharedPreferences.Editor e = pref.edit();
		e.putLong(_adid, _completed_time);
		e.apply();
	}

	public void onResume(){}
	public void onPause(){}
	public void onDestroy(){}

	@Override
	public void onRewarded(RewardItem reward){
		// apply() writes the preferences in the background.
		_completed_time = time();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_activity);
		SharedPreferences.Editor e = pref.edit();
		e.putLong(_adid, _completed_time);
		e.apply();
	}

	@Override
	public void onRewardedVideoAdLoaded(){
		_loaded = true;
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode){
		request(RELOAD_FAILED);
	}

	@Override
	public void onRewardedVideoStarted(){}

	@Override
	public void onRewardedVideoAdOpened(){}

	@Override
	public void onRewardedVideoAdClosed(){
		request(RELOAD_CLOSED);
	}

	@Override
	public void onRewardedVideoAdLeftApplication(){}
}
