// Stand-in for the Google Mobile Ads SDK, which can't be had here: the status handed to
// OnInitializationCompleteListener. The app only receives it, so it carries nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
