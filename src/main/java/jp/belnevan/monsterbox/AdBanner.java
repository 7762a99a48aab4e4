/*
 * Manages one AdMob AdView, a banner or a medium rectangle, as a small state machine. request()
 * creates the view and starts a load only when req_flag() allows it, and the ad listener then
 * moves the state to loaded or failed. show() and hide() attach and detach either the loaded ad or
 * a placeholder image button built from an asset. A shown ad lives 60 seconds from its first show;
 * once it has expired, hide() releases it and returns the state to idle, so the next request()
 * replaces it.
 */
package jp.belnevan.monsterbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;

public final class AdBanner
{
	static private final int STATE_IDLE = 0;
	static private final int STATE_REQ = 1;
	static private final int STATE_LOADED = 2;
	static private final int STATE_FAILED = 3;

	/**
	 * A failed request may be retried after 15 s; a request still pending after twice this, 30 s,
	 * counts as stalled and may be replaced.
	 */
	static private final long REQ_WAIT = 15 * 1000L;

	/**
	 * Once the ad is first shown it stays valid for 60 s, after which isExpired() turns true.
	 */
	static private final long ADMOB_LIMIT = 60 * 1000L;

	private final String ad_id;
	private Activity activity;
	private AdView adview;
	private RelativeLayout dummyview;
	private int state;
	/**
	 * 0 means the loaded ad has not been shown yet and so has no expiry; the first show() sets it
	 * and request() clears it.
	 */
	private long limit_time;
	private long req_time;
	public final AdSize ad_size;

	public String dummy_image;
	public String dummy_link;

	/**
	 * While true, req_flag() is false, so request() does nothing.
	 */
	public boolean req_stop;
	/**
	 * Pixel offsets applied as margins by show() and updateMargin(); they are halved on a centered
	 * axis.
	 */
	public int dy,dx;
	/**
	 * Polled and cleared by AdManager.update_banner, which then calls updateMargin().
	 */
	public boolean update_margin;

	public AdBanner(Activity activity, String ad_id, AdSize size)
	{
		this.activity = activity;
		this.ad_id = ad_id;
		this.ad_size = size;
		this.adview = null;
		this.dummyview = null;
		this.state = STATE_IDLE;
		this.limit_time = 0L;
		this.req_time = 0L;
		req_stop = false;

		dy = dx = 0;
		update_margin = false;
	}

	public void resume()
	{
		if (adview != null) adview.resume();
	}

	public void pause()
	{
		if (adview != null) adview.pause();
	}

	public void destroy()
	{
		if (adview != null) adview.destroy();
		adview = null;
	}

	/**
	 * Detaches and destroys the AdView and returns to idle, so req_flag() becomes true again
	 * unless req_stop is set.
	 */
	public void ad_release()
	{
		if (adview != null)
		{
			ViewGroup vg = (ViewGroup) adview.getParent();
			if (vg != null)
			{
				vg.removeView(adview);
			}
			adview.destroy();
			adview = null;
			state = STATE_IDLE;
			DebugLog.Log(ad_size == AdSize.MEDIUM_RECTANGLE ? "-- Admob Rectangle Release" : "-- Admob Banner Release");
		}
	}

	public boolean isLoading()
	{
		// True only during the first 30 s of a request: with a request at t=0 it is true at 29 s
		// and false at 30 s, when req_flag() also allows a new request.
		return state == STATE_REQ && System.currentTimeMillis() < req_time + REQ_WAIT*2;
	}

	public boolean isLoaded()
	{
		return (state == STATE_LOADED);
	}

	public long req_time()
	{
		return req_time;
	}

	public boolean req_flag()
	{
		// A loaded ad is replaced only when it is off screen and expired, so an ad on screen is
		// never reloaded under the user.
		return !req_stop && ( state == STATE_IDLE 
			|| (state == STATE_LOADED && adview.getParent() == null && isExpired())
			|| (state == STATE_FAILED && System.currentTimeMillis() >= req_time + REQ_WAIT)
			|| (state == STATE_REQ && System.currentTimeMillis() >= req_time + REQ_WAIT*2));
	}

	public void request()
	{
		if (req_flag())
		{
			// Releasing first keeps at most one AdView alive per AdBanner.
			ad_release();

			state = STATE_REQ;
			req_time = System.currentTimeMillis();

			// The new ad gets its own 60 s once it is shown.
			limit_time = 0;
			DebugLog.Log(ad_size == AdSize.MEDIUM_RECTANGLE ? "++ Admob Rectangle New" : "++ Admob Banner New");
			adview = new AdView(activity);
			adview.setAdUnitId(ad_id);
			adview.setAdSize(ad_size);
			adview.setAdListener(new AdListener()
			{
				@Override
				public void onAdLoaded()
				{
					state = STATE_LOADED;
					DebugLog.Log(ad_size == AdSize.MEDIUM_RECTANGLE ? "@@ Admob Rectangle Loaded" : "@@ Admob Banner Loaded");
				}

				@Override
				public void onAdFailedToLoad(int errorCode)
				{
					state = STATE_FAILED;
					DebugLog.Log(ad_size == AdSize.MEDIUM_RECTANGLE ? "** Admob Rectangle Failed" : "** Admob Banner Failed");
				}

				@Override
				public void onAdOpened(){}

				@Override
				public void onAdClosed(){}

				@Override
				public void onAdLeftApplication(){}
			});
			adview.loadAd(new AdRequest.Builder().build());
		}
	}

	public boolean isExpired()
	{
		// With limit_time at 0 the ad has not been shown and does not expire.
		return limit_time != 0L && limit_time <= System.currentTimeMillis();
	}

	/**
	 * True when the placeholder is on screen although a real ad has loaded, so AdManager hides it
	 * and a later show() puts the real ad in its place.
	 */
	public boolean isDummyAbort()
	{
		View dummy = getDummyView();
		return dummy != null && dummy.getParent() != null && state == STATE_LOADED;
	}

	public ViewGroup getParent()
	{
		// Prefers the AdView's parent and falls back to the placeholder's; null when neither is
		// attached.
		return adview != null && adview.getParent() != null ? (ViewGroup) adview.getParent() :
			dummyview != null && dummyview.getParent() != null ? (ViewGroup) dummyview.getParent() : null;
	}

	public void updateMargin()
	{
		if (getParent() != null)
		{
			View view = null;
			// Picks the view the same way show() does: the ad if loaded, else the placeholder.
			if (state == STATE_LOADED)
			{
				view = adview;
			}
			else
			{
				view = getDummyView();
			}
			if (view != null)
			{
				try
				{
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
					if (params != null)
					{
						// FrameLayout centers a child and then shifts it by left minus right
						// margin, so the opposite margins count twice. For dx=40 with center
						// gravity the margins are 20 and -20 and the view moves 40; with left or
						// right gravity the margin is 40.
						int mx = (params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL ? dx/2 : dx;
						int my = (params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL ? dy/2 : dy;
						params.setMargins(mx,my,-mx,-my);
						view.setLayoutParams(params);
					}
				}
				catch(Exception e)
				{
				}
			}
		}
	}

	public void show(ViewGroup rootview, ViewGroup.LayoutParams params, Animation animation, boolean wait)
	{
		// With wait set, nothing is shown while idle or loading; after a failure the placeholder
		// is shown.
		if (!wait || state == STATE_LOADED || state == STATE_FAILED)
		{
			// A view that still has a parent cannot be added again, so any earlier attachment is
			// removed first.
			hide();

			try
			{
				// The caller's params object is changed in place; if it is not
				// FrameLayout.LayoutParams the margins are left as they are.
				FrameLayout.LayoutParams fparams = (FrameLayout.LayoutParams)params;
				int mx = (fparams.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL ? dx/2 : dx;
				int my = (fparams.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL ? dy/2 : dy;
				fparams.setMargins(mx,my,-mx,-my);
			}
			catch(Exception e)
			{
			}

			if (state == STATE_LOADED)
			{
				rootview.addView(adview, params);
				adview.requestLayout();
				adview.setVisibility(View.VISIBLE);
				adview.setBackgroundColor(Color.BLACK);
				if (animation != null) adview.startAnimation(animation);
				// Set only on the first show, so showing the same ad again does not extend its
				// life.
				if (limit_time == 0L) limit_time = System.currentTimeMillis() + ADMOB_LIMIT;
				DebugLog.Log(ad_size == AdSize.MEDIUM_RECTANGLE ? ">> Admob Rectangle Show" : ">> Admob Banner Show");
			}
			else
			{
				View dummy = getDummyView();
				// Without a placeholder, nothing is shown.
				if (dummy != null)
				{
					rootview.addView(dummy, params);
					if (animation != null) dummyview.startAnimation(animation);
				}
			}
		}
	}

	public void hide()
	{
		if (adview != null)
		{
			ViewGroup vg = (ViewGroup) adview.getParent();
			if (vg != null)
			{
				vg.removeView(adview);
				DebugLog.Log(ad_size == AdSize.MEDIUM_RECTANGLE ? "<< Admob Rectangle Hide" : "<< Admob Banner Hide");
				// An expired ad is dropped as soon as it leaves the screen, which lets req_flag()
				// ask for a new one.
				if (isExpired())
				{
					ad_release();
				}
			}
		}
		if (dummyview != null)
		{
			ViewGroup vg = (ViewGroup) dummyview.getParent();
			if (vg != null) vg.removeView(dummyview);
		}
	}

	private View getDummyView()
	{
		// Built once and cached. Without dummy_image there is no fallback. If the asset fails to
		// load, this returns null and loading is tried again on the next call.
		if (dummyview != null) return dummyview;
		if (dummy_image == null) return null;
		try
		{
			// dummy_image names a file under assets.
			InputStream is = activity.getResources().getAssets().open(dummy_image);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			final ImageButton button = new ImageButton(activity);
			button.setImageBitmap(bitmap);
			button.setScaleType(ImageView.ScaleType.FIT_CENTER);
			button.setPadding(0, 0, 0, 0);
			button.setBackgroundColor(Color.TRANSPARENT);

			// Sizes the button from the ad size in dp times the density: 320x50 at density 2 gives
			// 640x100 pixels.
			DisplayMetrics disp = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(disp);
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				(int) (ad_size.getWidth() * disp.density),
				(int) (ad_size.getHeight() * disp.density));
			button.setLayoutParams(param);

			dummyview = new RelativeLayout(activity);
			dummyview.addView(button, param);

			button.setOnClickListener(new ImageButton.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens dummy_link with the VIEW action.
					Intent bi = new Intent( "android.intent.action.VIEW", Uri.parse( dummy_link ) );
					activity.startActivity(bi);
				}
			});

			// Darken the button while it is pressed
			button.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent me)
				{
					switch (me.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							button.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_OUTSIDE:
							button.clearColorFilter();
							break;
					}
					// Returning false leaves the event to the button, so the click listener still
					// fires.
					return false;
				}
			});
		}
		catch (IOException e)
		{
			DebugLog.Log("Error ad_dummy_image can't found.");
			return null;
		}
		return dummyview;
	}
}
