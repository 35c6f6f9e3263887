// Plain stand-in for the ad mediation SDK's splash ad; it reaches no ad network and shows a placeholder ad.
package com.xiaomi.ad.mediation.splashad;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

public class MMAdSplash {
    public interface SplashAdInteractionListener {
        void onAdShow();

        void onAdDismissed();

        void onError(MMAdError error);

        void onAdClicked();

        void onAdSkip();
    }

    private final Context context;

    /**
     * The tag id is ignored here, whereas the SDK uses it to pick the ad slot.
     */
    public MMAdSplash(Context context, String tagId) {
        this.context = context;
    }

    public void load(MMAdConfig config, final SplashAdInteractionListener listener) {
        final ViewGroup container = config.splashContainer;
        if (container == null) {
            listener.onError(new MMAdError("no splash container"));
            return;
        }
        View ad = new View(context);
        ad.setBackgroundColor(Color.rgb(255, 152, 0));
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClicked();
            }
        });
        container.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final Runnable dismiss = new Runnable() {
            @Override
            public void run() {
                listener.onAdDismissed();
            }
        };
        Button skip = new Button(context);
        skip.setText("跳过");
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeCallbacks(dismiss);
                listener.onAdSkip();
            }
        });
        container.addView(skip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // Both callbacks come without network: onAdShow before load returns, onAdDismissed after
        // splashAdTimeOut ms, unlike the SDK's asynchronous load.
        listener.onAdShow();
        container.postDelayed(dismiss, config.splashAdTimeOut);
    }
}
