/*
 * Exposes the root action bar control list as a callable that queries the database DAO.
 */
package cz.jalmevel.cityguide.viewModel

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.preparator.Control

internal object RootActionBarControls: () -> LiveData<List<Control>> {

    override fun invoke() = App.getDatabase().controlDao().loadRootActionBar(160000)

}
