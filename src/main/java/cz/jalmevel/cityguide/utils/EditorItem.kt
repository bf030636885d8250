/*
 * Converts an item between the editor's flat form and the attribute-list form used in requests and
 * responses. fromEditorItemWithAttributesRes copies the top-level fields and finds the rest by
 * searching the attributes for a matching attribute_type. toEditorItemRequestContainer does the
 * reverse: it rebuilds the attribute list from the fields and wraps it for sending. The companion
 * also builds a display label for publish and sell state from approved_at, sellStatus and type.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.preparator.AttrEditor
import cz.jalmevel.cityguide.preparator.EditorItemRequestContainer
import cz.jalmevel.cityguide.preparator.EditorItemWithAttributes
import cz.jalmevel.cityguide.preparator.FileObj
import java.io.Serializable

/**
 * Most fields are optional and default to null or an empty list, so an item can be built from only
 * a type and a title; photos is a var and can be replaced after construction.
 */
data class EditorItem (
    val type: ItemType, // view_type
    val title: String,
    val description: String?=null,
    val latitude: Float?=null,
    val longitude: Float?=null,
    val place: String? = null, // location
    val category: String?=null, // specified in the attributes as AttributeType.TAG->value
    val email: String?=null, // specified in the attributes as AttributeType.CONTACT_EMAIL->value
    val phone: String?=null, // specified in the attributes as AttributeType.CONTACT_PHONE->value
    var photos: List<AttachmentBase64> = listOf(), // specified in the attributes as AttributeType.ONLINE_IMAGE
    val attachments: List<AttachmentBase64> = listOf(), // specified in the attributes as AttributeType.ATTACHMENT_PDF
    val paymentInfo: PaymentInfo? = null, // specified in the attributes as AttributeType.QR_CODE->value
    val smsInfo: SMSInfo? = null, // specified in the attributes as AttributeType.SMS_PAYMENT->value
    val endDate: String? = null,
    val creator: String? = null,
    val id: Int? = null,
    val sellStatus: SellStatus?=null, // specified in the attributes as AttributeType.SELL_STATUS->value
    val approved_at: String?=null,
    val subtitle: String? = null,
): Serializable {

    companion object
    {

        // A view_type that matches no ItemType becomes ItemType.NONE. endDate is not read here and
        // keeps its default of null.
        fun fromEditorItemWithAttributesRes(orig: EditorItemWithAttributes) = EditorItem(
            type = ItemType.values().firstOrNull { it.value == orig.view_type } ?: ItemType.NONE,
            title = orig.title,
            description = orig.description,
            latitude = orig.latitude,
            longitude = orig.longitude,
            place = orig.place,
            category = extractFirstAttrValueString(orig.attributes, AttributeType.TAG),
            email = extractFirstAttrValueString(orig.attributes, AttributeType.CONTACT_EMAIL),
            phone = extractFirstAttrValueString(orig.attributes, AttributeType.CONTACT_PHONE),
            photos = extractImages(orig.attributes),
            attachments = extractAttachments(orig.attributes),
            // extracting payment
            paymentInfo = extractPaymentFromValue(orig.attributes),
            smsInfo = extractSmsInfoFromValue(orig.attributes),
            creator = orig.creator,
            id = orig.id,
            sellStatus = extractSellStatusFromValue(orig.attributes),
            approved_at = orig.approved_at,
            subtitle = orig.subtitle
        )

        // Only the first attribute of the given type counts, and later duplicates are ignored. The
        // result is null when attrs is null, when no attribute matches, or when the match has a
        // null value.
        private fun extractFirstAttrValueString(attrs: List<AttrEditor>?, attributeType: AttributeType): String?
        {
            return attrs?.firstOrNull { it.attribute_type == attributeType.value }?.value
        }

        // Parses the JSON value of the first SMS_PAYMENT attribute; a missing list, missing
        // attribute or null value gives null without calling fromJson.
        private fun extractSmsInfoFromValue(attrs: List<AttrEditor>?): SMSInfo?
        {
            val json = attrs?.firstOrNull { it.attribute_type == AttributeType.SMS_PAYMENT.value }?.value
            return json?.let { SMSInfo.fromJson(it) }
        }

        private fun extractPaymentFromValue(attrs: List<AttrEditor>?): PaymentInfo?
        {
            val json = attrs?.firstOrNull { it.attribute_type == AttributeType.QR_CODE.value }?.value
            return json?.let { PaymentInfo.fromJson(it) }
        }

        // Both ONLINE_IMAGE and SLIDER_IMAGE attributes become photos.
        // toEditorItemRequestContainer writes every photo back as ONLINE_IMAGE, so a slider image
        // comes back as an online image after a round trip.
        private fun extractImages(attrs: List<AttrEditor>?) : List<AttachmentBase64>
        {
            return extract(attrs, listOf(AttributeType.ONLINE_IMAGE, AttributeType.SLIDER_IMAGE))
        }

        private fun extractAttachments(attrs: List<AttrEditor>?) : List<AttachmentBase64>
        {
            return extract(attrs, listOf(AttributeType.ATTACHMENT_PDF))
        }

        // Keeps the attributes' order and carries over only id, file name and file url; data is
        // always null here. A null attrs gives an empty list.
        private fun extract(attrs: List<AttrEditor>?, attributeTypes: List<AttributeType>) : List<AttachmentBase64>
        {
            val attrStrings = attributeTypes.map { it.value }

            return attrs?.filter { it.attribute_type in attrStrings }
                ?.map { AttachmentBase64(
                    id = it.id,
                    name = it.file?.name,
                    data = null,
                    url = it.file?.url,
                ) } ?: listOf()
        }

        // The stored value must parse as an Int matching a SellStatus value. For example "abc"
        // fails toIntOrNull and a number with no matching status finds nothing, and both give
        // null.
        private fun extractSellStatusFromValue(attrs: List<AttrEditor>?) : SellStatus?
        {
            return attrs?.firstOrNull { it.attribute_type == AttributeType.SELL_STATUS.value }
                ?.value?.toIntOrNull()?.let { compareStatus ->
                SellStatus.values().firstOrNull { it.value == compareStatus }
            }
        }

        // The order of checks sets priority: a null item comes first, then a blank approved_at. So
        // an unapproved item shows the unpublished label even if it is marked sold. The lazy
        // published label is built only on branches that use it.
        fun getPublishStateString(item: EditorItem?) : String?
        {
            val published by lazy { "Zveřejněno" }

            return when {
                item == null -> "Neznámý stav"
                item.approved_at.isNullOrBlank() -> "NEPUBLIKOVÁNO"
                // For types other than the three listed in getAvailableForType, the null result
                // falls back to the published label.
                item.sellStatus == SellStatus.AVAILABLE -> getAvailableForType(item.type) ?: published
                item.sellStatus == SellStatus.SOLD -> getSoldForType(item.type) ?: published
                else -> published
            }
        }

        // Returns null for a null type or any other type, and callers fall back to their own
        // default.
        fun getSoldForType(itemType: ItemType?) : String?
        {
            return when(itemType) {
                ItemType.NABIDKA, ItemType.POPTAVKA, ItemType.DOBROVOLNICTVI -> "Ukončeno"
                else -> null
            }
        }

        fun getAvailableForType(itemType: ItemType?) : String?
        {
            return when(itemType) {
                ItemType.NABIDKA, ItemType.POPTAVKA, ItemType.DOBROVOLNICTVI -> "K dispozici"
                else -> null
            }
        }

    }

    /**
     * Attributes are appended in a fixed order: photos, attachments, tag, email, phone, QR
     * payment, SMS payment, sell status. id, creator, approved_at, subtitle and endDate are not
     * sent.
     */
    fun toEditorItemRequestContainer(oneSignalId: String) : EditorItemRequestContainer
    {
        val newAttributes = mutableListOf<AttrEditor>()

        photos.forEachIndexed { index, photo ->
            val imageName = if (photo.name.isNullOrBlank()) "Obrázek č." + (index + 1) else photo.name

            newAttributes.add(AttrEditor(
                id = photo.id,
                value = imageName,
                attribute_type = AttributeType.ONLINE_IMAGE.value,
                file = FileObj(name = imageName, url = photo.url, data = photo.data)
            ))
        }

        attachments.forEachIndexed { index, anAttachment ->
            val nameOfAtt = if (anAttachment.name.isNullOrBlank()) "Příloha č." + (index + 1) else anAttachment.name
            newAttributes.add(AttrEditor(
                id = anAttachment.id,
                value = nameOfAtt,
                attribute_type = AttributeType.ATTACHMENT_PDF.value,
                file = FileObj(name = nameOfAtt, url = anAttachment.url, data = anAttachment.data)
            ))
        }

        // A blank category is dropped, so after a round trip it reads back as null instead of an
        // empty string.
        if (!category.isNullOrBlank()) {
            newAttributes.add(
                AttrEditor(
                    value = category,
                    attribute_type = AttributeType.TAG.value,
                )
            )
        }

        // The email is written to both url and value. Reading takes only value, so either field
        // carries the address.
        if (!email.isNullOrBlank()) {
            newAttributes.add(
                AttrEditor(
                    url = email,
                    value = email,
                    attribute_type = AttributeType.CONTACT_EMAIL.value,
                )
            )
        }

        if (!phone.isNullOrBlank()) {
            newAttributes.add(
                AttrEditor(
                    url = phone,
                    value = phone,
                    attribute_type = AttributeType.CONTACT_PHONE.value,
                )
            )
        }

        // The attribute is added only when toJson returns a non-null string; the same holds for
        // the SMS payment below.
        paymentInfo?.toJson()?.let { paymentInfoJSON ->
            newAttributes.add(
                AttrEditor(
                    value = paymentInfoJSON,
                    attribute_type = AttributeType.QR_CODE.value,
                )
            )
        }

        smsInfo?.toJson()?.let { smsInfoJSON ->
            newAttributes.add(
                AttrEditor(
                    value = smsInfoJSON,
                    attribute_type = AttributeType.SMS_PAYMENT.value,
                )
            )
        }

        // The numeric status is stored as text, which extractSellStatusFromValue parses back with
        // toIntOrNull.
        sellStatus?.let { _sellStatus ->
            newAttributes.add(
                AttrEditor(
                    value = _sellStatus.value.toString(),
                    attribute_type = AttributeType.SELL_STATUS.value,
                )
            )
        }

        // The oneSignalId argument goes into the request item unchanged, and view_type carries the
        // enum's value.
        val newRequestItem = EditorItemWithAttributes(
            title = title,
            description = description,
            latitude = latitude,
            longitude = longitude,
            place = place,
            view_type = type.value,
            attributes = newAttributes,
            oneSignalID = oneSignalId,
        )

        return EditorItemRequestContainer(newRequestItem)
    }

}
