/*
 * Returns a localized error message for a non-blank address that fails the shared e-mail check,
 * and null otherwise, so null means the field passes.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.ValidatorUtil
import cz.jalmevel.et_kutils.appContext

// Validates the e-mail (optional field; blank -> valid).
internal object EmailValidator : (String) -> String? {
    override fun invoke(email: String): String? = when {
        email.isNotBlank() && !ValidatorUtil.isEmailValid(email) -> appContext.getString(R.string.invalid_email_kutils)
        else -> null
    }
}
