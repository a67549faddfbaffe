/*
 * Builds the React Native host with the autolinked packages plus the app's two native packages,
 * and creates the inbox notification channel before React Native loads.
 */
package com.galrovex.landlineim

import android.app.Application

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost

class MainApplication : Application(), ReactApplication {

  /**
   * Lazy, so the host is built on first access rather than during onCreate.
   */
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          add(LauncherBadgePackage())
          add(OfficeChatPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Create the inbox channel before React Native starts.
    LauncherBadgeModule.ensureChannel(this)
    loadReactNative(this)
  }
}
