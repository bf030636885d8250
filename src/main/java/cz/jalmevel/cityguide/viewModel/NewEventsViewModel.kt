/*
 * Holds the new-events screen state: the chosen filters and the guids of matching items. Each new
 * itemsGuids value makes items switch to a fresh database query for those guids and drop the
 * previous one.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.model.ItemFull
import java.util.TreeMap

class NewEventsViewModel : ViewModel() {
    val filters = MutableLiveData<TreeMap<String, Set<String>>>()
    val itemsGuids = MutableLiveData<List<Long>>()
    val items: LiveData<List<ItemFull>> = Transformations.switchMap(itemsGuids) { App.getDatabase().itemDao().loadByGuids(it) }
}
