package com.reactlibrary

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.Arrays
import kotlin.time.ExperimentalTime

/**
 * This exposes DratetroCoreModule as the only native module, and it exposes no view managers.
 */
class DratetroCorePackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext) =
        emptyList<ViewManager<*, *>>()

    @ExperimentalTime
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        Arrays.asList<NativeModule>(DratetroCoreModule(reactContext))
}
