package com.bririto.bririto

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import io.flutter.embedding.android.FlutterView

/**
 * Gives the IME its own focused editor view.
 *
 * A 1x1 proxy view is added over the Flutter content and kept focused while
 * attached. Its input connection and key events are forwarded to the
 * FlutterView.
 */
class ImeEditorProxy(private val activity: Activity) {
    private companion object {
        const val TAG = "ImeEditorProxy"
    }

    private var proxy: ProxyView? = null
    private var focusListener: ViewTreeObserver.OnGlobalFocusChangeListener? = null

    private fun getImm(): InputMethodManager =
        activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    fun attach() {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val flutterView = findFlutterView(content) ?: run {
            Log.w(TAG, "attach: no FlutterView")
            return
        }
        // A repeated attach reuses the existing proxy instead of adding a second view.
        val view = proxy ?: ProxyView(activity, flutterView).also {
            // A 1x1 size lets it hold focus without covering the Flutter content.
            content.addView(it, FrameLayout.LayoutParams(1, 1))
            proxy = it
        }
        // While attached, keep the proxy as the focused view: whenever the
        // FlutterView takes focus, hand it back to the proxy.
        if (focusListener == null) {
            // Registered only once, so repeated attach calls do not stack listeners.
            val listener = ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
                val p = proxy ?: return@OnGlobalFocusChangeListener
                // The posted grab checks that the proxy is still current, so a detach before it
                // runs makes it a no-op.
                if (newFocus === p.flutterView) {
                    Log.i(TAG, "FlutterView took the focus back; returning it to the proxy")
                    // Grab after the current focus change has finished.
                    p.post { if (proxy === p) grab(p) }
                }
            }
            content.viewTreeObserver.addOnGlobalFocusChangeListener(listener)
            focusListener = listener
        }
        grab(view)
        Log.i(TAG, "attached")
    }

    private fun grab(view: ProxyView) {
        view.requestFocus()
        // Force a fresh input connection even when the proxy already has focus.
        getImm().restartInput(view)
        getImm().showSoftInput(view, 0)
    }

    fun detach() {
        val p = proxy ?: return
        // Cleared first, so any pending posted grab finds no current proxy.
        proxy = null
        // The listener is removed only from a live observer. The reference is dropped either way.
        focusListener?.let { listener ->
            activity.findViewById<ViewGroup>(android.R.id.content)
                ?.viewTreeObserver?.takeIf { it.isAlive }
                ?.removeOnGlobalFocusChangeListener(listener)
        }
        focusListener = null
        val hadFocus = p.hasFocus()
        (p.parent as? ViewGroup)?.removeView(p)
        // Focus goes back to Flutter only if the proxy held it, so focus elsewhere is left alone.
        if (hadFocus) p.flutterView.requestFocus()
        Log.i(TAG, "detached")
    }

    /**
     * Depth-first search. The first FlutterView found is used.
     */
    private fun findFlutterView(v: View): FlutterView? {
        if (v is FlutterView) return v
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                findFlutterView(v.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    class ProxyView(
        context: Context,
        val flutterView: FlutterView
    ) : View(context) {
        init {
            // Focusable in touch mode so requestFocus succeeds in touch mode too.
            isFocusable = true
            isFocusableInTouchMode = true
        }

        /**
         * The IME talks to Flutter's own input connection through this view.
         */
        override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? =
            flutterView.onCreateInputConnection(outAttrs)

        // Lets the IME treat the FlutterView's connection as belonging to the proxy.
        override fun checkInputConnectionProxy(view: View?): Boolean =
            view === flutterView || super.checkInputConnectionProxy(view)

        // Keys go to Flutter first. Unhandled directional keys are consumed so
        // they don't move focus away from the proxy; other keys get the default
        // handling.
        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            if (flutterView.dispatchKeyEvent(event)) return true
            return when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN -> true
                else -> super.dispatchKeyEvent(event)
            }
        }

        /**
         * Marks the proxy as a text editor so the IME will show for it.
         */
        override fun onCheckIsTextEditor(): Boolean = true
    }
}
