/*
 * Checks that settings opened from the "我的" tab are saved and shown again on reopening.
 * MainActivity's click only records the ConfigActivity intent, which the test reads and uses to
 * build that activity twice. The first instance shows the defaults and is edited through the text
 * fields' SetText actions and a switch click. The second must show the stored values.
 */
package com.zenlerel.swordholder

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.zenlerel.swordholder.ComposeDriver.click
import com.zenlerel.swordholder.ComposeDriver.nodes
import com.zenlerel.swordholder.ComposeDriver.settle
import com.zenlerel.swordholder.ComposeDriver.waitForText
import com.zenlerel.swordholder.ComposeDriver.waitUntil
import com.zenlerel.swordholder.model.user.UserManager
import com.zenlerel.swordholder.ui.activity.ConfigActivity
import com.zenlerel.swordholder.ui.activity.MainActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigActivityTest {
    /**
     * Text fields in semantics tree order: index 0 is the model URL and index 1 is the API key.
     */
    private fun fields() = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
    /**
     * Fails if no node has a toggle state.
     */
    private fun switchState() = nodes().firstNotNullOf { it.config.getOrNull(SemanticsProperties.ToggleableState) }
    private fun stored(key: String) = runBlocking { UserManager.instance.userConfigManager.getConfig(key).first() }

    @Test
    fun settingsOpenedFromTheMeTabAreSavedAndShownOnReopening() {
        val app = ApplicationProvider.getApplicationContext<SwordHolderApplication>()
        val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        click("我的", exact = true)
        click("应用配置")
        // Robolectric records started activities instead of launching them, and
        // nextStartedActivity takes the latest one.
        val intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(ConfigActivity::class.java.name, intent.component!!.className)
        main.pause().stop().destroy()

        val config = Robolectric.buildActivity(ConfigActivity::class.java, intent).setup()
        waitForText("https://api.deepseek.com")
        // The deep-thought switch starts on, so the click below turns it off.
        assertEquals(ToggleableState.On, switchState())
        fields()[0].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("http://127.0.0.1:9/"))
        fields()[1].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("sk-test"))
        settle()
        click("深度思考")
        // Saving is asynchronous, so the stored values are polled until all three match.
        waitUntil("settings saved") {
            stored("deepseekModelUrl") == "http://127.0.0.1:9/" && stored("deepseekApiKey") == "sk-test" &&
                stored("deepseekDeepThought") == "false"
        }
        config.pause().stop().destroy()

        // The same recorded intent is reused so the reopened screen loads only what was stored.
        Robolectric.buildActivity(ConfigActivity::class.java, intent).setup()
        waitForText("http://127.0.0.1:9/")
        assertEquals(listOf("http://127.0.0.1:9/", "sk-test"), fields().map { it.config[SemanticsProperties.EditableText].text })
        assertEquals(ToggleableState.Off, switchState())
    }
}
