package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.ItemDate
import cz.jalmevel.et_kutils.DateUtils
import java.util.Date

object ItemUtils {
    /**
     * The dates that have not ended before today, by their start; a date without an end ends on
     * its start day.
     */
    fun getRelevantDates(dates: List<ItemDate>): List<ItemDate>? {
        // Compares against midnight, so a date ending earlier today still counts.
        val today = DateUtils.startOfDay(Date())
        // A date with neither an end nor a start is dropped. sortedBy puts null starts first.
        return dates.filter { (it.endDate ?: it.startDate)?.let { end -> !end.before(today) } ?: false }
            .sortedBy { it.startDate }
    }
}

/**
 * Orders items by their first relevant start; items without one come last.
 */
object DatesComparator : Comparator<ItemFull> {
    /**
     * A missing start becomes the latest possible date, so it sorts after every real one.
     */
    override fun compare(a: ItemFull, b: ItemFull): Int =
        compareValues(firstStart(a) ?: Date(Long.MAX_VALUE), firstStart(b) ?: Date(Long.MAX_VALUE))

    private fun firstStart(item: ItemFull) = ItemUtils.getRelevantDates(item.dates)?.firstOrNull { it.startDate != null }?.startDate
}
