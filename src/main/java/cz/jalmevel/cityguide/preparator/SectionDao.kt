/*
 * Room data-access object for the section table. It reads sections as full objects, as brief rows
 * of guid, name, ord and type, or as a count, keyed by guid, url, type or links in poi_section.
 * Most reads return LiveData, which Room re-runs when the observed tables change, while getList
 * and loadBriefByGuidOrUrl answer at once.
 */
package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Transaction
import androidx.sqlite.db.SupportSQLiteQuery

import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.et_importer.data.dao.IUpdatableBaseDao

@Dao
abstract class SectionDao : IUpdatableBaseDao<Section>() {
    @Query("SELECT * FROM section WHERE guid IN (:guids)")
    abstract override fun getList(guids: MutableList<Long>): List<Section>

    @Transaction
    @Query("SELECT * FROM section WHERE guid = :guid")
    abstract fun loadFullByGuid(guid: Long): LiveData<SectionFull>

    /**
     * The query is observed only on Section, so the LiveData refreshes when sections change but
     * not when other tables the raw SQL reads change.
     */
    @Transaction
    @RawQuery(observedEntities = [Section::class])
    abstract fun loadFullByQuery(query: SupportSQLiteQuery): LiveData<MutableList<SectionFull>>

    /**
     * If several sections share the type, this single-result LiveData carries only the first row
     * returned.
     */
    @Transaction
    @Query("SELECT * FROM section WHERE type = :type")
    abstract fun loadFullByType(type: Int): LiveData<SectionFull>

    /**
     * List of sections in order safe by suitable query
     */
    @Deprecated("Zmizi az se prekope switch to map")
    @Transaction
    @Query(
        "SELECT * FROM section INNER JOIN (" +
                "SELECT DISTINCT idx FROM poi_section WHERE poi_id IN (:guid)) T1 ON T1.idx = guid ORDER BY section.ord"
    )
    abstract fun loadFullsByGuid(guid: Long): LiveData<MutableList<SectionFull>>

    /**
     * The DISTINCT subquery lists the section ids linked to the given poi, so a section linked
     * twice still appears once, sorted by ord; the SQL matches loadFullsByGuid.
     */
    @Transaction
    @Query(
        "SELECT * FROM section INNER JOIN (" +
                "SELECT DISTINCT idx FROM poi_section WHERE poi_id IN (:guid)) T1 ON T1.idx = guid ORDER BY section.ord"
    )
    abstract fun loadFullPre21(guid: Long): LiveData<MutableList<SectionFull>>

    @Query("SELECT guid, name, ord, type FROM section WHERE guid = :guid")
    abstract fun loadBriefByGuid(guid: Long): LiveData<SectionBrief>

    @Query("SELECT guid, name, ord, type FROM section WHERE url = :url")
    abstract fun loadBriefByUrl(url: String): LiveData<SectionBrief>
    /**
     * Runs synchronously, so it must be called off the main thread; if the guid and the url match
     * different rows, only the first row returned is kept.
     */
    @Query("SELECT guid, name, ord, type FROM section WHERE url = :url OR guid = :guid")
    abstract fun loadBriefByGuidOrUrl(guid:Long, url: String): SectionBrief

    @Query("SELECT guid, name, ord, type FROM section WHERE guid IN (:guids) ORDER BY ord")
    abstract fun loadBriefListByGuid(guids: MutableList<Long>): LiveData<MutableList<SectionBrief>>

    @Query("SELECT guid, name, ord, type FROM section WHERE type = :type ORDER BY ord")
    abstract fun loadBriefByType(type: Int): LiveData<MutableList<SectionBrief>>

    @Query("SELECT COUNT(*) FROM section WHERE type = 100")
    abstract fun getSettingsSectionCount(): LiveData<Int>
}
