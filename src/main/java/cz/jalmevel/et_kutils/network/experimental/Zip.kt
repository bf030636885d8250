package cz.jalmevel.et_kutils.network.experimental

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * The latest values of both sources, emitted whenever either of them changes; a source that has no
 * value yet gives null.
 */
fun <A, B> zip(a: LiveData<A>, b: LiveData<B>): LiveData<Pair<A?, B?>> = MediatorLiveData<Pair<A?, B?>>().apply {
    // Each update is paired with the other source's current value: a=1, then b=2 emits (1, null),
    // then (1, 2).
    addSource(a) { value = Pair(it, b.value) }
    addSource(b) { value = Pair(a.value, it) }
}
