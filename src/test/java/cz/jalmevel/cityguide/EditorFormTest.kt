/*
 * Drives the editor form of the "Bazar" section against a StubServer. Each test starts the stub,
 * points the app at it and seeds the section with item type nabidka. It then opens the form either
 * empty through the floating button or for an existing item, and fills fields by their hints.
 * Dialogs and file pickers are answered through Robolectric shadows, and each test checks what the
 * server received. attribute reads back the single stored item, so each test leaves exactly one
 * item on the server. GeoShadow replaces the Geocoder's lookup only for the test that declares it.
 */
package cz.jalmevel.cityguide

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import cz.jalmevel.et_kutils.FetchAddressIntentService
import cz.jalmevel.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.URL
import java.util.Locale

/** The Geocoder's answer for every location. */
@Implements(Geocoder::class)
class GeoShadow {
    /**
     * Shared by all instances and never reset; the test that uses it sets it before each lookup.
     */
    companion object {
        var result: List<Address> = listOf()
    }

    /**
     * Ignores the coordinates and the limit and returns result as it is, so an empty list means no
     * address is found.
     */
    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = result
}

@RunWith(RobolectricTestRunner::class)
class EditorFormTest {

    private val server = StubServer()
    private lateinit var activity: MainActivity
    /**
     * The bytes sent as the photo and later compared with what the stub serves back; flag 0 is
     * Base64.DEFAULT.
     */
    private val png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0)

    @Before
    fun start() {
        // The stub starts before its url is read, and the section exists before any test launches
        // the app.
        server.start()
        App.config.clientBaseUrl = server.url
        editorSection("nabidka")
    }

    @After
    fun stop() = server.stop()

    /**
     * Runs screen first, then searches the activity window's whole view tree; it returns null when
     * nothing matches.
     */
    private fun view(predicate: (View) -> Boolean): View? = screen(activity).let { find(activity.window.decorView, predicate) }

    /**
     * Fields are found by their hint, and the cast throws when no EditText has that hint.
     */
    private fun field(hint: String) = view { it is EditText && it.hint == hint } as EditText

    private fun type(hint: String, text: String) {
        field(hint).setText(text)
        // Idling the main looper lets reactions to the new text, such as the send button's state
        // or a field error, show before the next assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun send() = view { it is MaterialButton && it.text == "Odeslat" } as MaterialButton

    private fun choose(position: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, position, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Answers the picker that the form started with a file of the app. */
    private fun pick(name: String, bytes: ByteArray) {
        // The file is written to the app's files dir and is delivered as a file Uri.
        val file = File(RuntimeEnvironment.getApplication().filesDir, name).also { it.writeBytes(bytes) }
        // Consumes the next activity the form started for a result and answers it with RESULT_OK;
        // this fails if the form started none.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun open(item: String?) {
        activity = openBazar()
        // A new form needs only the floating button, while an existing item also needs its title
        // in the list; a MaterialButton showing marks the form as open.
        waitUntil("list") { view { it is FloatingActionButton } != null && (item == null || screen(activity).contains(item)) }
        if (item == null) view { it is FloatingActionButton }!!.performClick() else clickText(activity, item)
        waitUntil("form") { view { it is MaterialButton } != null }
    }

    @Suppress("UNCHECKED_CAST")
    private fun attribute(type: String) = (server.items.single().fields["attributes"] as List<Map<String, Any?>>).filter { it["attribute_type"] == type }

    @Test
    fun fillsAndSendsANewOffer() {
        open(null)
        // The action bar shows the item type's name, not the section's.
        assertEquals("Nabídka", activity.supportActionBar?.title)
        // Send is enabled exactly while the title field is non-empty, as the next four steps
        // check.
        assertFalse(send().isEnabled)
        type("Název *", "Kolo")
        assertTrue(send().isEnabled)
        type("Název *", "")
        assertFalse(send().isEnabled)
        type("Název *", "Kolo")
        type("Popis", "Horské")
        // An address without a domain sets an error on the field; the valid one typed next clears
        // it, which is checked only after the photo is added.
        type("E-mail", "petr@")
        assertEquals("Neplatný e-mail", field("E-mail").error)
        type("E-mail", "petr@example.cz")
        type("Telefonní číslo", "+420 777 123 456")
        clickText(activity, "Kategorie: -")
        // Row 1 of the category dialog is Sport, the category with sortIndex 1, so the tag value
        // sent is sport.
        choose(1)
        addPhoto()
        assertNull(field("E-mail").error)

        send().performClick()
        waitUntil("created") { ShadowToast.getTextOfLatestToast() == "Úspěšně vytvořeno" }
        val item = server.items.single()
        assertEquals(listOf("bazar", "Kolo", "Horské", "nabidka"), listOf(item.section, item.fields["title"], item.fields["description"], item.fields["view_type"]))
        assertEquals(listOf("sport", "petr@example.cz", "+420 777 123 456"), listOf("tag", "contact_email", "contact_phone").map { attribute(it).single()["value"] })
        // The photo is sent as an online_image attribute whose file url the stub serves, and the
        // bytes fetched from it must equal png.
        val url = (attribute("online_image").single()["file"] as Map<*, *>)["url"] as String
        assertTrue(URL(url).readBytes().contentEquals(png))
        // After the item is created, the app returns to the list, whose title is the section's.
        waitUntil("the list again") { screen(activity).contains("Kolo") && activity.supportActionBar?.title == "Bazar" }
    }

    /** Adds a photo from the gallery; the form is built again from its saved state. */
    private fun addPhoto() {
        // Granted first, so picking a photo does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        view { it.id == R.id.pickImage }!!.performClick()
        // Row 0 of the source dialog is the gallery, which pick then answers.
        choose(0)
        pick("kolo.png", png)
        // The delete control appearing shows that the photo was taken in.
        waitUntil("photo") { view { it.id == R.id.pickDelete } != null }
    }

    @Test
    fun aCollectionKeepsItsPaymentWhenTheFormIsRebuilt() {
        // Changes option guid 3 from editorSection, the item type, from nabidka to sbirka, so the
        // form becomes a collection with payment fields.
        sql("UPDATE control_option SET value = 'sbirka' WHERE guid = 3")
        open(null)
        type("Název *", "Oprava kostela")
        type("Číslo účtu/kód banky", "123456789/0300")
        type("Částka v Kč", "150")
        addPhoto()
        // The amount typed before the form was rebuilt survives the rebuild.
        assertEquals("150", field("Částka v Kč").text.toString())
        send().performClick()
        waitUntil("created") { ShadowToast.getTextOfLatestToast() == "Úspěšně vytvořeno" }
        // Account and amount are sent together as one JSON string in the qr_code attribute, with
        // the amount as a decimal number.
        assertEquals("""{"account":"123456789/0300","amount":150.0}""", attribute("qr_code").single()["value"])
    }

    @Test
    fun editsAnItemKeepingItsCategoryAndAttachments() {
        // Contents for the seeded attachment, base64 without line breaks as the stub's file data.
        val pdf = Base64.encodeToString("%PDF-1.4".toByteArray(), Base64.NO_WRAP)
        seedItem(server, "Kolo", attributes = """[{"attribute_type": "tag", "value": "sport"},
            {"attribute_type": "attachment_pdf", "value": "navod.pdf", "file": {"name": "navod.pdf", "data": "$pdf"}}]""")
        open("Kolo")
        // The seeded tag value sport is shown by its category's name.
        assertTrue(screen(activity).contains("Kategorie: Sport"))
        assertEquals("Kolo", field("Název *").text.toString())
        // a PDF added, then its slot picked again: the new file replaces it
        clickText(activity, "Přidejte přílohu")
        pick("a.pdf", "%PDF a".toByteArray())
        waitUntil("a.pdf") { screen(activity).contains("a.pdf") }
        clickText(activity, "a.pdf")
        pick("b.pdf", "%PDF b".toByteArray())
        waitUntil("b.pdf") { screen(activity).contains("b.pdf") }
        // Only the seeded PDF and the replacement remain; a.pdf is gone.
        assertEquals(listOf("navod.pdf", "b.pdf"), screen(activity).filter { it.endsWith(".pdf") })

        type("Popis", "Jako nové")
        send().performClick()
        waitUntil("updated") { ShadowToast.getTextOfLatestToast() == "Úspěšně upraveno" }
        assertEquals("Jako nové", server.items.single().fields["description"])
        assertEquals("sport", attribute("tag").single()["value"])
        // The update sends the unchanged tag and both attachments in order.
        assertEquals(listOf("navod.pdf", "b.pdf"), attribute("attachment_pdf").map { it["value"] })
    }

    @Test
    fun theSoldSwitchChangesTheSellStatus() {
        seedItem(server, "Kolo")
        open("Kolo")
        (view { it is SwitchCompat && it.text == "Ukončeno" } as SwitchCompat).performClick()
        waitUntil("changed") { ShadowToast.getTextOfLatestToast() == "Stav byl úspěšně změněn" }
        // Turning on Ukončeno sends sell_status 1 at once, without the send button, and then the
        // app returns to the list.
        assertEquals("1", attribute("sell_status").single()["value"])
        waitUntil("the list again") { activity.supportActionBar?.title == "Bazar" && screen(activity).contains("Kolo") }

        // a change the server never gets is reported, and the form stays open
        clickText(activity, "Kolo")
        waitUntil("form") { view { it is MaterialButton } != null }
        server.stop()
        (view { it is SwitchCompat && it.text == "Ukončeno" } as SwitchCompat).performClick()
        waitUntil("failed") { ShadowToast.getTextOfLatestToast() != "Stav byl úspěšně změněn" }
        // The title is still the item type's, so the form stayed open.
        assertEquals("Nabídka", activity.supportActionBar?.title)
    }

    @Test
    @Config(shadows = [GeoShadow::class])
    fun thePlaceIsTheAddressFoundOrTheCoordinates() {
        open(null)
        // Two cases. With a geocoder result the field gets its first address line. With no result
        // it gets the coordinates as typed, the comma in 17,25 read as a decimal point, shown as
        // 49.5 , 17.25.
        for ((found, expected) in listOf("Náměstí 1, Město" to "Náměstí 1, Město", null to "49.5 , 17.25")) {
            GeoShadow.result = listOfNotNull(found?.let { Address(Locale.getDefault()).apply { setAddressLine(0, it) } })
            // Clicking the place field opens the coordinate entry with latitude and longitude
            // fields and a confirm button.
            field("Místo").performClick()
            shadowOf(Looper.getMainLooper()).idle()
            (view { it.id == R.id.latitudeEditText } as EditText).setText("49.5")
            (view { it.id == R.id.longitudeEditText } as EditText).setText("17,25")
            view { it.id == R.id.confirmLocationButton }!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()

            // Confirming starts FetchAddressIntentService. The test builds that service from the
            // started intent and runs onHandleIntent itself.
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
            val service = Robolectric.buildService(FetchAddressIntentService::class.java, intent).create().get()
            // Robolectric's ResultReceiver answers on the sending thread, so the service's work runs on this one
            ReflectionHelpers.callInstanceMethod<Unit>(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent::class.java, intent))
            waitUntil("address") { field("Místo").text.toString() == expected }
        }
        // After both cases the app is still on the form.
        assertEquals("Nabídka", activity.supportActionBar?.title)
    }
}
