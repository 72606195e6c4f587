package callfilter.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat

import callfilter.app.data.CallsCacheHelper

/**
 * Opened from the ask notification with extra "phone": Block goes on to addReview_negative,
 * Don't block puts the number on the white list. Both close notification 33.
 */
class AskActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ask)
        val phone = intent.getStringExtra("phone") ?: ""
        findViewById<TextView>(R.id.textAskPhone).text = phone

        findViewById<Button>(R.id.buttonAskBlock).setOnClickListener {
            startActivity(Intent(this, addReview_negative::class.java).putExtra("phone", phone))
            close()
        }
        findViewById<Button>(R.id.buttonAskNotBlock).setOnClickListener {
            CallsCacheHelper(this).addToList(phone, "", 2)
            close()
        }
    }

    private fun close() {
        NotificationManagerCompat.from(this).cancel(33)
        finish()
    }
}
