// Stand-in for the Realm database (the served Realm needs its Gradle bytecode transformer and
// Android-only native libraries, so it can't run on the JVM). A small working store kept in memory
// from Realm.init on: objects are held per class by their @PrimaryKey field, and the objects that
// queries return are the stored ones, so changing them inside a transaction changes the store.
package io.realm

import android.content.Context
import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field

class Realm private constructor() {
    companion object {
        private var store: MutableMap<Class<*>, MutableMap<Any, RealmObject>>? = null

        @JvmStatic
        fun init(context: Context) {
            store = mutableMapOf()
        }

        @JvmStatic
        fun getDefaultInstance(): Realm {
            checkNotNull(store) { "Call Realm.init(Context) before using Realm." }
            return Realm()
        }

        internal fun field(clazz: Class<*>, name: String): Field =
            clazz.getDeclaredField(name).apply { isAccessible = true }

        internal fun objects(clazz: Class<*>): MutableMap<Any, RealmObject> =
            store!!.getOrPut(clazz) { linkedMapOf() }
    }

    var isInTransaction = false
        private set

    fun beginTransaction() {
        check(!isInTransaction) { "The Realm is already in a write transaction." }
        isInTransaction = true
    }

    fun commitTransaction() {
        check(isInTransaction) { "No write transaction is open." }
        isInTransaction = false
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(clazz)

    fun <E : RealmObject> createObject(clazz: Class<E>, primaryKeyValue: Any): E {
        check(isInTransaction) { "Changing a Realm is only allowed inside a transaction." }
        val objects = objects(clazz)
        require(primaryKeyValue !in objects) { "Primary key value already exists: $primaryKeyValue" }
        val created = clazz.getDeclaredConstructor().newInstance()
        val key = clazz.declaredFields.first { it.isAnnotationPresent(PrimaryKey::class.java) }
        field(clazz, key.name).set(created, primaryKeyValue)
        objects[primaryKeyValue] = created
        return created
    }

    fun close() {}
}
