/*
 * Maps the string codes of the city data to enums. Each value holds the exact string stored or
 * sent, so code compares against .value rather than against the enum name.
 */
package cz.jalmevel.cityguide.constant

/**
 * Matched against Attribute.type; DetailFragment, for example, looks for the QR_CODE value.
 */
enum class AttributeType(val value: String) {
    TAG("tag"),
    CONTACT_EMAIL("contact_email"),
    CONTACT_PHONE("contact_phone"),
    SMS_PAYMENT("sms_payment"),
    QR_CODE("qr_code"),
    ONLINE_IMAGE("online_image"),
    SLIDER_IMAGE("slider_image"),
    ATTACHMENT_PDF("attachment_pdf"),
    SELL_STATUS("sell_status"),
    EVENT_IMPORTANT("event_important"),
    EVENT_HIGHLIGHTED("event_highlighted")
}

enum class ControlType(val value: String) {
    SECTION_SLUG("section_slug"),
    FILTER("filter")
}

enum class OptionType(val value: String) {
    SECOND_LEVEL_FILTER("second_level_filter"),
    // options of a SECTION_SLUG control: the section's item categories and its default item type
    CATEGORY("category"),
    ITEM_TYPE("item_type")
}

/**
 * title is the text users see.
 */
enum class ItemType(val value: String, val title: String?) {
    NABIDKA("nabidka", "Nabídka"),
    POPTAVKA("poptavka", "Poptávka"),
    SBIRKA("sbirka", "Sbírka"),
    DOBROVOLNICTVI("dobrovolnictvi", "Dobrovolnictví"),
    /**
     * NONE has an empty code and no title.
     */
    NONE("", null)
}
