/*
 * Screen reached from the ask notification's Block choice. It shows the "phone" extra and, on
 * Save, puts that number on the black list (type 1) with the typed comment as its name, then
 * closes.
 */
package callfilter.app

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import callfilter.app.data.CallsCacheHelper

/** The ask notification's Block action: puts extra "phone" on the black list with a comment. */
class addReview_negative : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_review_negative)
        val phone = intent.getStringExtra("phone") ?: ""
        findViewById<TextView>(R.id.textReviewPhone).text = phone

        findViewById<Button>(R.id.buttonReviewSave).setOnClickListener {
            // addToList replaces any existing entry, so a number already on the white list moves
            // to the black list.
            CallsCacheHelper(this).addToList(phone, findViewById<EditText>(R.id.editReviewComment).text.toString().trim(), 1)
            Toast.makeText(this, getString(R.string.review_toast_blocked), Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
