// Stand-in for the Flutter engine's FlutterActivity, the host of the app's plugins: onCreate makes
// the engine and a FlutterView as the content view, attaches the activity to the plugin registry,
// calls configureFlutterEngine and applies getTransparencyMode() to the window; onDestroy detaches
// and destroys the engine when shouldDestroyEngineWithHost() says so.
package io.flutter.embedding.android

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this).also { flutterEngine = it }
        val view = FlutterView(this, engine.dartExecutor.binaryMessenger)
        setContentView(view)
        engine.plugins.attachToActivity(this)
        configureFlutterEngine(engine)
        if (getTransparencyMode() == TransparencyMode.transparent) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        view.requestFocus()
    }

    override fun onDestroy() {
        flutterEngine?.let { engine ->
            engine.plugins.detachFromActivity()
            if (shouldDestroyEngineWithHost()) engine.destroy()
        }
        super.onDestroy()
    }

    /**
     * Does nothing here, while Flutter's default registers the generated plugins; any plugin must
     * be added by a subclass.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun shouldDestroyEngineWithHost(): Boolean = true

    open fun getTransparencyMode(): TransparencyMode = TransparencyMode.opaque
}
