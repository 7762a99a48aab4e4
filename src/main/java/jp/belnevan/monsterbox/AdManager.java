/*
 * Drives the banner, the rectangle and the interstitial from repeated calls. update_banner
 * attaches or detaches each AdBanner in the root view according to its show flag and a packed
 * position code. update_request starts at most one new load per call, and none while any ad is
 * still loading, choosing the eligible ad whose last request is oldest. The two LayoutParams
 * objects are shared and changed on each call: gravity here, margins in AdBanner.show.
 */
package jp.belnevan.monsterbox;

import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

public final class AdManager
{
	public FrameLayout.LayoutParams banner_params;
	public FrameLayout.LayoutParams rect_params;

	private AlphaAnimation banner_animation;
	private AlphaAnimation rect_animation;

	public AdManager()
	{
		banner_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		banner_params.gravity = Gravity.CENTER;
		banner_params.setMargins(0,0,0,0);

		// Half-second fade-in; fillAfter keeps the view opaque once it ends.
		banner_animation = new AlphaAnimation(0, 1);
		banner_animation.setDuration(500);
		banner_animation.setFillAfter(true);

		rect_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		rect_params.gravity = Gravity.CENTER;
		rect_params.setMargins(0,0,0,0);

		rect_animation = new AlphaAnimation(0, 1);
		rect_animation.setDuration(500);
		rect_animation.setFillAfter(true);
	}

	// pos bits: 0xf0 horizontal (0 center, 0x10 left, else right), 0xf vertical (0 center, 1 top, else bottom), 0x100 no animation
	public void update_banner(ViewGroup rootview, AdBanner ad_banner, boolean banner_show, int banner_pos, AdBanner ad_rect, boolean rect_show, int rect_pos)
	{
		if (ad_banner != null)
		{
			// For example 0x12 gives LEFT|BOTTOM and 0x101 gives CENTER_HORIZONTAL|TOP with no
			// animation. Animation is off only when the 0xf00 bits equal exactly 0x100.
			banner_params.gravity = (((banner_pos & 0xf0) == 0 ? Gravity.CENTER_HORIZONTAL : (banner_pos & 0xf0) == 0x10 ? Gravity.LEFT : Gravity.RIGHT)
				| ((banner_pos & 0xf) == 0 ? Gravity.CENTER_VERTICAL : (banner_pos & 0xf) == 1 ? Gravity.TOP : Gravity.BOTTOM));
			boolean anime_off = (banner_pos & 0xf00) == 0x100;
			if (ad_banner.getParent() == rootview)
			{
				// Hides an ad that is no longer wanted, that has expired (hide() then releases
				// it), or a placeholder that a loaded ad should replace.
				if (!banner_show || ad_banner.isExpired() || ad_banner.isDummyAbort())
				{
					ad_banner.hide();
				}
			}
			else
			{
				if (banner_show)
				{
					// wait=true keeps the slot empty until the load has finished, so the
					// placeholder appears only after a failure.
					ad_banner.show(rootview, banner_params, anime_off ? null : banner_animation, true);
				}
			}
			if (ad_banner.update_margin)
			{
				ad_banner.update_margin = false;
				ad_banner.updateMargin();
			}
		}

		if (ad_rect != null)
		{
			rect_params.gravity = (((rect_pos & 0xf0) == 0 ? Gravity.CENTER_HORIZONTAL : (rect_pos & 0xf0) == 0x10 ? Gravity.LEFT : Gravity.RIGHT)
				| ((rect_pos & 0xf) == 0 ? Gravity.CENTER_VERTICAL : (rect_pos & 0xf) == 1 ? Gravity.TOP : Gravity.BOTTOM));
			boolean anime_off = (rect_pos & 0xf00) == 0x100;
			if (ad_rect.getParent() == rootview)
			{
				if (!rect_show || ad_rect.isExpired() || ad_rect.isDummyAbort())
				{
					ad_rect.hide();
				}
			}
			else
			{
				if (rect_show)
				{
					ad_rect.show(rootview, rect_params, anime_off ? null : rect_animation, true);
				}
			}
			if (ad_rect.update_margin)
			{
				ad_rect.update_margin = false;
				ad_rect.updateMargin();
			}
		}
	}

	public void update_request(AdBanner ad_banner, AdBanner ad_rect, AdInterstitial ad_inter)
	{
		boolean banner = ad_banner != null;
		boolean rect = ad_rect != null;
		boolean inter = ad_inter != null;

		// Waiting here keeps at most one load in flight across the three ads.
		if ( (banner && ad_banner.isLoading()) || (rect && ad_rect.isLoading()) || (inter && ad_inter.isLoading()) ) return;

		boolean req = false;
		// The banner goes first only if no other eligible ad has an older request time, and it
		// wins ties. Banner at 100 and rectangle at 50 means the rectangle is requested instead.
		if (banner && ad_banner.req_flag() && !req
			&& (!rect || !ad_rect.req_flag() || ad_rect.req_time() >= ad_banner.req_time())
			&& (!inter || !ad_inter.req_flag() || ad_inter.req_time() >= ad_banner.req_time()))
		{
			ad_banner.request();
			req = true;
		}
		if (rect && ad_rect.req_flag() && !req && (!inter || !ad_inter.req_flag() || ad_inter.req_time() >= ad_rect.req_time()))
		{
			ad_rect.request();
			req = true;
		}
		// Reached only when neither banner nor rectangle was requested, which means the
		// interstitial is the oldest eligible ad or the only one.
		if (inter && ad_inter.req_flag() && !req)
		{
			ad_inter.request();
		}
	}
}
