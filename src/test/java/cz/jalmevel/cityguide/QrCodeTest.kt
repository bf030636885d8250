/*
 * Robolectric tests of the payment page reached from an event's detail. A qr_code attribute whose
 * value is JSON payment data adds a Platba entry, which opens a page listing account, variable
 * symbol, amount and message. With a stored image path, sharing sends that file through the app's
 * file provider; without one, it sends a generator URL as text.
 */
package cz.jalmevel.cityguide

import android.content.Intent
import android.net.Uri
import cz.jalmevel.cityguide.fragment.QrCodeFragment
import cz.jalmevel.cityguide.utils.PaymentInfo
import cz.jalmevel.et_kutils.appContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class QrCodeTest {

    /**
     * Taps the image's share button and gives the intent handed to the chooser.
     */
    private fun share(activity: MainActivity): Intent {
        find(activity.window.decorView) { it.id == R.id.floatingActionButton }!!.performClick()
        // Sharing goes through a chooser, so the actual share intent is the chooser's
        // EXTRA_INTENT. nextStartedActivity also removes it from the queue, so each call reads the
        // next share.
        return shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun paymentFromAnItemsDetail() {
        File(appContext.filesDir, "qr").mkdirs()
        // Any bytes will do here, since the test checks only the shared URI and not the picture.
        File(appContext.filesDir, "qr/dar.png").writeBytes(byteArrayOf(1, 2, 3))
        section(1, "Akce", 1, MainActivity.TYPE_EVENTS)
        sql("INSERT INTO item (guid, sectionId, ord, title, text) VALUES (11, 1, 0, 'Sbírka', 'Na opravu kostela')")
        // The event's date starts now and has no end.
        sql("INSERT INTO item_date (guid, itemId, startDate, endDate) VALUES (1, 11, ?, NULL)", System.currentTimeMillis())
        // The path is relative to filesDir and matches the file written above.
        sql("INSERT INTO attribute (guid, attributeItem, type, value, path) VALUES (7, 11, 'qr_code', ?, 'qr/dar.png')",
                """{"account":"123/0100","amount":50.0,"variableSymbol":"7","message":"Dar"}""")
        val activity = launch()
        waitUntil("tiles") { screen(activity).contains("Akce") }
        clickText(activity, "Akce")
        waitUntil("events") { screen(activity).contains("Sbírka") }
        clickText(activity, "Sbírka")
        waitUntil("detail") { screen(activity).contains("Platba") }
        // The detail shows the title twice, then the text, then the payment entry.
        assertEquals(listOf("Sbírka", "Sbírka", "Na opravu kostela", "Platba"), screen(activity))
        clickText(activity, "Platba")
        waitUntil("payment") { screen(activity).contains("Zpráva: Dar") }
        // The amount is printed as a float, hence 50.0. Each line appears only for a field that
        // the JSON holds.
        assertEquals(listOf("Platba", "Číslo účtu: 123/0100", "Variabilní symbol: 7", "Částka: 50.0 Kč", "Zpráva: Dar"), screen(activity))
        // the image is the stored file, and its share button sends that file
        val intent = share(activity)
        assertEquals("image/*", intent.type)
        // The URI is the file provider's authority, then the files root, then the same relative
        // path.
        assertEquals("content://cz.jalmevel.cityguide.fileprovider/files/qr/dar.png", intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
    }

    @Test
    fun generatedImageAndError() {
        // an item's payment without a stored image: the generated one, shared as its URL
        section(1, "Akce", 1, MainActivity.TYPE_EVENTS)
        sql("INSERT INTO item (guid, sectionId, ord, title) VALUES (11, 1, 0, 'Sbírka')")
        sql("INSERT INTO item_date (guid, itemId, startDate, endDate) VALUES (1, 11, ?, NULL)", System.currentTimeMillis())
        sql("INSERT INTO attribute (guid, attributeItem, type, value, path) VALUES (7, 11, 'qr_code', ?, NULL)",
                """{"account":"123/0100","amount":50.0,"variableSymbol":"7","message":"Dar a díky"}""")
        val activity = launch()
        val generator = "https://api.paylibo.com/paylibo/generator/czech/image?"
        waitUntil("tiles") { screen(activity).contains("Akce") }
        clickText(activity, "Akce")
        waitUntil("events") { screen(activity).contains("Sbírka") }
        clickText(activity, "Sbírka")
        waitUntil("detail") { screen(activity).contains("Platba") }
        clickText(activity, "Platba")
        waitUntil("payment") { screen(activity).contains("Částka: 50.0 Kč") }
        assertEquals(listOf("Platba", "Číslo účtu: 123/0100", "Variabilní symbol: 7", "Částka: 50.0 Kč", "Zpráva: Dar a díky"), screen(activity))
        // The account 123/0100 is split at the slash into accountNumber and bankCode. The message
        // is form-encoded, so spaces become + and í becomes its UTF-8 escape %C3%AD.
        assertEquals(generator + "&accountNumber=123&bankCode=0100&amount=50.0&message=Dar+a+d%C3%ADky&vs=7&currency=CZK&size=200",
                share(activity).getStringExtra(Intent.EXTRA_TEXT))
        // Opens the fragment directly. An account without a slash gives no bankCode, and with no
        // variable symbol or message, both their lines and their URL parameters are left out.
        activity.navigate(QrCodeFragment.newInstance(PaymentInfo("2000", 10f), null))
        waitUntil("payment") { screen(activity).contains("Částka: 10.0 Kč") }
        assertEquals(listOf("Platba", "Číslo účtu: 2000", "Částka: 10.0 Kč"), screen(activity))
        assertEquals(generator + "&accountNumber=2000&amount=10.0&currency=CZK&size=200", share(activity).getStringExtra(Intent.EXTRA_TEXT))

        // With a null second argument, the page shows only the error under its title.
        activity.navigate(QrCodeFragment.newInstance(PaymentInfo("2000", null), null))
        waitUntil("error") { screen(activity).contains("Chyba") }
        assertEquals(listOf("Platba", "Chyba"), screen(activity))
    }
}
