/*
 * Declares the Room database of the city data and the read-only queries the screens use. Each DAO
 * method returns LiveData, so Room runs the query off the main thread and emits again whenever a
 * table it reads changes. The @Transaction queries load an item together with its @Relation lists
 * (dates and attributes) in one transaction, so the item and its lists come from the same database
 * state.
 */
package cz.jalmevel.cityguide

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.Transaction
import androidx.room.TypeConverters
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Control
import cz.jalmevel.cityguide.preparator.ControlOption
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.cityguide.preparator.ItemDate
import cz.jalmevel.cityguide.preparator.PoiSection
import cz.jalmevel.cityguide.preparator.Section
import cz.jalmevel.cityguide.preparator.SectionDao

/**
 * The city database that the importer fills.
 */
@Database(
    entities = [Section::class, PoiSection::class, Item::class, ItemDate::class, Attribute::class, Control::class, ControlOption::class],
    version = 1,
    exportSchema = false
)
/**
 * Date and StringPath columns are stored through these converters.
 */
@TypeConverters(TypeConvertors::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun sectionDao(): SectionDao
    abstract fun itemDao(): ItemDao
    abstract fun attributeDao(): AttributeDao
    abstract fun controlDao(): ControlDao
}

@Dao
interface ItemDao {
    /**
     * Items of one section, in their ord order, each with its dates and attributes.
     */
    @Transaction
    @Query("SELECT * FROM item WHERE sectionId = :guid ORDER BY ord")
    fun loadBySectionGuid(guid: Long): LiveData<List<ItemFull>>

    /**
     * An empty guid list gives an empty result.
     */
    @Transaction
    @Query("SELECT * FROM item WHERE guid IN (:guids)")
    fun loadByGuids(guids: List<Long>): LiveData<List<ItemFull>>

    /**
     * Emits null when no item has this guid.
     */
    @Transaction
    @Query("SELECT * FROM item WHERE guid = :guid")
    fun loadByGuid(guid: Long): LiveData<ItemFull?>
}

@Dao
interface AttributeDao {
    @Query("SELECT * FROM attribute WHERE guid = :guid")
    fun getAttributeByGuid(guid: Long): LiveData<Attribute?>
}

@Dao
interface ControlDao {
    /**
     * Every control row whose sectionId equals the given id.
     */
    @Query("SELECT * FROM control WHERE sectionId = :id")
    fun loadRootActionBar(id: Int): LiveData<List<Control>>
}
