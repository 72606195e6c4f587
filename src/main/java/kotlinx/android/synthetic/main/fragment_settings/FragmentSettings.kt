/*
 * Extension properties on Fragment that return the settings screen's switches, buttons and one
 * text view by id. requireView throws if the fragment has no view yet or it was already destroyed,
 * and the !! throws if the id is missing from that view.
 */
package kotlinx.android.synthetic.main.fragment_settings

import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import callfilter.app.R

import com.google.android.material.switchmaterial.SwitchMaterial

// Views of fragment_settings.xml, looked up in the fragment's view on each access.

val Fragment.switchNotifyIfBlock: SwitchMaterial get() = requireView().findViewById(R.id.switchNotifyIfBlock)!!
/**
 * Nothing is cached, so a method that uses one view several times repeats the search each time
 * unless it keeps the result in a local.
 */
val Fragment.switchIgnoreContacts: SwitchMaterial get() = requireView().findViewById(R.id.switchIgnoreContacts)!!
val Fragment.switchShowContacts: SwitchMaterial get() = requireView().findViewById(R.id.switchShowContacts)!!
val Fragment.blackListButton: Button get() = requireView().findViewById(R.id.blackListButton)!!
val Fragment.whiteListButton: Button get() = requireView().findViewById(R.id.whiteListButton)!!
val Fragment.buttonCache: Button get() = requireView().findViewById(R.id.buttonCache)!!
val Fragment.button26: Button get() = requireView().findViewById(R.id.button26)!!
val Fragment.button32: Button get() = requireView().findViewById(R.id.button32)!!
val Fragment.button33: Button get() = requireView().findViewById(R.id.button33)!!
val Fragment.button38: Button get() = requireView().findViewById(R.id.button38)!!
val Fragment.button39: Button get() = requireView().findViewById(R.id.button39)!!
val Fragment.button40: Button get() = requireView().findViewById(R.id.button40)!!
val Fragment.to4pda: Button get() = requireView().findViewById(R.id.to4pda)!!
val Fragment.textView14: TextView get() = requireView().findViewById(R.id.textView14)!!
val Fragment.imageButton3: Button get() = requireView().findViewById(R.id.imageButton3)!!
