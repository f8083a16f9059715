// Stand-in for the Flutter engine's FlutterView: the view Dart renders into. Key events go to Dart
// on flutter/keyevent (recorded by the messenger); none is handled here, so the view's own default
// dispatch decides. Its input connection stands for Flutter's text input.
package io.flutter.embedding.android

import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.FrameLayout
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall

class FlutterView(context: Context, private val messenger: BinaryMessenger) : FrameLayout(context) {
    private val inputConnection = BaseInputConnection(this, true)

    init {
        isFocusable = true
        isFocusableInTouchMode = true
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection = inputConnection

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val type = if (event.action == KeyEvent.ACTION_DOWN) "keydown" else "keyup"
        messenger.invokeOnDart("flutter/keyevent", MethodCall(type, mapOf("keyCode" to event.keyCode)))
        return super.dispatchKeyEvent(event)
    }
}
