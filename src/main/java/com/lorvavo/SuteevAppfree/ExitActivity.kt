package com.lorvavo.SuteevAppfree

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

class ExitActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exit)
        // The main screen opens this screen again when it is destroyed, so leaving sends the
        // whole task to the background instead of finishing it.
        findViewById<View>(R.id.buttonExit).setOnClickListener {
            moveTaskToBack(true)
            // finish follows so this screen is not on top when the task is brought back.
            finish()
        }
    }
}
