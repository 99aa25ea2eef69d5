/*
 * Shows banner and interstitial ads through the Google Mobile Ads SDK, keeping all ad state in
 * static fields so every caller of getInstance shares one banner view and one interstitial. The
 * banner is the AdView passed to initBanner, which attaches a logging listener and loads it;
 * onPause, onResume and onDestroy pause, resume and release it. Interstitials are built by
 * initInterstitial, fetched by loadInterstitial and displayed by showIntertitial, which waits for
 * loading on a background thread and then shows on the UI thread. initBanner, loadBanner,
 * initInterstitial, loadInterstitial and showIntertitial return early when PremiumManager reports
 * premium status.
 */
package com.cyvitra.textdrive.managers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.cyvitra.textdrive.misc.Utilities;

/**
 *
 * Class responsible of handling the Admobs.
 *
 */
public class AdmobManager {

    private static AdmobManager instance;
    private static final String interstitialId = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Set by initInterstitial; cleared by onDestroy, removeAds or a failed show. While null,
     * showIntertitial only creates it and returns.
     */
    private static InterstitialAd mInterstitialAd;
    /**
     * The AdView from the first initBanner call; later initBanner calls are ignored until
     * onDestroy or removeAds clears this.
     */
    private static AdView mBannerView = null;
    /**
     * Fixed once, at the first getInstance, to the opposite of the premium status at that moment;
     * initBanner, loadBanner and onResume turn it into VISIBLE or GONE.
     */
    private static boolean shouldShowBanner = false;
    private static final String  deviceId = "";
    private static boolean initBannerShow = true;

    AdmobManager() {
    }

    public static AdmobManager getInstance() {
        if (instance == null) {
            instance = new AdmobManager();
            if (initBannerShow) {
                shouldShowBanner = !PremiumManager.getInstance().getPremiumStatus();
                initBannerShow = false;
            }
        }
        return instance;
    }

    /**
     * Destroys the banner and forgets both ads, so the next initBanner accepts a new AdView and
     * the next initInterstitial builds a new interstitial.
     */
    public void onDestroy() {
        if (mBannerView != null) {
            mBannerView.destroy();
            mBannerView = null;
        }

        mInterstitialAd = null;

    }

    public void onResume() {
        if (mBannerView != null) {
            mBannerView.resume();
            if (shouldShowBanner)
                mBannerView.setVisibility(View.VISIBLE);
            else
                mBannerView.setVisibility(View.GONE);
        }
    }

    public void onPause() {
        if (mBannerView != null) {
            mBannerView.pause();
        }
    }


    /**
     * Also stores the current second as the last interstitial time whenever it returns false.
     * Example: last at 100, now 104: the gap 4 exceeds 3, so 104 is stored and it returns false;
     * at 103 the gap is exactly 3, so it returns true and nothing is stored.
     */
    private boolean needToCallDown() // true if the last interstitial was shown within the last 3 seconds
    {
        if ((System.currentTimeMillis() / 1000) - Utilities.unixTimeSecondsLastInterstitial > 3L) {
            Utilities.unixTimeSecondsLastInterstitial = System.currentTimeMillis() / 1000;
            return false;
        } else
            return true;

    }

    /**
     * Creates the interstitial with the fixed ad unit id and attaches its listener when none
     * exists and the user is not premium; loading is left to loadInterstitial.
     */
    public void initInterstitial(Context context) {
        if (mInterstitialAd == null && !PremiumManager.getInstance().getPremiumStatus())
        {
            if (mInterstitialAd == null) {
                mInterstitialAd = new InterstitialAd(context);
                mInterstitialAd.setAdUnitId(interstitialId);
            }
            setInterstitialListner();

        }
    }

    public void loadInterstitial() {
        if (PremiumManager.getInstance().getPremiumStatus())
            return;
        // Fetches only when an interstitial exists and holds no loaded ad, so repeated calls do
        // not replace one that is ready; the request lists test device ids.
        if (mInterstitialAd != null && !mInterstitialAd.isLoaded()) {
            AdRequest ad = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("E7FCF4BCFFAF94B0D82D797D89C5BD9A")
                    .addTestDevice("D970B308538E8C653CF82FFF8E3C0AEA")
                    .addTestDevice("E431FAD1283632B1928B8C2B1C922CBC")
                    .addTestDevice("8AE3655FBD85049A0B4AAE9BA9082824")
                    .addTestDevice("F0A46115CBD6CE33675DD2F3115963F1")
                    .addTestDevice(deviceId)
                    .build();
            mInterstitialAd.loadAd(ad);
        }

    }

    /**
     * With no interstitial yet, this call only creates one, unloaded, and shows nothing; a later
     * loadInterstitial and another call are needed before an ad appears.
     */
    public void showIntertitial(final Activity activity) {
        if (PremiumManager.getInstance().getPremiumStatus())
            return;
        if (mInterstitialAd == null) {
            initInterstitial(activity);
            return;
        }
        try {
            final Thread myThread = new Thread(new Runnable() {
                public void run() {
                    try {

                        if (mInterstitialAd != null) {

                            // Polls every 25 ms off the UI thread until the SDK no longer reports
                            // a load in progress.
                            while (mInterstitialAd.isLoading()) {
                                try {
                                    Thread.sleep(25);
                                } catch (Exception ex) {
                                    Utilities.print(ex.toString());
                                }
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Rechecked on the UI thread because onDestroy or removeAds
                                    // can clear the field while the waiting thread runs;
                                    // needToCallDown blocks a second show within 3 seconds.
                                    if (mInterstitialAd != null)
                                        if (!needToCallDown())
                                            mInterstitialAd.show();

                                }

                            });
                        }
                    } catch (Exception ex) {
                        Utilities.print(ex.toString());
                    }

                }
            });
            myThread.start();


        } catch (IllegalStateException ex) {
            // Discards the interstitial and builds a fresh, unloaded one; nothing is shown on this
            // call.
            mInterstitialAd = null;
            initInterstitial(activity);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    public void setInterstitialListner() {
        if (PremiumManager.getInstance().getPremiumStatus())
            return;
        if (mInterstitialAd != null) {
            mInterstitialAd.setAdListener(new AdListener() {

                public void onAdClicked() {
                    super.onAdClicked();
                }

                public void onAdClosed() {
                }

                public void onAdFailedToLoad(int error) {
                }

                public void onAdLeftApplication() {

                }

                public void onAdLoaded() {
                }

                public void onAdOpened() {
                }
            });

        }
    }


    public void initBanner(Context context, AdView adView) {

        if (PremiumManager.getInstance().getPremiumStatus()) {
            adView.setVisibility(View.GONE);
            return;
        }

        // A banner is already held, so the new view is left untouched, with whatever visibility it
        // had.
        if (mBannerView != null)
            return;

        mBannerView = adView;

        if (mBannerView != null) {
            if (shouldShowBanner)
                mBannerView.setVisibility(View.VISIBLE);
            else
                mBannerView.setVisibility(View.GONE);
            mBannerView.setEnabled(true);
        }

        setBannerListner();
        loadBanner();
    }


    /**
     * Logs banner events under the tag "Ads banner"; in onAdFailedToLoad only codes 0 to 3 are
     * logged, by their AdRequest error constant names, and other codes pass silently.
     */
    public void setBannerListner() {
        if (mBannerView != null) {
            mBannerView.setAdListener(new AdListener() {

                public void onAdClicked() {

                    super.onAdClicked();

                }


                @Override
                public void onAdFailedToLoad(int i) {
                    if (i == 1) {
                        Log.i("Ads banner", "onAdFailedToLoad: ERROR_CODE_INVALID_REQUEST");
                    } else if (i == 0) {
                        Log.i("Ads banner", "onAdFailedToLoad: ERROR_CODE_INTERNAL_ERROR");
                    } else if (i == 2) {
                        Log.i("Ads banner", "onAdFailedToLoad: ERROR_CODE_NETWORK_ERROR");
                    } else if (i == 3) {
                        Log.i("Ads banner", "onAdFailedToLoad: ERROR_CODE_NO_FILL");
                    }
                }

                @Override
                public void onAdOpened() {
                    Log.i("Ads banner", "onAdOpened");
                }

                @Override
                public void onAdLeftApplication() {
                    Log.i("Ads banner", "onAdLeftApplication");
                }

                @Override
                public void onAdClosed() {
                    Log.i("Ads banner", "onAdClosed");
                }

                @Override
                public void onAdLoaded() {
                }
            });
        }
    }

    /**
     * Sends a fresh request on every call, then reapplies shouldShowBanner so a hidden banner
     * stays hidden after loading.
     */
    public void loadBanner() {
        if (PremiumManager.getInstance().getPremiumStatus())
            return;
        if (mBannerView != null) {

            AdRequest request = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("E7FCF4BCFFAF94B0D82D797D89C5BD9A")
                    .addTestDevice("D970B308538E8C653CF82FFF8E3C0AEA")
                    .addTestDevice("E431FAD1283632B1928B8C2B1C922CBC")
                    .addTestDevice("8AE3655FBD85049A0B4AAE9BA9082824")
                    .addTestDevice("F0A46115CBD6CE33675DD2F3115963F1")
                    .addTestDevice(deviceId)
                    .build();

            mBannerView.loadAd(request);
            if (shouldShowBanner)
                mBannerView.setVisibility(View.VISIBLE);
            else
                mBannerView.setVisibility(View.GONE);

        }
    }

    public void showBanner(Activity activity) {
    }

    public void hideBanner(Activity activity) {
    }

    /**
     * Unlike onDestroy, also sets the banner GONE before destroying it, so its layout space is
     * released at once.
     */
    public void removeAds() {
        if (mBannerView != null) {
            mBannerView.setVisibility(View.GONE);
            mBannerView.destroy();
            mBannerView = null;
        }
        if (mInterstitialAd != null) {
            mInterstitialAd = null;
        }
    }


}
