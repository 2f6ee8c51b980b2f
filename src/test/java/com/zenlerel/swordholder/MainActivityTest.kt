/*
 * Checks that launching the app shows the three tabs and the default work, and that launching
 * MainActivity a second time does not seed that work again. The counts are read straight from the
 * user database.
 */
package com.zenlerel.swordholder

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.zenlerel.swordholder.ComposeDriver.allTexts
import com.zenlerel.swordholder.ComposeDriver.waitForText
import com.zenlerel.swordholder.data.userDb
import com.zenlerel.swordholder.ui.activity.MainActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch(): MainActivity {
        val app = ApplicationProvider.getApplicationContext<SwordHolderApplication>()
        // The package's launch intent must resolve to MainActivity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun startShowsTabsAndSeedsTheDefaultWorkOnce() {
        val activity = launch()
        listOf("作品", "聊天", "我的").forEach { waitForText(it, exact = true) }
        waitForText(activity.getString(R.string.default_story_name))
        println("main screen shows: ${allTexts()}")

        // The second launch uses an explicit intent; settle(50) then gives any seeding time to run
        // before the counts are read.
        Robolectric.buildActivity(MainActivity::class.java, Intent(activity, MainActivity::class.java)).setup()
        ComposeDriver.settle(50)
        runBlocking {
            // Exactly one book and one passage mean the default work was added once.
            assertEquals(1, userDb.bookDao().getAllBooks().first().size)
            assertEquals(1, userDb.passageDao().getAllPassages().first().size)
        }
    }
}
