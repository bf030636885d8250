/*
 * Wraps each Retrofit result as an ApiResponse, which holds either the body or an error message,
 * and lets service methods return it inside LiveData. The factory checks the declared return type
 * and builds an adapter for the type inside ApiResponse. That adapter's LiveData enqueues the call
 * on its first activation and posts one value made by the companion's create methods.
 */
package cz.jalmevel.et_kutils.network.api

import androidx.lifecycle.LiveData
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The outcome of one API call: the body, or a message saying why there is none.
 */
sealed class ApiResponse<T> {
    companion object {
        /**
         * A throwable with no message is reported by its class name, so a bare IOException gives
         * "IOException".
         */
        fun <T> create(error: Throwable): ApiResponse<T> = ApiErrorResponse(error.message ?: error.javaClass.simpleName)

        fun <T> create(response: Response<T>): ApiResponse<T> {
            val body = response.body()
            return when {
                // trim drops the trailing space when the status message is empty, so a 404 with no
                // message gives "HTTP 404".
                !response.isSuccessful -> ApiErrorResponse("HTTP ${response.code()} ${response.message()}".trim())
                body == null -> ApiErrorResponse("Empty response body")
                else -> ApiSuccessResponse(body)
            }
        }
    }
}

data class ApiSuccessResponse<T>(val body: T) : ApiResponse<T>()

data class ApiErrorResponse<T>(val errorMessage: String) : ApiResponse<T>()

/**
 * Lets Retrofit interface methods return `LiveData<ApiResponse<T>>`. The call is made once, when the
 * LiveData first gets an active observer.
 */
class LiveDataCallAdapterFactory : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != LiveData::class.java) return null
        val observableType = getParameterUpperBound(0, returnType as ParameterizedType)
        require(getRawType(observableType) == ApiResponse::class.java && observableType is ParameterizedType) {
            "LiveData must hold an ApiResponse<T>"
        }
        // The adapter gets the type inside ApiResponse, so for LiveData<ApiResponse<User>>
        // Retrofit converts the body to User.
        return LiveDataCallAdapter<Any>(getParameterUpperBound(0, observableType))
    }
}

private class LiveDataCallAdapter<R>(private val responseType: Type) : CallAdapter<R, LiveData<ApiResponse<R>>> {

    override fun responseType(): Type = responseType

    override fun adapt(call: Call<R>): LiveData<ApiResponse<R>> = object : LiveData<ApiResponse<R>>() {
        private val started = AtomicBoolean(false)

        override fun onActive() {
            // compareAndSet lets only the first activation enqueue the call. Later inactive/active
            // cycles keep the value already posted and do not run the call again.
            if (started.compareAndSet(false, true)) {
                call.enqueue(object : Callback<R> {
                    override fun onResponse(call: Call<R>, response: Response<R>) = postValue(ApiResponse.create(response))

                    override fun onFailure(call: Call<R>, t: Throwable) = postValue(ApiResponse.create(t))
                })
            }
        }
    }
}
