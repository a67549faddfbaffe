/*
 * Stand-in for React Native's native runtime, which is built for Android devices and cannot load on
 * the JVM: Robolectric shadows, registered in src/test/resources/robolectric.properties.
 */
package stubs.reactnative

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** There are no native libraries to load. */
@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic @Implementation
    fun init(context: Context, mapping: ExternalSoMapping) {}

    @JvmStatic @Implementation
    fun loadLibrary(name: String): Boolean = true
  }
}

/** The real load() sets native feature flags. */
@Implements(DefaultNewArchitectureEntryPoint::class)
class ShadowDefaultNewArchitectureEntryPoint {
  companion object {
    @JvmStatic @Implementation
    fun load() {}
  }
}

/** Maps and arrays for JS are React Native's own Java-only ones instead of the native ones. */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic @Implementation
    fun createArray(): WritableArray = JavaOnlyArray()
  }
}
