/*
 * Full-screen gate that collects an invite code, checks it off the main thread through
 * InviteCodeClient, and on acceptance records access with InviteAccessStore and calls onUnlocked.
 * The layout is built in code, and the view pads itself for the system bars. The submit button is
 * enabled only while the field holds non-blank text and no check is running. verify runs the
 * request on a single background thread and posts the result back to the UI thread. The owner
 * should call dispose to stop that thread.
 */
package com.ralretix.ownerapp

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.Executors

class InviteGateView(
    context: Context,
    private val onUnlocked: () -> Unit
) : FrameLayout(context) {
    /**
     * One worker thread, so a queued check waits for the previous one instead of running in
     * parallel.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val input = EditText(context)
    private val submit = Button(context)
    private val error = TextView(context)
    private val progress = ProgressBar(context)

    init {
        setBackgroundColor(PAGE_COLOR)
        addView(buildContent())
        // Pads the top and bottom by the system bar sizes so content does not sit under the status
        // or navigation bar, then returns the insets unconsumed. API 30 and up reads them through
        // getInsets; older versions use the deprecated fields.
        setOnApplyWindowInsetsListener { _, insets ->
            val topInset: Int
            val bottomInset: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                topInset = bars.top
                bottomInset = bars.bottom
            } else {
                @Suppress("DEPRECATION")
                topInset = insets.systemWindowInsetTop
                @Suppress("DEPRECATION")
                bottomInset = insets.systemWindowInsetBottom
            }
            setPadding(0, topInset, 0, bottomInset)
            insets
        }
        // Asks the system to dispatch insets so the listener above runs at least once.
        requestApplyInsets()
    }

    private fun buildContent(): View {
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(48), dp(24), dp(32))
        }

        content.addView(TextView(context).apply {
            text = "콜든타임"
            textSize = 17f
            setTextColor(PRIMARY_COLOR)
            setTypeface(typeface, Typeface.BOLD)
        }, linearParams(matchWidth = true).apply { bottomMargin = dp(52) })

        content.addView(TextView(context).apply {
            text = "초대코드를 입력해주세요"
            textSize = 26f
            setTextColor(TEXT_COLOR)
            setTypeface(typeface, Typeface.BOLD)
        }, linearParams(matchWidth = true).apply { bottomMargin = dp(10) })

        content.addView(TextView(context).apply {
            text = "현재 초대받은 분만 앱을 이용할 수 있어요."
            textSize = 15f
            setTextColor(MUTED_COLOR)
        }, linearParams(matchWidth = true).apply { bottomMargin = dp(28) })

        input.hint = "초대코드"
        input.textSize = 16f
        input.setTextColor(TEXT_COLOR)
        input.setHintTextColor(Color.rgb(139, 149, 161))
        input.isSingleLine = true
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        input.imeOptions = EditorInfo.IME_ACTION_DONE
        input.setPadding(dp(16), 0, dp(16), 0)
        input.background = roundedBackground(Color.WHITE, Color.rgb(203, 211, 220), strokeWidthDp = 1)
        // The keyboard's Done key starts the same check as the button. Returning true marks the
        // action as handled.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                verify()
                true
            } else {
                false
            }
        }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Each edit re-evaluates the submit button and hides an error left from the previous
            // attempt.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                submit.isEnabled = !s.isNullOrBlank()
                error.visibility = View.GONE
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        content.addView(input, linearParams(matchWidth = true, height = dp(54)).apply {
            bottomMargin = dp(10)
        })

        error.textSize = 14f
        error.setTextColor(Color.rgb(229, 72, 77))
        error.visibility = View.GONE
        content.addView(error, linearParams(matchWidth = true).apply { bottomMargin = dp(12) })

        submit.text = "확인"
        submit.textSize = 16f
        submit.isAllCaps = false
        submit.isEnabled = false
        submit.setTextColor(Color.WHITE)
        submit.background = roundedBackground(PRIMARY_COLOR, PRIMARY_COLOR)
        submit.stateListAnimator = null
        submit.setOnClickListener { verify() }

        // The progress spinner sits centered on top of the submit button.
        val submitFrame = FrameLayout(context)
        submitFrame.addView(submit, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        progress.visibility = View.GONE
        submitFrame.addView(progress, FrameLayout.LayoutParams(
            dp(24),
            dp(24),
            Gravity.CENTER
        ))
        content.addView(submitFrame, linearParams(matchWidth = true, height = dp(54)))

        return ScrollView(context).apply {
            // Stretches the content to full height when it is shorter than the screen and lets it
            // scroll when the keyboard takes space.
            isFillViewport = true
            addView(content, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    private fun verify() {
        val code = input.text.toString().trim()
        // submit.isEnabled is false while a check runs, so a second tap or Done press during
        // loading is ignored, as is blank input.
        if (code.isEmpty() || !submit.isEnabled) return
        // Controls are locked before the background task starts, so no second request can be
        // queued from the UI.
        setLoading(true)
        executor.execute {
            val result = InviteCodeClient().verify(code)
            // Hops back to the UI thread, because the views must not be touched from the executor
            // thread.
            post {
                when (result) {
                    // Loading is not reset here, so the field and button stay disabled after
                    // onUnlocked runs.
                    InviteVerification.Accepted -> {
                        InviteAccessStore.grant(context)
                        onUnlocked()
                    }
                    is InviteVerification.Rejected -> {
                        setLoading(false)
                        error.text = result.message
                        error.visibility = View.VISIBLE
                        input.requestFocus()
                    }
                }
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        input.isEnabled = !loading
        // After loading, submit stays disabled if the field is blank, matching the rule in the
        // text watcher.
        submit.isEnabled = !loading && !input.text.isNullOrBlank()
        // The label is cleared while loading so the spinner drawn over the button is shown on its
        // own.
        submit.text = if (loading) "" else "확인"
        progress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    fun dispose() {
        // Stops the worker and interrupts a running check. A verify call after this makes execute
        // throw RejectedExecutionException.
        executor.shutdownNow()
    }

    private fun linearParams(matchWidth: Boolean, height: Int = LinearLayout.LayoutParams.WRAP_CONTENT) =
        LinearLayout.LayoutParams(
            if (matchWidth) LinearLayout.LayoutParams.MATCH_PARENT else LinearLayout.LayoutParams.WRAP_CONTENT,
            height
        )

    private fun roundedBackground(
        color: Int,
        stroke: Int,
        strokeWidthDp: Int = 0
    ): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(8).toFloat()
            setColor(color)
            // A border is drawn only for a positive width, so the submit background, which uses
            // the default 0, has none even though a stroke color is passed.
            if (strokeWidthDp > 0) setStroke(dp(strokeWidthDp), stroke)
        }

    /**
     * Truncates toward zero; for example, 54 dp at density 2.75 gives 148.5, stored as 148 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        private val PAGE_COLOR = Color.rgb(244, 246, 248)
        private val PRIMARY_COLOR = Color.rgb(45, 100, 232)
        private val TEXT_COLOR = Color.rgb(25, 31, 40)
        private val MUTED_COLOR = Color.rgb(78, 89, 104)
    }
}
