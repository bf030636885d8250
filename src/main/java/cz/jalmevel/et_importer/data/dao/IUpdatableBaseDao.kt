/*
 * Base for DAOs that load their rows by a list of guids.
 */
package cz.jalmevel.et_importer.data.dao

abstract class IUpdatableBaseDao<T> {
    abstract fun getList(guids: MutableList<Long>): List<T>
}
