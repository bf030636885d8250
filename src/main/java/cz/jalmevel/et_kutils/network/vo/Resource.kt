package cz.jalmevel.et_kutils.network.vo

import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

enum class Status { LOADING, SUCCESS, ERROR, ERROR_CONNECTION, ERROR_AUTHORIZATION }

/**
 * A value being loaded and the state of its loading; an error may still carry data (a parsed error body).
 */
class Resource<T>(val status: Status, val data: T?, val message: String?) {
    companion object {
        fun <T> loading(data: T? = null) = Resource(Status.LOADING, data, null)
        fun <T> success(data: T?) = Resource(Status.SUCCESS, data, null)
        /**
         * Any status may be passed, since there are several kinds of error; nothing checks that it
         * is one.
         */
        fun <T> error(status: Status, message: String?, data: T? = null) = Resource(status, data, message)
    }
}

/**
 * Passes on every emission, LOADING ones included, and stops observing after the first one that is
 * not LOADING.
 */
fun <T> LiveData<Resource<T>>.observeOnceWhenFinished(owner: LifecycleOwner, observer: Observer<Resource<T>>) {
    observe(owner, object : Observer<Resource<T>> {
        override fun onChanged(resource: Resource<T>) {
            // The observer is removed before the final value is forwarded, so that value is still
            // delivered and nothing after it.
            if (resource.status != Status.LOADING) removeObserver(this)
            observer.onChanged(resource)
        }
    })
}
