package com.bytedance.ads

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

/** An ad SDK's screen, which stands outside the SDK: it shows the texts it is given. */
class RewardAdActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply { texts.forEach { addView(TextView(context).apply { text = it }) } })
    }

    companion object {
        var texts = listOf<String>()
    }
}
