package com.galrovex.landlineim

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {

  /** The name of the component that the JS side registers. */
  override fun getMainComponentName(): String = "LandlineIM"
}
