/*
 * Robolectric tests of the SMS registration screen against StubServer, which the app reaches
 * through App.config.clientBaseUrl. They follow a user's life cycle: register with chosen topics,
 * verify with the code the server issued, change topics, then delete. They also cover the refusals
 * for a wrong code or an unknown phone, and recovery after the server was down. What outlives the
 * screen is read back from CityguidePrefs: the registered user and the verified code.
 */
package cz.jalmevel.cityguide

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.SMSRegistrationReq
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SmsRegistrationTest {

    /**
     * Topic ids and names served by the stub. The test reads the switches in this map's insertion
     * order.
     */
    private val topics = mapOf(1 to "Kultura", 2 to "Sport", 3 to "Doprava")
    private var server = StubServer(topics).start()

    @After
    fun stop() = server.stop()

    private fun open(url: String = server.url): MainActivity {
        // Points the client at the running stub, or at the closed port used by the outage test.
        App.config.clientBaseUrl = url
        section(1, "SMS", 1, MainActivity.TYPE_SMS_REGISTRATION)
        val activity = launch()
        waitUntil("tile") { screen(activity).contains("SMS") }
        clickText(activity, "SMS")
        return activity
    }

    private fun view(activity: MainActivity, text: String): TextView {
        // screen measures and lays out the views first, so the search below sees the current
        // state.
        screen(activity)
        return find(activity.window.decorView) { it is TextView && it.text.toString() == text } as TextView?
            ?: throw AssertionError("no $text in ${screen(activity)}")
    }

    /**
     * The newest dialog Robolectric recorded must be showing and contain the title among its
     * texts. It is returned so its buttons can be pressed.
     */
    private fun dialog(title: String) = (ShadowDialog.getLatestDialog() as AlertDialog).also {
        assertTrue(it.isShowing)
        assertTrue(texts(it.window!!.decorView).contains(title))
    }

    /** Types the code into the verify dialog and taps Verify. */
    private fun verify(activity: MainActivity, code: String) {
        view(activity, "Ověřit").performClick()
        val dialog = dialog("Ověřit")
        val verify = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // The Verify button stays disabled until a code is typed.
        assertFalse(verify.isEnabled)
        (find(dialog.window!!.decorView) { it is EditText } as EditText).setText(code)
        assertTrue(verify.isEnabled)
        verify.performClick()
    }

    @Test
    fun registerVerifyChangeTopicsAndDelete() {
        val activity = open()
        waitUntil("form") { screen(activity).contains("Doprava") }
        assertEquals("SMS registrace", activity.supportActionBar?.title)
        val register = view(activity, "Registrovat")
        (find(activity.window.decorView) { it is EditText && it.hint == "Telefon *" } as EditText).setText("777123456")
        view(activity, "Kultura").performClick()
        view(activity, "Doprava").performClick()
        assertFalse(register.isEnabled)
        view(activity, "Souhlasím s podmínkami").performClick()
        assertTrue(register.isEnabled)
        register.performClick()

        waitUntil("unverified") { screen(activity).contains("Ověřit") }
        // The switches tapped before registering, Kultura and Doprava, are ids 1 and 3 in the
        // saved user.
        assertEquals(listOf(1, 3), CityguidePrefs.userForSMS?.usersTopics?.map { it?.id })
        // The stub issues a random six-digit code for each registration, and codeFor reads it as
        // the SMS would deliver it.
        verify(activity, server.codeFor("777123456")!!)
        waitUntil("verified") { screen(activity).contains("Aktualizovat") }
        assertEquals("Úspěšně ověřeno", ShadowToast.getTextOfLatestToast())
        assertEquals(server.codeFor("777123456"), CityguidePrefs.SMSCode)
        val switches = topics.values.map { (view(activity, it) as SwitchCompat).isChecked }
        assertEquals(listOf(true, false, true), switches)

        val refresh = view(activity, "Aktualizovat")
        // Aktualizovat is enabled only while the switches differ from the saved topics. Tapping
        // Sport twice returns to the saved state and disables it again.
        assertFalse(refresh.isEnabled)
        view(activity, "Sport").performClick()
        assertTrue(refresh.isEnabled)
        view(activity, "Sport").performClick()
        assertFalse(refresh.isEnabled)
        view(activity, "Kultura").performClick()
        view(activity, "Sport").performClick()
        // Kultura is now off and Sport on, so the new selection is ids 2 and 3.
        refresh.performClick()
        waitUntil("refreshed") { CityguidePrefs.userForSMS?.usersTopics?.map { it?.id } == listOf(2, 3) }
        waitUntil("verified again") { !view(activity, "Aktualizovat").isEnabled }

        view(activity, "Smazat uživatele").performClick()
        dialog("Smazat uživatele").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("form again") { screen(activity).contains("Registrovat") }
        // Deleting removes the phone on the server and clears both prefs.
        assertNull(server.codeFor("777123456"))
        assertNull(CityguidePrefs.userForSMS)
        assertNull(CityguidePrefs.SMSCode)
        assertFalse(view(activity, "Registrovat").isEnabled)
    }

    @Test
    fun wrongCodeDropsOnlyTheCodeAndUnknownPhoneDropsTheUser() {
        App.config.clientBaseUrl = server.url
        val request = SMSRegistrationReq("777123456", "Jan", "2", null)
        // Registers through the client without the UI, so the stub knows the phone and holds a
        // real code for it.
        CityguidePrefs.userForSMS = CityguideClient.smsRegistrationInstance.register(request).execute().body()!!.user
        // The stub's codes are all at least 100000, so "000000" is never accepted. The screen
        // still opens as verified because the prefs hold a code.
        CityguidePrefs.SMSCode = "000000"
        val activity = open()
        // a refresh with a code that the server does not take goes back to the unverified screen
        waitUntil("verified") { screen(activity).contains("Aktualizovat") }
        view(activity, "Kultura").performClick()
        view(activity, "Aktualizovat").performClick()
        waitUntil("unverified") { screen(activity).contains("Ověřit") }
        // The refused code is dropped, while the saved user stays.
        assertNull(CityguidePrefs.SMSCode)

        // The same code typed into the dialog is refused in a dialog, and the user and screen stay
        // as they were.
        verify(activity, "000000")
        waitUntil("refusal") { texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Neplatný kód") }
        assertEquals("777123456", CityguidePrefs.userForSMS?.phone)
        assertNull(CityguidePrefs.SMSCode)
        assertTrue(screen(activity).contains("Ověřit"))

        // the server forgets the user
        server.stop()
        // A fresh stub has no users, so verifying the saved phone gets the unknown-phone refusal.
        // That refusal also drops the saved user.
        server = StubServer(topics).start()
        App.config.clientBaseUrl = server.url
        verify(activity, "123456")
        waitUntil("form") { screen(activity).contains("Registrovat") }
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Neznámé telefonní číslo"))
        assertNull(CityguidePrefs.userForSMS)
        assertNull(CityguidePrefs.SMSCode)
    }

    @Test
    fun serverDownShowsDialogAndRefreshWidget() {
        // The port is kept so the restarted stub listens where the app already points.
        val port = server.port
        server.stop()
        val activity = open("http://127.0.0.1:$port/")
        waitUntil("dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        dialog("Chyba připojení").dismiss()
        server = StubServer(topics, port).start()
        screen(activity)
        // The no-data icon serves as the retry control; clicking it loads the topics again from
        // the restarted stub.
        val refresh = find(activity.window.decorView) { it is ImageView && it.id == R.id.noDataIcon } ?: throw AssertionError("no refresh")
        refresh.performClick()
        waitUntil("form") { screen(activity).contains("Doprava") }
    }
}
