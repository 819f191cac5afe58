/*
 * Checks with Robolectric that the log toggle starts as "Show log" with the log scroll panel
 * hidden, that one click flips both, and that a newly built MainActivity comes up with the panel
 * already shown.
 */
package dev.mitevio.client

import android.view.View
import android.widget.Button
import android.widget.ScrollView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun logToggleShowsPanelAndIsRememberedByANewActivity() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val toggle = activity.findViewById<Button>(R.id.logToggleButton)
            assertEquals("Show log", toggle.text.toString())
            assertEquals(View.GONE, activity.findViewById<ScrollView>(R.id.logScroll).visibility)
            toggle.performClick()
            assertEquals("Hide log", toggle.text.toString())
            assertEquals(View.VISIBLE, activity.findViewById<ScrollView>(R.id.logScroll).visibility)
        }
        // A second activity is built after use has closed the first one, so the shown state must
        // come from something that outlives the first instance, not from its views.
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            assertEquals("Hide log", activity.findViewById<Button>(R.id.logToggleButton).text.toString())
            assertEquals(View.VISIBLE, activity.findViewById<ScrollView>(R.id.logScroll).visibility)
        }
    }
}
