/*
 * Exposes the SMS registration calls as observable LiveData streams. Each method builds a fresh
 * resource object for a single request and returns its asLiveData() result, so callers watch a
 * Resource wrapper instead of a raw response.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData

import cz.jalmevel.cityguide.preparator.CodeVerifyReq
import cz.jalmevel.cityguide.preparator.SMSRegistrationError
import cz.jalmevel.cityguide.preparator.SMSRegistrationReq
import cz.jalmevel.cityguide.preparator.SMSRegistrationResp
import cz.jalmevel.cityguide.preparator.SMSRegistrationTopics
import cz.jalmevel.et_kutils.network.vo.Resource

class SMSRegistrationRepository {

    fun topics(): LiveData<Resource<SMSRegistrationTopics>> {
        return TopicsResource().asLiveData()
    }

    fun registration(smsRegistrationReq: SMSRegistrationReq): LiveData<Resource<SMSRegistrationResp>> {
        return RegistrationResource(smsRegistrationReq).asLiveData()
    }

    fun codeVerify(codeVerifyReq: CodeVerifyReq): LiveData<Resource<SMSRegistrationResp>> {
        return CodeVerifyResource(codeVerifyReq).asLiveData()
    }

    /**
     * Logout takes the same CodeVerifyReq type as code verification but reports a
     * SMSRegistrationError payload.
     */
    fun logout(codeVerifyReq: CodeVerifyReq): LiveData<Resource<SMSRegistrationError>> {
        return LogoutResource(codeVerifyReq).asLiveData()
    }
}
