/*
 * Launches MainActivity under Robolectric and checks the start-up wiring it leaves: the release
 * level, React Native marked loaded, the application and a configuration change reaching Expo's
 * lifecycle dispatcher, the theme, the main component and the FaceCamera module. It then checks
 * that a back press moves the task back on API 30 but finishes the activity on API 35.
 */
package com.galvavio.app

import android.content.res.Configuration
import android.os.Build
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.kotlin.modules.ModuleDefinition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  /**
   * setup() takes the activity through create and resume, so the host is started and holds the
   * activity that a back press is handed back to.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val app = activity.application as MainApplication

  @Test
  fun startsReactNativeAndExpoWithFaceCamera() {
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(ReactNativeApplicationEntryPoint.loaded)
    assertEquals(app, ApplicationLifecycleDispatcher.createdApplication)
    val configuration = Configuration()
    app.onConfigurationChanged(configuration)
    assertEquals(configuration, ApplicationLifecycleDispatcher.configuration)
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    assertEquals("main", app.reactHost.componentName)
    assertEquals("FaceCamera", (app.reactHost.nativeModules.getValue("FaceCamera") as ModuleDefinition).name)
  }

  @Test
  fun backPressMovesTheTaskBackOnApi30AndBelow() {
    // SDK_INT is a final static field, so it is set through reflection.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    activity.onBackPressed()
    // Pairing the two flags checks both in one assertion: the task is moved to the back and the
    // activity is not finishing.
    assertEquals(true to false, shadowOf(activity).isTaskMovedToBack to activity.isFinishing)
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
