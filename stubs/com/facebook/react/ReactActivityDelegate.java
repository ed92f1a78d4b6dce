// Stand-in for React Native's ReactActivityDelegate: starts the main component on the
// application's React host, shows a plain root view and hands the activity's events to the host.
package com.facebook.react;

import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final ReactActivity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  protected ReactHost getReactHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactHost();
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    getReactHost().start(getMainComponentName());
    mActivity.setContentView(new FrameLayout(mActivity));
  }

  public void onResume() {
    getReactHost().onHostResume(mActivity);
  }

  public void onPause() {
    getReactHost().onHostPause();
  }

  public void onDestroy() {
    getReactHost().onHostDestroy();
  }

  public boolean onBackPressed() {
    return getReactHost().onBackPressed();
  }
}
