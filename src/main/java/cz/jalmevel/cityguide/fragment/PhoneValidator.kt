/*
 * Returns a localized invalid-number message for a non-blank phone string that fails the shared
 * phone check; null means the field is accepted.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.ValidatorUtil
import cz.jalmevel.et_kutils.appContext

// Validates the phone number (optional field; blank -> valid).
internal object PhoneValidator : (String) -> String? {
    override fun invoke(phone: String): String? = when {
        phone.isNotBlank() && !ValidatorUtil.isPhoneValid(phone) -> appContext.getString(R.string.invalid_number_kutils)
        else -> null
    }
}
