/*
 * Tests the editor item conversion on the plain JVM. Under Robolectric it tests the section DAO
 * queries, the bitmap cut and pin-merge helpers, widget rows in a real RecyclerView and
 * SingleLiveEvent delivery. The Robolectric tests insert rows with raw SQL, show widgets through
 * MyDynamicWidgetAdapter and compare pixels. Their expected values therefore follow from the
 * inserted data and the sizes of the drawables.
 */
package cz.jalmevel.cityguide

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.sqlite.db.SimpleSQLiteQuery
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.preparator.*
import cz.jalmevel.cityguide.utils.*
import cz.jalmevel.cityguide.widget.*
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.livedata.SingleLiveEvent
import cz.jalmevel.et_kutils.widgetBase.*
import cz.jalmevel.et_kutils.widgetBase.widgets.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Plain JVM: the editor item between the API and the form. */
class EditorItemTest {

    @Test
    fun fromResponseAndBackToRequest() {
        val payment = PaymentInfo("123/0100", 150.5f, "42", "Dar")
        // The response mixes the attribute types the mapping reads: two tags, images with a name,
        // a null name and an empty name, and one malformed JSON value.
        val item = EditorItem.fromEditorItemWithAttributesRes(EditorItemWithAttributes("Kolo", view_type = "jiny", attributes = listOf(
            AttrEditor(1, "kolo", "tag"), AttrEditor(2, "auto", "tag"),
            AttrEditor(3, "a", "online_image", FileObj("a.jpg", "http://x/a.jpg", null)),
            AttrEditor(4, null, "slider_image", FileObj(null, "http://x/b.jpg", null)),
            AttrEditor(5, null, "attachment_pdf", FileObj("", "http://x/c.pdf", null)),
            AttrEditor(6, payment.toJson(), "qr_code"), AttrEditor(7, "{bad", "sms_payment"), AttrEditor(8, "1", "sell_status")
        )))
        // Expected results: the unknown view_type maps to NONE and only the first tag becomes the
        // category. Both image kinds become photos and the PDF becomes an attachment. The valid
        // payment JSON parses back, the malformed SMS JSON gives null, and "1" gives SOLD.
        assertEquals(listOf(ItemType.NONE, "kolo", listOf(3, 4), listOf(5), payment, null, SellStatus.SOLD),
            listOf(item.type, item.category, item.photos.map { it.id }, item.attachments.map { it.id }, item.paymentInfo, item.smsInfo, item.sellStatus))

        val sms = SMSInfo("90206", "DMS KOLO")
        val sent = item.copy(type = ItemType.NABIDKA, email = " ", phone = "777", smsInfo = sms).toEditorItemRequestContainer("me").data
        assertEquals(listOf("nabidka", "me"), listOf(sent.view_type, sent.oneSignalID))
        // The request sends photos as online_image whatever their incoming type, then the
        // attachments and the category as one tag. It sends the phone but not the blank email,
        // then the payment, SMS and sell status attributes.
        assertEquals(listOf("online_image", "online_image", "attachment_pdf", "tag", "contact_phone", "qr_code", "sms_payment", "sell_status"),
            sent.attributes!!.map { it.attribute_type })
        // A photo keeps its own name. A null or empty name is replaced by a numbered one that
        // counts from 1 within its own list, hence photo 2 and attachment 1.
        assertEquals(listOf("a.jpg", "Obrázek č.2", "Příloha č.1"), sent.attributes!!.take(3).map { it.file?.name })
        val back = EditorItem.fromEditorItemWithAttributesRes(sent)
        // Converting the request back restores the payment, SMS and sell status, so the mapping
        // round-trips.
        assertEquals(listOf(payment, sms, SellStatus.SOLD), listOf(back.paymentInfo, back.smsInfo, back.sellStatus))
    }

    @Test
    fun publishStateAndBadJson() {
        val offer = EditorItem(ItemType.NABIDKA, "Kolo", approved_at = "2024-01-01")
        // In order, the items are: a null item, a blank approval value, a sold offer, an available
        // offer, an SBIRKA item whose sale state is ignored, and a plain approved offer.
        assertEquals(listOf("Neznámý stav", "NEPUBLIKOVÁNO", "Ukončeno", "K dispozici", "Zveřejněno", "Zveřejněno"), listOf(
            null, offer.copy(approved_at = " "), offer.copy(sellStatus = SellStatus.SOLD), offer.copy(sellStatus = SellStatus.AVAILABLE),
            offer.copy(type = ItemType.SBIRKA, sellStatus = SellStatus.SOLD), offer
        ).map { EditorItem.getPublishStateString(it) })
        // A non-numeric amount and a JSON array both give null instead of an exception.
        assertNull(PaymentInfo.fromJson("""{"amount":"sto"}"""))
        assertNull(SMSInfo.fromJson("[]"))
    }
}

@RunWith(RobolectricTestRunner::class)
class CalledPartsTest {

    /**
     * Observes forever and uses waitUntil to wait for a non-null value, so a LiveData that emits
     * only null never satisfies it. The observer is never removed.
     */
    private fun <T> LiveData<T>.await(): T {
        var value: T? = null
        observeForever { value = it }
        waitUntil("$this") { value != null }
        return value!!
    }

    @Test
    fun sectionDaoLoads() {
        section(1, "Akce", 2, MainActivity.TYPE_EVENTS)
        section(2, "Mapa", 1, MainActivity.TYPE_MAP, "http://styl")
        section(3, "Nastavení", 3, 100)
        sql("INSERT INTO poi_section (idx, poi_id) VALUES (1, 9), (2, 9), (3, 8)")
        // The item, the control and the control option all hang under section 1, and
        // loadFullByGuid(1) must return them nested.
        sql("INSERT INTO item (guid, sectionId, ord, title) VALUES (10, 1, 0, 'Koncert')")
        sql("INSERT INTO control (guid, sectionId, type, value) VALUES (20, 1, 'filter', 'f')")
        sql("INSERT INTO control_option (guid, controlId, type, name, value, sortIndex) VALUES (30, 20, 'second_level_filter', 'Hudba', 'h', 0)")
        val dao = App.getDatabase().sectionDao()

        // The expected order is Mapa before Akce, which is not the order of the requested guids.
        assertEquals(listOf("Mapa", "Akce"), dao.loadBriefListByGuid(mutableListOf(1, 2)).await().map { it.title })
        val full = dao.loadFullByGuid(1).await()
        assertEquals(listOf("Koncert", "Hudba"), listOf(full.items.single().title, full.controls!!.single().options!!.single().name))
        // Only the first two poi_section rows carry 9, and the expected result is sections 2 then
        // 1.
        assertEquals(listOf(2L, 1L), dao.loadFullsByGuid(9).await().map { it.guid })
        val query = SimpleSQLiteQuery("SELECT * FROM section WHERE type = ?", arrayOf(MainActivity.TYPE_MAP))
        assertEquals(listOf("http://styl"), dao.loadFullByQuery(query).await().map { it.url })
        assertEquals(1, dao.getSettingsSectionCount().await())
    }

    @Test
    fun imageCutAndPinDirection() {
        val image = BitmapFactory.decodeResource(appContext.resources, R.drawable.ic_share)
        val cut = BackgroundImageCut(R.drawable.ic_share, 1, 2)
        assertEquals(listOf(24, 24, 24, 24), cut.map.values.flatMap { listOf(it.width, it.height) })
        // Each 24x24 piece equals the source from x 12 and y 24 times its row. For example, pixel
        // (0, 0) of piece (0, 1) is source pixel (12, 24).
        for (row in 0..1) for (x in 0 until 24) for (y in 0 until 24) assertEquals(image.getPixel(12 + x, 24 * row + y), cut[0, row]!!.getPixel(x, y))
        assertTrue(BackgroundImageCut(R.drawable.ic_share, 0, 2).map.isEmpty())
        assertTrue(BackgroundImageCut(0, 2, 2).map.isEmpty())

        // the arrow centred over the pin (the host's legacy graphics do not rotate bitmaps)
        val pin = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val arrow = BitmapFactory.decodeResource(appContext.resources, R.drawable.direction)
        val merged = Bitmaps.mergePinDirection(pin, 0f)!!
        assertEquals(listOf(80, 80), listOf(merged.width, merged.height))
        // (19, 79) is empty while (20, 79) and (59, 20) are blue, so the 40x60 pin fills x 20 to
        // 59 and y 20 to 79: centred across and at the bottom.
        assertEquals(listOf(0, Color.BLUE, Color.BLUE), listOf(merged.getPixel(19, 79), merged.getPixel(20, 79), merged.getPixel(59, 20)))
        for (x in 0 until 24) for (y in 0 until 24) {
            // The 24x24 arrow sits at offset 28, which is (80 - 24) / 2. Only fully opaque arrow
            // pixels are compared, because the others blend with the pin.
            if (Color.alpha(arrow.getPixel(x, y)) == 255) assertEquals(arrow.getPixel(x, y), merged.getPixel(28 + x, 28 + y))
        }
    }

    @Test
    fun widgetsInAListAndSingleEvent() {
        val activity = launch()
        val changes = mutableListOf<Boolean>()
        val typed = mutableListOf<String>()
        var clicks = 0
        val topic = TopicSwitchWidget(SMSRegistrationTopic(3, "Sport")).apply { isChecked = true; onCheckedChange = { changes += it } }
        val phone = W.getEditTextWidget("Telefon", "777", 2, 6, object : IEditTextDelegate {
            override fun afterTextChanged(text: String, valid: Boolean) { typed += text }
        })
        val agree = SwitchWidget().apply { title = "Souhlas" }
        val image = ImageWidgetWithButton().apply { heightPx = 120; onClickListener = View.OnClickListener { clicks++ } }
        // Rows 0 to 4 are the topic switch, the plain switch, the phone field, the image with a
        // click action and an image without one.
        val model = MyDynamicWidgetListModel().apply { listOf(topic, agree, phone, image, ImageWidgetWithButton()).forEach { add(it) } }
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); adapter = MyDynamicWidgetAdapter().apply { updateData(model) } }
        activity.setContentView(list)
        fun row(i: Int) = screen(activity).let { list.findViewHolderForAdapterPosition(i)!!.itemView }
        fun switches() = (0..1).map { row(it).findViewById<SwitchCompat>(R.id.switchCompact) }

        assertEquals(listOf("Sport" to true, "Souhlas" to false), switches().map { it.text to it.isChecked })
        switches()[0].performClick()
        // The click unchecks the switch, which calls the listener once with false and updates the
        // widget.
        assertEquals(listOf(false), changes)
        assertFalse(topic.isChecked)
        // a rebind shows the widgets' state without firing their listeners, and the field keeps one watcher
        list.adapter!!.notifyDataSetChanged()
        assertEquals(listOf(false, false), switches().map { it.isChecked })
        // once its row shows another switch, a widget sets only its own state
        agree.bind(list.findViewHolderForAdapterPosition(0) as MyDynamicWidget.DynamicViewHolder)
        topic.setCheckedFun(true)
        assertEquals(listOf(true, false, false), listOf(topic.isChecked, agree.isChecked, switches()[0].isChecked))
        row(2).findViewById<EditText>(R.id.editText).apply { assertEquals("777", text.toString()) }.setText("777123")
        assertEquals(listOf(false), changes)
        // One edit reaches the delegate once and is stored in textValue.
        assertEquals(listOf("777123", "777123"), typed + phone.textValue)

        assertEquals(120, row(3).findViewById<View>(R.id.photo).layoutParams.height)
        row(3).findViewById<View>(R.id.floatingActionButton).performClick()
        assertEquals(1, clicks)
        // With no click listener, the second image's button is not clickable.
        assertFalse(row(4).findViewById<View>(R.id.floatingActionButton).isClickable)

        // each value reaches the observer once; an observer that comes later gets no old value
        val event = SingleLiveEvent<Boolean>()
        val got = mutableListOf<Boolean?>()
        event.observe(activity, Observer { got += it })
        event.value = true
        event.value = false
        event.call()
        event.observe(activity, Observer { got += it })
        // call() delivers null, and the observer added afterwards receives nothing.
        assertEquals(listOf(true, false, null), got)
    }
}
