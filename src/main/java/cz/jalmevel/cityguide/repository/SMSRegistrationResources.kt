/*
 * Turns the Retrofit calls of the SMS registration service into LiveData of Resource. Each
 * subclass hands its call and response class to CallResource, whose constructor enqueues the call,
 * so creating the object already starts the request. Observers first see LOADING and then one
 * final value, posted from the callback. The four subclasses differ only in the call they make and
 * the class they parse.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.CodeVerifyReq
import cz.jalmevel.cityguide.preparator.SMSRegistrationError
import cz.jalmevel.cityguide.preparator.SMSRegistrationReq
import cz.jalmevel.cityguide.preparator.SMSRegistrationResp
import cz.jalmevel.cityguide.preparator.SMSRegistrationTopics
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

/**
 * Makes the call at once and shows it as LOADING, then SUCCESS with the body, ERROR_CONNECTION when
 * the server cannot be reached, ERROR_AUTHORIZATION on HTTP 401 and ERROR otherwise; an error body
 * that parses as [type] becomes the data.
 */
abstract class CallResource<T>(call: Call<T>, type: Class<T>) {

    /**
     * Starts as LOADING, so an observer that attaches before the answer arrives still sees a
     * state.
     */
    private val result = MutableLiveData(Resource.loading<T>())

    init {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                val body = response.body()
                // postValue is used so the update works whichever thread the callback runs on.
                result.postValue(when {
                    // Any non-2xx code ends up here: 401 gives ERROR_AUTHORIZATION, and 500 gives
                    // ERROR with the message "HTTP 500". The error body is parsed with the success
                    // class, so a payload carrying errorCode and message fills the data. A missing
                    // or unparsable body gives null data, because runCatching swallows the
                    // failure.
                    !response.isSuccessful -> Resource.error(
                        if (response.code() == 401) Status.ERROR_AUTHORIZATION else Status.ERROR,
                        "HTTP ${response.code()}",
                        runCatching { CityguideClient.moshi.adapter(type).fromJson(response.errorBody()!!.string()) }.getOrNull()
                    )
                    // A 2xx answer with no body, for example 204, is reported as ERROR.
                    body == null -> Resource.error(Status.ERROR, "Empty response body")
                    else -> Resource.success(body)
                })
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                // An IOException means the server could not be reached or the connection broke.
                // Any other throwable becomes ERROR with its message.
                result.postValue(Resource.error(if (t is IOException) Status.ERROR_CONNECTION else Status.ERROR, t.message))
            }
        })
    }

    fun asLiveData(): LiveData<Resource<T>> = result
}

class TopicsResource : CallResource<SMSRegistrationTopics>(
    CityguideClient.smsRegistrationInstance.topics(), SMSRegistrationTopics::class.java
)

class RegistrationResource(request: SMSRegistrationReq) : CallResource<SMSRegistrationResp>(
    CityguideClient.smsRegistrationInstance.register(request), SMSRegistrationResp::class.java
)

class CodeVerifyResource(request: CodeVerifyReq) : CallResource<SMSRegistrationResp>(
    CityguideClient.smsRegistrationInstance.verifyCode(request), SMSRegistrationResp::class.java
)

class LogoutResource(request: CodeVerifyReq) : CallResource<SMSRegistrationError>(
    CityguideClient.smsRegistrationInstance.logout(request), SMSRegistrationError::class.java
)
