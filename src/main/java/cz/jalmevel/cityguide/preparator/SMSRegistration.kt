/*
 * Data classes for the SMS registration service that CallResource reads with Moshi. They cover
 * requests to register, verify a code or log out, and responses that carry errorCode, message and
 * description beside the topics or the user.
 */
package cz.jalmevel.cityguide.preparator

data class SMSRegistrationTopic(val id: Int, val name: String?)

data class SMSRegistrationUser(val phone: String?, val nickname: String?, val usersTopics: List<SMSRegistrationTopic?>?)

/**
 * The topics are sent as one string, not as a list.
 */
data class SMSRegistrationReq(val phone: String, val name: String, val topics: String, val code: String?)

data class CodeVerifyReq(val phone: String?, val code: String?)

data class SMSRegistrationTopics(
    val errorCode: Int? = null,
    val message: String? = null,
    val description: String? = null,
    val topics: List<SMSRegistrationTopic>? = null
)

data class SMSRegistrationResp(
    val errorCode: Int? = null,
    val message: String? = null,
    val description: String? = null,
    val user: SMSRegistrationUser? = null
)

data class SMSRegistrationError(val errorCode: Int? = null, val message: String? = null, val description: String? = null)
