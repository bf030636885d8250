/*
 * Shows an editor item as a list of dynamic widgets for viewing, creating or editing, and sends
 * the result to the server. onCreate reads the item, type, slug and categories from the arguments
 * and restores pending picks and the location. showData rebuilds the whole widget list from these
 * fields and from the savedInstanceState bundle; every builder reads that bundle first and text
 * listeners write back into it, so typed values survive each rebuild. Image and PDF picks return
 * through onImagesChosen or onActivityResult, which place them in imagePickerPaths or
 * filesPickerPaths at the slot stored in pickedKey or filePickedKey before the picker opened.
 * sendData reads the values back out of the widgets by id, encodes new files as Base64, and then
 * creates or updates the item.
 */
package cz.jalmevel.cityguide.fragment

import android.Manifest
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.text.InputType
import android.util.Base64
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.EditorSingleItemResponse
import cz.jalmevel.cityguide.utils.AttachmentBase64
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.cityguide.utils.PaymentInfo
import cz.jalmevel.cityguide.utils.SMSInfo
import cz.jalmevel.cityguide.utils.SellStatus
import cz.jalmevel.cityguide.widget.FileWidget
import cz.jalmevel.cityguide.widget.IImagePicker2Delegate
import cz.jalmevel.cityguide.widget.ImagePickWidget2
import cz.jalmevel.cityguide.widget.SwitchWidget
import cz.jalmevel.et_kutils.EternalPickerHelper
import cz.jalmevel.et_kutils.FetchAddressIntentService
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.network.api.ApiErrorResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextPickerWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import org.jetbrains.anko.selector
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import timber.log.Timber
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.HashSet
import java.util.TreeMap

/**
 * Fragment for showing of item from editor
 */
open class EditorItemFragment : BaseDynamicWidgetFragmentV2(), EasyPermissions.PermissionCallbacks, ILocationPickerFragment {
    /**
     * Created in onCreate; onActivityCreated and onSaveInstanceState use it, so it must exist
     * before either of them runs.
     */
    lateinit var pickerHelper: EternalPickerHelper
    /**
     * Local paths of newly picked images, listed after the item's server photos; saved and
     * restored under KEY_IMAGE_PICKER_PATHS.
     */
    var imagePickerPaths: ArrayList<String> = arrayListOf()
    /**
     * URLs of server photos the user deleted. getPickerWidgets skips them, and their count goes
     * into pickedIndex.
     */
    var removedImageUrls: HashSet<String> = hashSetOf()
    /**
     * URLs of server PDF attachments the user removed. getFileWigets and sendData both skip them.
     */
    var removedPdfUrls: HashSet<String> = hashSetOf()
    /**
     * Content URIs of newly picked PDFs, shown after the server attachments and saved as a
     * parcelable list.
     */
    var filesPickerPaths: ArrayList<Uri> = arrayListOf()
    /**
     * Position in imagePickerPaths that the next chosen image goes to. It is set when a picker
     * slot is tapped and read in onImagesChosen; null means the image is ignored.
     */
    var pickedKey: Int? = null
    /**
     * Position in filesPickerPaths that the next picked PDF goes to, read in onActivityResult for
     * RC_FILE.
     */
    var filePickedKey: Int? = null
    /**
     * Live store of field values. Widget builders prefer it over item values, and change listeners
     * write into it, so a rebuild keeps what the user entered.
     */
    var savedInstanceState: Bundle? = null
    /**
     * Restored state wins over the item's coordinates. locationPicked replaces these values, and
     * AddressResultReceiver fills address after geocoding.
     */
    var lat: Double? = null
    var lon: Double? = null
    var address: String? = null
    /**
     * When false, builders add only fields the item has values for, make them read-only, and leave
     * out the empty picker slots, delete controls and send button.
     */
    var editMode: Boolean = true
    /**
     * Null for a new item; sendData then calls createItem instead of updateItem.
     */
    var item: EditorItem? = null
    var itemType: ItemType? = null
    var sectionSlug: String? = null
    /**
     * Category label map for the picker. When null, no category widget is built.
     */
    var sectionCategories: HashMap<String, String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // A fresh Bundle replaces null, so change listeners always have a place to store edits.
        this.savedInstanceState = savedInstanceState ?: Bundle()
        item = arguments?.getSerializable(BUNDLE_EDITOR_ITEM) as? EditorItem
        // A new item gets its type from the arguments; an existing item falls back to its own
        // type.
        itemType = arguments?.getSerializable(BUNDLE_EDITOR_ITEM_TYPE) as? ItemType ?: item?.type
        sectionSlug = arguments?.getString(BUNDLE_SECTION_SLUG)
        sectionCategories = arguments?.getSerializable(BUNDLE_SECTION_CATEGORIES) as? HashMap<String, String>

        // nahravani ulozenych obrazku
        imagePickerPaths = savedInstanceState?.getSerializable(KEY_IMAGE_PICKER_PATHS) as? ArrayList<String> ?: arrayListOf()
        filesPickerPaths = savedInstanceState?.getParcelableArrayList<Uri>(KEY_FILES_PATHS) ?: arrayListOf()
        pickedKey = savedInstanceState?.getInt(KEY_PICKED_IMAGE)
        filePickedKey = savedInstanceState?.getInt(KEY_PICKED_FILE)
        // The saved coordinate is used only when its key exists, because getDouble returns 0.0 for
        // a missing key. Otherwise the item's float coordinate is widened to Double.
        lat = if (savedInstanceState != null && savedInstanceState.containsKey(KEY_LAT)) {
            savedInstanceState.getDouble(KEY_LAT)
        } else {
            item?.latitude?.toDouble()
        }
        lon = if (savedInstanceState != null && savedInstanceState.containsKey(KEY_LON)) {
            savedInstanceState.getDouble(KEY_LON)
        } else {
            item?.longitude?.toDouble()
        }
        // The saved address, if any, takes precedence over the item's place text.
        address = savedInstanceState?.getString(KEY_ADDRESS) ?: item?.place
        pickerHelper = EternalPickerHelper(this, object : ImagePickerCallback {
            override fun onImagesChosen(images: MutableList<ChosenImage>?) {
                // With no pending slot the result is dropped, and only the first chosen image is
                // used.
                val index = pickedKey ?: return
                val path = images?.firstOrNull()?.originalPath ?: return
                // Example: with 2 local paths, pickedKey 1 replaces the second path and pickedKey
                // 2 appends a third.
                if (index < imagePickerPaths.size) {
                    imagePickerPaths[index] = path
                } else {
                    imagePickerPaths.add(path)
                }
                // Rebuilds the list so the new image appears in its slot and a fresh empty slot
                // follows.
                showData()
            }

            override fun onError(message: String?) {
                appContext.toast("Chyba při nahrávání souboru ($message).")
            }

        })
        // The base class runs only after every field above is set.
        super.onCreate(savedInstanceState)
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        // An unknown type gives an empty section title.
        val title = itemType?.title ?: ""
        sectionTitle = title
        super.prepareNavigation(activity)
    }

    /**
     * Changes the sell status on the server right away, independent of sendData. The item id falls
     * back to -1 when there is no item, but the sold switch is only built for an existing item.
     */
    fun changeState(sold: Boolean) {
        CityguideClient.editorInstance.changeSellStatus(
            item?.id ?: -1, OneSignalUtils.id,
            if (sold) {
                SellStatus.SOLD
            } else {
                SellStatus.AVAILABLE
            }.value
        ).observeOnce(Observer {
            // Only a response without an errorCode closes the screen, as in sendData.
            if (it is ApiSuccessResponse && it.body.errorCode == null) {
                appContext.toast("Stav byl úspěšně změněn")
                // On success the screen closes through the activity's back handling.
                activity?.onBackPressed()
            } else if (it is ApiSuccessResponse) {
                appContext.toast("ERROR: ${it.body.errorCode} (${it.body.message})")
            } else if (it is ApiErrorResponse) {
                appContext.toast(it.errorMessage)
            } else {
                appContext.toast("Neznámá chyba")
            }
        })
    }

    /**
     * Returns true when no child fragment, such as the location picker, is stacked, so the host
     * may handle back. Otherwise it pops that child and consumes the event.
     */
    override fun onBackPressed(): Boolean {
        return if (childFragmentManager.backStackEntryCount < 1) {
            true
        } else {
            childFragmentManager.popBackStack()
            false
        }
    }

    fun sendData() {
        // Each value is found by the widget's idString. A widget the current form does not contain
        // yields null.
        val itemName: String? = (w.adapter?.model?.firstOrNull { it.idString == KEY_NAME } as? EditTextWidget)?.textValue
        val itemDescription: String? = (w.adapter?.model?.firstOrNull { it.idString == KEY_DESCRIPTION } as? EditTextWidget)?.textValue
        // The category is read only from the edit-mode TextPickerWidget; the read-only view widget
        // is an EditTextWidget and does not match the cast.
        val itemCategory: String? = (w.adapter?.model?.firstOrNull { it.idString == KEY_CATEGORY } as? TextPickerWidget<*>)?.selectedItem as String?
        val itemEmail: String? = (w.adapter?.model?.firstOrNull { it.idString == KEY_EMAIL } as? EditTextWidget)?.textValue
        val itemPhone: String? = (w.adapter?.model?.firstOrNull { it.idString == KEY_PHONE } as? EditTextWidget)?.textValue
        val itemDate: String? = (w.adapter?.model?.firstOrNull { it.idString == KEY_WHEN } as? EditTextWidget)?.textValue
        var itemQRCode: PaymentInfo? = null
        // Payment info is sent only when both the account and the amount are non-blank; otherwise
        // it stays null.
        if (!(w.adapter?.model?.firstOrNull { it.idString == KEY_QR_BANK } as? EditTextWidget)?.textValue.isNullOrBlank() && !(w.adapter?.model?.firstOrNull { it.idString == KEY_QR_COST }as? EditTextWidget)?.textValue.isNullOrBlank()) {
            itemQRCode = PaymentInfo(
                (w.adapter?.model?.firstOrNull { it.idString == KEY_QR_BANK } as? EditTextWidget)?.textValue,
                (w.adapter?.model?.firstOrNull { it.idString == KEY_QR_COST } as? EditTextWidget)?.textValue?.toFloat())
        }
        var itemDMS: SMSInfo? = null
        // SMS info likewise needs both a non-blank phone and a non-blank message.
        if (!(w.adapter?.model?.firstOrNull { it.idString == KEY_DMS_PHONE } as? EditTextWidget)?.textValue.isNullOrBlank() && !(w.adapter?.model?.firstOrNull { it.idString == KEY_DMS_MESSAGE } as? EditTextWidget)?.textValue.isNullOrBlank()) {
            itemDMS = SMSInfo(
                (w.adapter?.model?.firstOrNull { it.idString == KEY_DMS_PHONE } as? EditTextWidget)?.textValue,
                (w.adapter?.model?.firstOrNull { it.idString == KEY_DMS_MESSAGE } as? EditTextWidget)?.textValue)
        }
        val itemAttachments: MutableList<AttachmentBase64> = mutableListOf()
        // Image widgets share the KEY_IMAGE_PICKER_PATHS id prefix, including the trailing empty
        // slot, which has neither a path nor a URL.
        w.adapter?.model?.filter { it.idString.startsWith(KEY_IMAGE_PICKER_PATHS) }?.forEach {
            // A widget with a local path is a new pick and is uploaded as Base64 content without
            // an id.
            if ((it as? ImagePickWidget2)?.imagePath != null) {
                val imagePath = (it as? ImagePickWidget2)?.imagePath
                val file = File(imagePath)
                val base64Attachment = convertToBase64(file)
                val name = file.name
                itemAttachments.add(
                        AttachmentBase64(null, name, base64Attachment, null)
                )
            } else {
                // A widget without a local path refers to an existing photo, found by URL and sent
                // with its id, name and URL but no content.
                val attachmentUrl = (it as? ImagePickWidget2)?.imageUrl
                item?.photos?.firstOrNull { it.url == attachmentUrl }?.let {
                    itemAttachments.add(
                        AttachmentBase64(it.id, it.name, null, attachmentUrl)
                    )
                }
            }
        }
        val itemPdfs: MutableList<AttachmentBase64> = mutableListOf()
        w.adapter?.model?.filter { it.idString.startsWith(KEY_FILES_PATHS) }?.forEach { widget ->
            val fileWidget = widget as? FileWidget ?: return@forEach
            // A URI starting with "http" marks a server-held attachment; anything else is a local
            // pick.
            if ("${fileWidget.uri}".startsWith("http")) {
                if (!removedPdfUrls.contains(fileWidget.uri?.toString())) {
                    item?.attachments?.firstOrNull { it.url == fileWidget.uri?.toString() }?.let {
                        // A kept server attachment is sent by id and URL, named from the widget
                        // text or "unknown.pdf".
                        itemPdfs.add(AttachmentBase64(it.id, fileWidget.textValue ?: "unknown.pdf", null, fileWidget.uri?.toString()))
                    }
                }
            } else {
                // The empty add slot has no file, so it is skipped.
                val file = fileWidget.file
                if (file != null) {
                    val base64Attachment = convertToBase64(file)
                    itemPdfs.add(
                        AttachmentBase64(null, (fileWidget.textValue ?: "unknown.pdf"), base64Attachment, null)
                    )
                }
            }
        }
        // itemType must be non-null here, so either the arguments or the item must supply a type.
        // Coordinates are narrowed to Float for the request.
        val data = EditorItem(
            itemType!!, itemName ?: "", itemDescription, lat?.toFloat(), lon?.toFloat(),
            address, itemCategory, itemEmail, itemPhone, itemAttachments, itemPdfs, itemQRCode, itemDMS, itemDate).toEditorItemRequestContainer(OneSignalUtils.id)
        // Loading starts here, and each observer branch below hides it again after reporting.
        w.showLoading()
        // Shared by create and update; only the action word in the success message differs.
        fun handleSuccessResponse(responseBody: EditorSingleItemResponse, action: String) {
            val errorCode = responseBody.errorCode
            if (errorCode == null) {
                toast("Úspěšně $action")
                activity?.onBackPressed()
            } else {
                toast("ERROR: $errorCode (${responseBody.message})")
            }
        }
        // A missing item id means a new item.
        if (item?.id == null) {
            // A missing section slug is sent as an empty string.
            CityguideClient.editorInstance.createItem(sectionSlug ?: "", data)
                    .observe(this, Observer { response ->
                        if (response is ApiSuccessResponse) {
                            handleSuccessResponse(response.body, "vytvořeno")
                        } else if (response is ApiErrorResponse) {
                            toast(response.errorMessage)
                        } else {
                            toast("Neznámá chyba")
                        }
                        w.hideLoading()
                    })
        } else {
            // The observer is bound to this fragment's lifecycle, so it stops once the fragment is
            // destroyed.
            CityguideClient.editorInstance.updateItem(item?.id ?: throw NullPointerException(), OneSignalUtils.id, data)
                    .observe(this, Observer { response ->
                        if (response is ApiSuccessResponse) {
                            handleSuccessResponse(response.body, "upraveno")
                        } else if (response is ApiErrorResponse) {
                            toast(response.errorMessage)
                        } else {
                            toast("Neznámá chyba")
                        }
                        w.hideLoading()
                    })
        }
    }

    /**
     * Reads the whole file into memory. NO_WRAP makes the Base64 text a single line with no line
     * breaks.
     */
    fun convertToBase64(attachment: File): String {
        val attachmentBytes = attachment.readBytes()
        return Base64.encodeToString(attachmentBytes, Base64.NO_WRAP)
    }

    /**
     * Builds a new model on each call rather than patching widgets, then recomputes whether send
     * is enabled.
     */
    override fun showData() {
        val model = MyDynamicWidgetListModel()
        model.addAll(getWidgetsByType())
        w.adapter?.updateData(model)
        updateSendButton()
    }

    /**
     * NABIDKA, POPTAVKA and DOBROVOLNICTVI share one form, SBIRKA uses its own, and any other or
     * null type gives an empty list.
     */
    fun getWidgetsByType(): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        return when (itemType) {
            ItemType.NABIDKA -> getInquryOfferWidgets()
            ItemType.POPTAVKA -> getInquryOfferWidgets()
            ItemType.SBIRKA -> getCollectionsEventWidgets()
            ItemType.DOBROVOLNICTVI -> getInquryOfferWidgets()
            else -> listOf()
        }
    }

    fun getInquryOfferWidgets(): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        val items = mutableListOf<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()
        // The sold switch and its separator appear only when editing an existing item.
        if (editMode && item != null) {
            items.add(getSoldWidget(KEY_SOLD))
            items.add(getSeparatorWidget())
        }
        // The pattern repeated below: in view mode a field appears only when the item has a
        // non-blank value; in edit mode it always appears.
        if (!editMode) {
            if (!item?.title.isNullOrBlank()) {
                items.add(getEditTextWidget(KEY_NAME, "Název", item?.title, true))
            }
        } else {
            items.add(getEditTextWidget(KEY_NAME, "Název", item?.title, true))
        }
        if (!editMode) {
            if (!item?.description.isNullOrBlank()) {
                items.add(getEditTextWidget(KEY_DESCRIPTION, "Popis", item?.description, false))
            }
        } else {
            items.add(getEditTextWidget(KEY_DESCRIPTION, "Popis", item?.description, false))
        }
        if (!editMode) {
            if (!item?.email.isNullOrBlank()) {
                items.add(getEmailWidget(KEY_EMAIL, item?.email))
            }
        } else {
            items.add(getEmailWidget(KEY_EMAIL, item?.email))
        }
        if (!editMode) {
            if (!item?.phone.isNullOrBlank()) {
                items.add(getPhoneWidget(KEY_PHONE, item?.phone))
            }
        } else {
            items.add(getPhoneWidget(KEY_PHONE, item?.phone))
        }
        // The category is shown while editing, or when viewing an item that has one, but only when
        // section categories were passed. The TreeMap orders the entries by key.
        if (editMode || !item?.category.isNullOrBlank()) {
            sectionCategories?.let {
                items.add(getCategoryWidget(KEY_CATEGORY, "Kategorie", TreeMap(it.toMutableMap()), item?.category))
            }
        }
        if (editMode) {
            items.add(getSeparatorWidget())
        }
        if (!editMode) {
            // In view mode the location appears only when the item has both coordinates.
            if (item?.latitude != null && item?.longitude != null) {
                items.add(getWhereWidget(KEY_WHERE))
            }
        } else {
            items.add(getWhereWidget(KEY_WHERE))
        }
        // Photo slots come before file slots, and the send button goes last.
        items.addAll(getPickerWidgets())
        items.addAll(getFileWigets())
        if (editMode) {
            items.add(getSendButton { sendData() })
        }
        return items
    }

    /**
     * Unlike the offer form, this one has no sold switch or category, and it adds the SMS and
     * payment sections after the attachments.
     */
    fun getCollectionsEventWidgets(): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        val items = mutableListOf<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()
        if (!editMode) {
            if (!item?.title.isNullOrBlank()) {
                items.add(getEditTextWidget(KEY_NAME, "Název", item?.title, true))
            }
        } else {
            items.add(getEditTextWidget(KEY_NAME, "Název", item?.title, true))
        }
        if (!editMode) {
            if (!item?.description.isNullOrBlank()) {
                items.add(getEditTextWidget(KEY_DESCRIPTION, "Popis", item?.description, false))
            }
        } else {
            items.add(getEditTextWidget(KEY_DESCRIPTION, "Popis", item?.description, false))
        }
        if (!editMode) {
            if (!item?.email.isNullOrBlank()) {
                items.add(getEmailWidget(KEY_EMAIL, item?.email))
            }
        } else {
            items.add(getEmailWidget(KEY_EMAIL, item?.email))
        }
        if (!editMode) {
            if (!item?.phone.isNullOrBlank()) {
                items.add(getPhoneWidget(KEY_PHONE, item?.phone))
            }
        } else {
            items.add(getPhoneWidget(KEY_PHONE, item?.phone))
        }
        if (!editMode) {
            if (item?.latitude != null && item?.longitude != null) {
                items.add(getWhereWidget(KEY_WHERE))
            }
        } else {
            items.add(getWhereWidget(KEY_WHERE))
        }
        items.addAll(getPickerWidgets())
        items.addAll(getFileWigets())
        if (!editMode) {
            // In view mode these sections appear only when the item carries the matching info
            // object.
            if (item?.smsInfo != null) {
                items.addAll(getDmsWidgets(item?.smsInfo))
            }
        } else {
            items.addAll(getDmsWidgets(item?.smsInfo))
        }
        if (!editMode) {
            if (item?.paymentInfo != null) {
                items.addAll(getQrCodeWidgets(item?.paymentInfo))
            }
        } else {
            items.addAll(getQrCodeWidgets(item?.paymentInfo))
        }
        if (editMode) {
            items.add(getSendButton { sendData() })
        }
        return items
    }

    fun getSoldWidget(key: String): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        // Compares the value codes, so a null status counts as not sold.
        val sold = item?.sellStatus != null && item?.sellStatus?.value == SellStatus.SOLD.value
        val widget = SwitchWidget(key)
        widget.title = EditorItem.getSoldForType(item?.type) ?: "Ukončeno"
        widget.paddingLeftPx = getDp(28)
        // A saved toggle state, written by onCheckedChange or onSaveInstanceState, takes
        // precedence over the item's status.
        widget.isChecked = if (savedInstanceState?.containsKey(key) == true) {
            savedInstanceState?.getBoolean(key) ?: false
        } else {
            sold
        }
        widget.backgroundColor = sectionColor
        // Every toggle is stored for rebuilds and sent to the server at once through changeState.
        widget.onCheckedChange = { isChecked ->
            savedInstanceState?.putBoolean(key, isChecked)
            changeState(isChecked)
        }
        return widget
    }

    open fun getWhereWidget(key: String, showLocation: Boolean = false, backgroundColorRes: Int = R.color.transparent): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        val widget = EditTextWidget(key)
        widget.hint = appContext.getString(R.string.where_kutils)
        // Shows the current address field rather than the item's place, so a picked location shows
        // after a rebuild.
        widget.textValue = address
        widget.paddingBottomPx = getDp(0)
        widget.editable = editMode
        widget.isClickable = true
        // Only edit mode opens the location picker on tap.
        widget.onClickListener = if (editMode) {
            View.OnClickListener { showLocationPicker() }
        } else {
            null
        }
        widget.bgColorRes = backgroundColorRes
        return widget
    }

    fun getEditTextWidget(key: String, hint: String, textFromItem: String?, required: Boolean = false): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        val widget = EditTextWidget(key)
        widget.hint = hint
        widget.editable = editMode
        // Saved text takes precedence over the item's value. For example, after the user types a
        // new title, a rebuild shows the typed text.
        widget.textValue = savedInstanceState?.getString(key) ?: textFromItem
        widget.paddingBottomPx = getDp(0)
        widget.setTextChangedDelegate(object : IEditTextDelegate {
            override fun afterTextChanged(textNew: String, valid: Boolean) {
                // Stores each change and then re-evaluates the send button, because this builder
                // is the one that can mark fields as required.
                savedInstanceState?.putString(key, textNew)
                updateSendButton()
            }
        })
        widget.required = required
        widget.inputTypeEditText = InputType.TYPE_CLASS_TEXT
        widget.imeOptionsEditText = EditorInfo.IME_ACTION_NEXT
        return widget
    }

    fun getSeparatorWidget(): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        val widget = SpaceWidget()
        widget.heightPx = getDp(1.5).toInt()
        widget.marginLeftPx = getDp(16)
        widget.marginRightPx = getDp(16)
        widget.color = R.color.grayDelimiter
        return widget
    }

    open fun getCategoryWidget(key: String, title: String, categories: TreeMap<String, String>, textFromItem: String?): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        return if (editMode) {
            // In edit mode the category is a picker whose selection is kept in the bundle under
            // the same key.
            val widget = TextPickerWidget<String>(key)
            widget.title = title
            widget.texts = categories
            widget.selectedItem = savedInstanceState?.getString(key) ?: textFromItem
            widget.paddingLeftPx = getDp(24)
            widget.paddingRightPx = getDp(24)
            widget.paddingBottomPx = getDp(0)
            widget.setOnSelected {
                savedInstanceState?.putString(key, it)
            }
            widget
        } else {
            // The read-only variant is a plain text widget given no key, showing the saved or item
            // value.
            val widget = EditTextWidget()
            widget.hint = title
            widget.editable = editMode
            widget.textValue = savedInstanceState?.getString(key) ?: textFromItem
            widget
        }
    }

    fun getEmailWidget(key: String, textFromItem: String?): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        val widget = EditTextWidget(key)
        widget.hint = appContext.getString(R.string.email_sender_kutils)
        widget.editable = editMode
        // Saved text takes precedence over the item's email; changes are stored but do not touch
        // the send button.
        widget.textValue = savedInstanceState?.getString(key) ?: textFromItem
        widget.paddingBottomPx = getDp(0)
        widget.setTextChangedDelegate(object : IEditTextDelegate {
            override fun afterTextChanged(textNew: String, valid: Boolean) {
                savedInstanceState?.putString(key, textNew)
            }
        })
        widget.validator = EmailValidator
        widget.inputTypeEditText = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        widget.imeOptionsEditText = EditorInfo.IME_ACTION_NEXT
        return widget
    }

    fun getQrCodeWidgets(info: PaymentInfo?): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        val items = mutableListOf<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()
        items.add(getTitleWidget("QR Platba"))
        items.add(getBankCodeWidget(KEY_QR_BANK, info?.account))
        // A missing amount shows as an empty field; otherwise it is the float's text, such as
        // "150.0".
        items.add(getCostWidget(KEY_QR_COST, info?.amount?.toString() ?: ""))
        return items
    }

    fun getBankCodeWidget(key: String, account: String?): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        val widget = EditTextWidget(key)
        widget.hint = "Číslo účtu/kód banky"
        widget.textValue = savedInstanceState?.getString(key) ?: account
        widget.editable = editMode
        widget.paddingBottomPx = getDp(0)
        // The delegate receives the bundle and key, so it can keep the account text across
        // rebuilds.
        widget.setTextChangedDelegate(BankCodeTextDelegate(savedInstanceState, key))
        widget.imeOptionsEditText = EditorInfo.IME_ACTION_NONE
        return widget
    }

    fun getDmsWidgets(info: SMSInfo?): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        val items = mutableListOf<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()
        items.add(getTitleWidget("DMS"))
        val phone = getPhoneWidget(KEY_DMS_PHONE, info?.phone)
        // Tightens the padding of the DMS phone field relative to the standalone phone field.
        phone.paddingTopPx = getDp(4)
        phone.paddingBottomPx = getDp(0)
        items.add(phone)
        items.add(getEditTextWidget(KEY_DMS_MESSAGE, "Text zprávy", info?.text))
        return items
    }

    fun getTitleWidget(title: String): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        val widget = TextWidget()
        widget.text = title
        widget.typeface = Typeface.BOLD
        // A raw pixel value of zero, so no dp conversion is needed.
        widget.paddingBottomPx = 0
        return widget
    }

    fun getCostWidget(key: String, textFromItem: String?): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        val widget = EditTextWidget(key)
        widget.hint = "Částka v Kč"
        widget.textValue = savedInstanceState?.getString(key) ?: textFromItem
        widget.editable = editMode
        widget.paddingBottomPx = getDp(0)
        widget.setTextChangedDelegate(CostTextDelegate(savedInstanceState, key))
        // Numeric keyboard only; the text is later parsed by sendData.
        widget.inputTypeEditText = InputType.TYPE_CLASS_NUMBER
        widget.imeOptionsEditText = EditorInfo.IME_ACTION_NONE
        return widget
    }

    fun getPhoneWidget(key: String, textFromItem: String?): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        val widget = EditTextWidget(key)
        widget.hint = "Telefonní číslo"
        // Saved text takes precedence over the given number; changes go back into the bundle.
        widget.textValue = savedInstanceState?.getString(key) ?: textFromItem
        widget.editable = editMode
        widget.setTextChangedDelegate(object : IEditTextDelegate {
            override fun afterTextChanged(text: String, valid: Boolean) {
                savedInstanceState?.putString(key, text)
            }

        })
        widget.validator = PhoneValidator
        widget.inputTypeEditText = InputType.TYPE_CLASS_PHONE
        widget.imeOptionsEditText = EditorInfo.IME_ACTION_NONE
        return widget
    }

    open fun getWhenWidget(key: String, hint: String): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        // The calendar is taken when the widget is built, so the dialog opens on that day.
        val c = Calendar.getInstance()
        val widget = EditTextWidget(key)
        widget.hint = hint
        // The text comes only from the bundle; no item value is used.
        widget.textValue = savedInstanceState?.getString(key)
        widget.paddingBottomPx = getDp(0)
        widget.editable = editMode
        widget.isClickable = editMode
        widget.onClickListener = View.OnClickListener {
            val context = context ?: return@OnClickListener
            val dialog = DatePickerDialog(context, { _, year, month, dayOfMonth ->
                savedInstanceState?.putString(key, "$dayOfMonth. ${month + 1}. $year")
                // The rebuild shows the chosen date, because the widget text is read from the
                // bundle.
                showData()
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
            dialog.setTitle(hint)
            dialog.show()
        }
        return widget
    }

    fun getFileWigets(): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        val items = mutableListOf<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()
        // pridat uz ulozene prilohy
        var i = 0
        if (item != null && item?.attachments != null) {
            for (attachment in item?.attachments!!) {
                val uri = Uri.parse(attachment.url)
                // Removed server attachments are skipped and take no index.
                if (!removedPdfUrls.contains(attachment.url)) {
                    items.add(getFileWidget(key = "${KEY_FILES_PATHS}_$i", index = i, uri = uri, name = attachment.name ?: "priloha.pdf"))
                    i++
                }
            }
        }
        for (attachment in filesPickerPaths) {
            items.add(getFileWidget(key = "${KEY_FILES_PATHS}_$i", index = i, uri = attachment))
            i++
        }
        // pridat prazdne misto pro pridani dalsi prilohy
        if (editMode) {
            // The empty add slot is keyed and indexed by the local pick count.
            items.add(getFileWidget(key = "${KEY_FILES_PATHS}_${filesPickerPaths.size}", index = filesPickerPaths.size, uri = null))
        }
        return items
    }

    fun getFileWidget(key: String, index: Int, uri: Uri? = null, name: String? = null): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        val widget = FileWidget(key)
        widget.uri = uri
        widget.setName(name)
        widget.paddingBottomPx = getDp(0)
        widget.hint = "Přidejte přílohu"
        // Maps a list position to a filesPickerPaths index. For example, with 3 server attachments
        // and 1 removed, 2 server slots show at 0 and 1, and the local pick at position 2 gives 2
        // - 3 + 1 = 0.
        fun pickedIndex() = index - (item?.attachments?.size ?: 0) + removedPdfUrls.size
        // Only a filled slot in edit mode gets a close button.
        widget.onCloseClickListener = if (uri != null && editMode) {
            View.OnClickListener {
                if (!uri.toString().startsWith("http")) {
                    // A local pick is dropped from the list, while a server file is only marked as
                    // removed so sendData leaves it out.
                    filesPickerPaths.removeAt(pickedIndex())
                } else {
                    removedPdfUrls.add(uri.toString())
                }
                showData()
            }
        } else {
            null
        }
        widget.onClickListener = if (editMode) {
            View.OnClickListener {
                // A picked file's slot maps back into filesPickerPaths as on removal, any other slot
                // adds a file.
                filePickedKey = if (uri != null && !uri.toString().startsWith("http")) pickedIndex() else filesPickerPaths.size
                // The result arrives in onActivityResult under RC_FILE.
                startActivityForResult(IntentUtils.selectPdf(), RC_FILE)
            }
        } else {
            null
        }
        return widget
    }

    fun getPickerWidgets(): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
        val items = mutableListOf<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()
        // pridat uz ulozene fotky
        var i = 0
        // Server photos come first, skipping deleted ones, so indices stay contiguous.
        item?.photos?.forEach {
            if (removedImageUrls.contains(it.url)) {
                return@forEach
            }
            items.add(getPickerWidget(key = "${KEY_IMAGE_PICKER_PATHS}_$i", index = i, imageUrl = it.url))
            i++
        }
        for (filePath in imagePickerPaths) {
            items.add(getPickerWidget(key = "${KEY_IMAGE_PICKER_PATHS}_$i", index = i, imagePath = filePath))
            i++
        }
        // pridat prazdne miesto pro pridani dalsi fotky
        if (editMode) {
            // The empty slot's index equals the local count, so choosing an image there appends
            // it.
            items.add(getPickerWidget(key = "${KEY_IMAGE_PICKER_PATHS}_${imagePickerPaths.size}", index = imagePickerPaths.size))
        }
        return items
    }

    fun getSendButton(send: () -> Unit): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        val widget = RoundedButtonWidget()
        widget.fillColor = appContext.getETColor(R.color.colorPrimary)
        widget.textColorRes = R.color.white
        widget.heightPx = getDp(50)
        widget.widthPx = FrameLayout.LayoutParams.MATCH_PARENT
        widget.roundRadiusPx = getDp(30.0f)
        widget.paddingBottomPx = getDp(24)
        // The send lambda is wrapped in SendClickListener rather than called directly.
        widget.onClickListener = SendClickListener(send)
        widget.text = appContext.getString(R.string.send_kutils)
        return widget
    }

    fun getPickerWidget(key: String, index: Int, imagePath: String? = null, imageUrl: String? = null): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        val widget = ImagePickWidget2(key = key)
        // Delete shows only in edit mode, and only for a slot that holds an image.
        widget.showDelete = editMode && (imagePath != null || imageUrl != null)
        // Same mapping as for files. For example, with 2 server photos and none removed, local
        // images at positions 2 and 3 map to indices 0 and 1.
        fun pickedIndex() = index - (item?.photos?.size ?: 0) + removedImageUrls.size
        widget.setBtnOnClick(if (editMode) {
            View.OnClickListener {
                // As for files: a picked image's slot maps back into imagePickerPaths, any other
                // slot adds an image.
                pickedKey = if (imagePath != null) pickedIndex() else imagePickerPaths.size
                addPhotoSelector()
            }
        } else {
            null
        })
        widget.paddingBottomPx = getDp(0)
        widget.setDelegate(object : IImagePicker2Delegate {
            override fun onDeleteClick() {
                if (imagePath != null) {
                    // A local image leaves imagePickerPaths, while a server photo is only marked
                    // as removed; the rebuild then re-indexes the remaining slots.
                    imagePickerPaths.removeAt(pickedIndex())
                    widget.imagePath = null
                    widget.cleanPicture()
                } else if (imageUrl != null) {
                    removedImageUrls.add(imageUrl)
                    widget.imageUrl = null
                    widget.cleanPicture()
                }
                showData()
            }

            override fun onOpenClick() {}

        })
        // The image is assigned after the delegate and click handler are set up.
        widget.imagePath = imagePath
        widget.imageUrl = imageUrl
        return widget
    }

    /**
     * Shows a dialog to choose whether the photo is taken from the gallery or the camera.
     */
    private fun addPhotoSelector() {
        activity?.selector(appContext.getString(R.string.select_photo_kutils), listOf(appContext.getString(R.string.gallery_kutils), appContext.getString(R.string.camera_kutils))) { _, i ->
            if (i == 0) {
                pickImageGallery()
            } else {
                pickImageCamera()
            }
        }
    }

    /**
     * Geocoding runs in a service, and the address comes back through resultReceiver.
     */
    private fun startIntentService(lat: Double, lng: Double) {
        activity?.let {
            // The intent carries the coordinates and the receiver to which the service posts its
            // result.
            val intent = Intent(activity, FetchAddressIntentService::class.java).apply {
                putExtra(FetchAddressIntentService.RECEIVER, resultReceiver)
                putExtra(FetchAddressIntentService.LOCATION_DATA_EXTRA, Location("").apply {
                    this.latitude = lat
                    this.longitude = lng
                })
            }
            // Runs only while the fragment is attached to an activity.
            activity?.startService(intent)
        }
    }

    inner class AddressResultReceiver(handler: Handler) : ResultReceiver(handler) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            // SUCCESS_RESULT means an address was found; any other code logs the message and falls
            // back to showing coordinates.
            if (resultCode == FetchAddressIntentService.SUCCESS_RESULT) {
                // The found address text becomes the displayed address.
                showResult(resultData?.getString(FetchAddressIntentService.RESULT_DATA_KEY))
            } else {
                showResult(null)
                // The service's message is logged instead of shown.
                Timber.e(resultData?.getString(FetchAddressIntentService.RESULT_DATA_KEY))
            }
        }

        fun showResult(toDisplay: String? = null) {
            // A null or blank result shows raw coordinates. For example, lat 50.08 and lon 14.42
            // give "50.08 , 14.42".
            address = if (toDisplay.isNullOrBlank()) {
                "$lat , $lon"
            } else {
                toDisplay
            }
            // Only the location widget is refreshed, not the whole list, so other unsaved widget
            // state stays in place.
            val widget: EditTextWidget? = w.adapter?.model?.firstOrNull { it.idString == KEY_WHERE }as? EditTextWidget
            widget?.textValue = address
            if (widget != null) {
                w.adapter?.updateWidget(widget)
            }
        }
    }

    /**
     * Created on first use; its Handler binds to the thread that first reads this property, and
     * results are delivered on that thread.
     */
    private val resultReceiver: AddressResultReceiver by lazy { AddressResultReceiver(Handler()) }

    /**
     * Picks an image from the gallery, asking for the storage permission first.
     */
    @AfterPermissionGranted(1005)
    private fun pickImageGallery() {
        // Without an activity, both the permission check and the picker are skipped.
        if (activity == null) return
        val perms = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
            pickerHelper.setupGalleryPicker()
            pickerHelper.pickGallery()
        } else {
            // The request code matches @AfterPermissionGranted(1005), so EasyPermissions calls
            // this method again once access is granted.
            EasyPermissions.requestPermissions(this, appContext.getString(R.string.perms_req_storage_kutils), 1005, *perms)
        }
    }

    /**
     * Takes a photo with the camera, asking for the camera and storage permissions first.
     */
    @AfterPermissionGranted(1004)
    private fun pickImageCamera() {
        if (activity == null) return
        // The camera path needs both the camera and the external storage write permissions.
        val perms = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
            pickerHelper.setupCameraPicker()
            pickerHelper.pickCamera()
        } else {
            // The request code matches the annotation, so granting access retries the camera pick.
            EasyPermissions.requestPermissions(this, appContext.getString(R.string.perms_req_storage_camera_kutils), 1004, *perms)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_FILE) {
            // The picked document's URI; a cancelled pick has no data and changes nothing.
            val path = data?.data
            if (filePickedKey != null) {
                val pickedKey = filePickedKey ?: return
                if (path != null) {
                    // Example: with 2 picks, key 1 replaces the second URI, and key 2 is inserted
                    // at the end.
                    if (filesPickerPaths.size > pickedKey) {
                        filesPickerPaths.removeAt(pickedKey)
                    }
                    filesPickerPaths.add(pickedKey, path)
                    showData()
                }
            }
        } else {
            // Every other request code goes to the image picker helper, which reports back through
            // onImagesChosen.
            pickerHelper.handleOnActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Restores the picker helper's own state, which onSaveInstanceState stored.
        pickerHelper.loadInstanceState(savedInstanceState)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // Only a permanent denial leads to the settings dialog; a simple refusal just lets the
        // request be asked again later.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this)
                    .setTitle(appContext.getString(R.string.permanently_denied_kutils))
                    .setRationale(appContext.getString(R.string.permanently_denied_defect_text_kutils)).build().show()
        }
    }

    /**
     * Nothing to do here, because the annotated pick methods rerun themselves after a grant.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Forwards the result to EasyPermissions, which calls the callbacks above and the
        // annotated methods.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        pickerHelper.saveInstanceState(outState)
        (w.adapter?.model?.firstOrNull { it.idString == KEY_NAME } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_NAME, it)
        }
        (w.adapter?.model?.firstOrNull { it.idString == KEY_DESCRIPTION } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_DESCRIPTION, it)
        }
        ((w.adapter?.model?.firstOrNull { it.idString == KEY_CATEGORY } as? TextPickerWidget<*>)?.selectedItem as String?)?.let {
            outState.putString(KEY_CATEGORY, it)
        }
        (w.adapter?.model?.firstOrNull { it.idString == KEY_WHEN } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_WHEN, it)
        }
        (w.adapter?.model?.firstOrNull { it.idString == KEY_DMS_PHONE } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_DMS_PHONE, it)
        }
        (w.adapter?.model?.firstOrNull { it.idString == KEY_DMS_MESSAGE } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_DMS_MESSAGE, it)
        }
        (w.adapter?.model?.firstOrNull { it.idString == KEY_QR_COST } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_QR_COST, it)
        }
        (w.adapter?.model?.firstOrNull { it.idString == KEY_QR_BANK } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_QR_BANK, it)
        }
        (w.adapter?.model?.firstOrNull { it.idString == KEY_PHONE } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_PHONE, it)
        }
        (w.adapter?.model?.firstOrNull { it.idString == KEY_EMAIL } as? EditTextWidget)?.textValue?.let {
            outState.putString(KEY_EMAIL, it)
        }
        (w.adapter?.model?.firstOrNull { it.idString == KEY_SOLD } as? SwitchWidget)?.let {
            // The switch state is saved under the key getSoldWidget checks first.
            outState.putBoolean(KEY_SOLD, it.isChecked)
        }
        lat?.let {
            outState.putDouble(KEY_LAT, it)
        }
        lon?.let {
            outState.putDouble(KEY_LON, it)
        }
        address?.let {
            outState.putString(KEY_ADDRESS, it)
        }
        // Pending pick lists and slot keys are saved so a picker result after recreation still
        // lands in the right slot.
        outState.putSerializable(KEY_IMAGE_PICKER_PATHS, imagePickerPaths)
        outState.putParcelableArrayList(KEY_FILES_PATHS, filesPickerPaths)
        pickedKey?.let {
            outState.putInt(KEY_PICKED_IMAGE, it)
        }
        filePickedKey?.let {
            outState.putInt(KEY_PICKED_FILE, it)
        }
        outState.putBoolean(KEY_EDIT_MODE, editMode)
        super.onSaveInstanceState(outState)
    }

    fun updateSendButton() {
        // Send is allowed only when every required text widget has non-empty text. A list with no
        // required widgets, or no adapter, counts as valid.
        val valid = w.adapter?.model?.filterIsInstance<EditTextWidget>()?.filter { it.required }?.let {
            var v = true
            for (widget in it) {
                val text = widget.textValue ?: ""
                if (text.isEmpty()) {
                    v = false
                }
            }
            v
        } ?: true
        // Only the first rounded button in the list is treated as the send button.
        val sendButton: RoundedButtonWidget? = w.adapter?.model?.filterIsInstance<RoundedButtonWidget>()?.firstOrNull()
        sendButton?.enable = valid
        if (sendButton != null) {
            // Posting defers the refresh, so it does not run while the list may still be binding
            // or laying out, for example during a text change callback.
            w.recyclerView?.post {
                w.adapter?.updateWidget(sendButton)
            }
        }
    }

    fun showLocationPicker() {
        // The picker is added above the form inside this fragment's container and put on the child
        // back stack, which onBackPressed pops.
        childFragmentManager.beginTransaction().add(R.id.containerCoordinatorLayout, LocationPickerFragment.newInstance(lat, lon))
                .addToBackStack(null).commit()
    }

    override fun locationPicked(lat: Double?, lon: Double?) {
        // The coordinates are stored even when null, but geocoding starts only when both are
        // present.
        this.lat = lat
        this.lon = lon
        lets(lat, lon) { gpsLat, gpsLon ->
            startIntentService(gpsLat, gpsLon)
        }
    }

    override fun back() {
        // Rebuilds the navigation title after the child picker returns.
        activity?.let { prepareNavigation(it) }
    }

    companion object {
        const val BUNDLE_EDITOR_ITEM = "BUNDLE_EDITOR_ITEM"
        const val BUNDLE_EDITOR_ITEM_TYPE = "BUNDLE_EDITOR_ITEM_TYPE"
        const val BUNDLE_SECTION_SLUG = "BUNDLE_SECTION_SLUG"
        const val BUNDLE_SECTION_CATEGORIES = "BUNDLE_SECTION_CATEGORIES"
        const val KEY_IMAGE_PICKER_PATHS = "KEY_IMAGE_PICKER_PATHS"
        const val KEY_FILES_PATHS = "KEY_FILES_PATHS"
        const val KEY_PICKED_IMAGE = "KEY_PICKED_IMAGE"
        const val KEY_PICKED_FILE = "KEY_PICKED_FILE"
        const val KEY_LAT = "KEY_LAT"
        const val KEY_LON = "KEY_LON"
        const val KEY_ADDRESS = "KEY_ADDRESS"
        const val KEY_SOLD = "KEY_SOLD"
        const val KEY_NAME = "KEY_NAME"
        const val KEY_DESCRIPTION = "KEY_DESCRIPTION"
        const val KEY_CATEGORY = "KEY_CATEGORY"
        const val KEY_EMAIL = "KEY_EMAIL"
        const val KEY_PHONE = "KEY_PHONE"
        const val KEY_WHEN = "KEY_WHEN"
        const val KEY_WHERE = "KEY_WHERE"
        const val KEY_QR_COST = "KEY_QR_COST"
        const val KEY_QR_BANK = "KEY_QR_BANK"
        const val KEY_DMS_PHONE = "KEY_DMS_PHONE"
        const val KEY_DMS_MESSAGE = "KEY_DMS_MESSAGE"
        const val KEY_EDIT_MODE = "KEY_EDIT_MODE"
        /**
         * Request code for PDF selection, told apart from the image picker's codes in
         * onActivityResult.
         */
        const val RC_FILE: Int = 11221

        /**
         * Opens an existing item, whose type comes from the item itself; no section slug is
         * passed, so only updates are expected.
         */
        fun newInstance(item: EditorItem, categories: HashMap<String, String>?): EditorItemFragment {
            val f = EditorItemFragment()
            val args = Bundle()
            args.putSerializable(BUNDLE_EDITOR_ITEM, item)
            args.putSerializable(BUNDLE_SECTION_CATEGORIES, categories)
            f.arguments = args
            return f
        }
        /**
         * Starts a new item of the given type; the slug names the section that createItem posts
         * into.
         */
        fun newInstance(itemType: ItemType, sectionSlug: String, categories: HashMap<String, String>?): EditorItemFragment {
            val f = EditorItemFragment()
            val args = Bundle()
            args.putSerializable(BUNDLE_EDITOR_ITEM_TYPE, itemType)
            args.putSerializable(BUNDLE_SECTION_SLUG, sectionSlug)
            args.putSerializable(BUNDLE_SECTION_CATEGORIES, categories)
            f.arguments = args
            return f
        }
    }
}
