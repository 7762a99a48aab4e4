/*
 * Loads and shows one full-screen AdMob interstitial, using the same request state machine as the
 * banners. It adds a used state, set when the ad is closed or the user leaves the app, so that a
 * fresh ad may be requested at once. A failed load waits 3 minutes before a retry, and a pending
 * load is abandoned after 15 s.
 */
package jp.belnevan.monsterbox;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public final class AdInterstitial
{
	static private final int STATE_IDLE = 0;
	static private final int STATE_REQ = 1;
	static private final int STATE_LOADED = 2;
	static private final int STATE_FAILED = 3;
	/**
	 * Set by onAdClosed and onAdLeftApplication; req_flag() treats it like idle.
	 */
	static private final int STATE_USED = 4;

	static private final long REQ_TIMEOUT = 15 * 1000L;
	static private final long REQ_WAIT = 3 * 60 * 1000L;

	private final String ad_id;
	private Activity activity;
	private InterstitialAd ad;
	private int state;
	private long req_time;

	public AdInterstitial(Activity activity, String ad_id)
	{
		this.activity = activity;
		this.ad_id = ad_id;
		this.ad = null;
		this.state = STATE_IDLE;
		this.req_time = 0;
	}

	public void resume()
	{
	}

	public void pause()
	{
	}

	/**
	 * Only drops the reference; no state is reset.
	 */
	public void destroy()
	{
		ad = null;
	}

	public boolean isLoaded()
	{
		return state == STATE_LOADED;
	}

	public boolean isLoading()
	{
		return state == STATE_REQ && System.currentTimeMillis() < req_time + REQ_TIMEOUT;
	}

	public long req_time()
	{
		return req_time;
	}

	public boolean req_flag()
	{
		// There is no stop flag here, and a loaded ad is not replaced until it has been used.
		return (state == STATE_IDLE || state == STATE_USED
			|| (state == STATE_FAILED && System.currentTimeMillis() >= req_time + REQ_WAIT)
			|| (state == STATE_REQ && System.currentTimeMillis() >= req_time + REQ_TIMEOUT));
	}

	public void ad_release()
	{
		if (ad != null) DebugLog.Log("-- Admob Interstitial Release");
		ad = null;
	}

	public void request()
	{
		if (req_flag())
		{
			ad_release();

			state = STATE_REQ;
			req_time = System.currentTimeMillis();

			DebugLog.Log("++ Admob Interstitial New");
			ad = new InterstitialAd(activity);
			ad.setAdUnitId(ad_id);
			ad.setAdListener(new AdListener()
			{
				@Override
				public void onAdLoaded()
				{
					super.onAdLoaded();
					state = STATE_LOADED;
					DebugLog.Log("@@ Admob Interstitial Loaded");
				}

				@Override
				public void onAdFailedToLoad(int errorCode)
				{
					super.onAdFailedToLoad(errorCode);
					state = STATE_FAILED;
					DebugLog.Log("** Admob Interstitial Failed");
				}

				@Override
				public void onAdOpened()
				{
				}

				@Override
				public void onAdClosed()
				{
					state = STATE_USED;
				}

				@Override
				public void onAdLeftApplication()
				{
					state = STATE_USED;
				}
			});
			ad.loadAd(new AdRequest.Builder().build());
		}
	}

	public void show()
	{
		// Does nothing unless a load has finished; the state stays loaded until the ad is closed.
		if (ad != null && ad.isLoaded())
		{
			ad.show();
		}
	}
}
