// Stand-in for the ad service's banner view (not the ad service): a plain view of its ad size.
// There is no ad server here: a load is answered with onAdLoaded on the main thread, unless the
// view has been destroyed by then.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
	private AdSize mAdSize = AdSize.BANNER;
	private AdListener mAdListener;
	private boolean mDestroyed;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
	}

	public AdListener getAdListener() {
		return mAdListener;
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!mDestroyed && mAdListener != null) {
					mAdListener.onAdLoaded();
				}
			}
		});
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		mDestroyed = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int width = mAdSize.mWidth < 0 ? MeasureSpec.getSize(widthMeasureSpec) : (int) (mAdSize.mWidth * density);
		setMeasuredDimension(width, (int) (mAdSize.mHeight * density));
	}
}
