/*
 * Stand-in for React Native's host and JS engine (Hermes cannot load on the JVM): a Robolectric
 * shadow of DefaultReactHost.getDefaultReactHost that hands back a host whose current context
 * answers getNativeModule from the packages the app listed, and records what is emitted to JS.
 */
package stubs.reactnative

import android.content.Context
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.queue.QueueThreadExceptionHandler
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.runtime.BindingsInstaller
import com.facebook.react.runtime.JSRuntimeFactory
import com.facebook.react.runtime.cxxreactpackage.CxxReactPackage
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(DefaultReactHost::class)
class ShadowDefaultReactHost {
  companion object {
    @JvmStatic @Implementation
    fun getDefaultReactHost(
      context: Context,
      packageList: List<ReactPackage>,
      jsMainModulePath: String,
      jsBundleAssetPath: String,
      jsBundleFilePath: String?,
      jsRuntimeFactory: JSRuntimeFactory?,
      useDevSupport: Boolean,
      cxxReactPackageProviders: List<Function1<ReactContext, CxxReactPackage>>,
      exceptionHandler: Function1<Exception, Unit>,
      bindingsInstaller: BindingsInstaller?,
    ): ReactHost {
      val reactContext = StubReactContext(context, packageList)
      return Proxy.newProxyInstance(ReactHost::class.java.classLoader, arrayOf(ReactHost::class.java)) { _, method, _ ->
        if (method.name == "getCurrentReactContext") reactContext else null
      } as ReactHost
    }
  }
}

/** The context that JS would run in: native modules by name, and a record of emitted events. */
class StubReactContext(base: Context, private val packages: List<ReactPackage>) : BridgeReactContext(base) {
  private val modules = HashMap<String, NativeModule>()

  /** Each event emitted to JS, as (name, params), in order. */
  val emitted: MutableList<Pair<String, Any?>> = java.util.Collections.synchronizedList(ArrayList())

  init {
    initializeMessageQueueThreads(
      ReactQueueConfigurationImpl.create(
        ReactQueueConfigurationSpec.createDefault(),
        object : QueueThreadExceptionHandler {
          override fun handleException(e: Exception) { throw e }
        },
      )
    )
  }

  override fun getNativeModule(moduleName: String): NativeModule? = synchronized(modules) {
    modules[moduleName] ?: packages.firstNotNullOfOrNull { p ->
      if (p is BaseReactPackage) p.getModule(moduleName, this)
      else p.createNativeModules(this).firstOrNull { it.name == moduleName }
    }?.also { modules[moduleName] = it }
  }

  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    jsInterface.cast(object : DeviceEventManagerModule.RCTDeviceEventEmitter {
      override fun emit(eventName: String, data: Any?) { emitted.add(eventName to data) }
    })
}
