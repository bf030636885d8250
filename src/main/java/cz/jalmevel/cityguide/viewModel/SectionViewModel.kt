package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.model.SectionFull

class SectionViewModel : ViewModel() {
    /**
     * Setting this starts the query; a new guid replaces the previous section's query.
     */
    val sectionGuid = MutableLiveData<Long>()

    // the section of sectionGuid from the database, with its items and controls
    val sections: LiveData<List<SectionFull>> = Transformations.switchMap(sectionGuid) { guid ->
        Transformations.map(App.getDatabase().sectionDao().loadFullByGuid(guid)) { listOfNotNull(it) }
    }

    // sections that a screen loaded from elsewhere
    val sectionsLoaded = MutableLiveData<List<SectionFull>>()
}
