/*
 * Loads an interstitial ad and shows it on a fixed schedule whenever one is ready. All state is
 * static, so each Initialize call rebinds the ad and activity, and the close listener loads a
 * fresh ad so a later timer tick has one to show.
 */
package com.garvaro.TalkingEmma;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

public class EmmaInterstitial {

    private static InterstitialAd mInterstitialAd;
    private static TalkingEmmaActivity mContext;
    private static Timer mTimer = new Timer();


    static void Initialize(TalkingEmmaActivity context) {
        mContext = context;
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        SetTimer();

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }


    /**
     * Any earlier timer is cancelled first, so repeated Initialize calls leave one schedule
     * running; a cancelled Timer cannot take new tasks, hence the new instance.
     */
    private static void SetTimer() {
        mTimer.cancel();
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on a background thread, so the ad is checked and shown on the UI
                // thread; if none has loaded, that tick is skipped.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }
                    }
                });
            }
        }, 120000, 240000); // interstitial after 2 minutes and then every 4 minutes
    }
}
