// Stand-in for Realm's query (see Realm.kt in this folder): equality conditions on named fields.
package io.realm

class RealmQuery<E : RealmObject> internal constructor(private val clazz: Class<E>) {
    private val conditions = mutableListOf<Pair<String, Any?>>()

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> {
        Realm.field(clazz, fieldName)
        conditions.add(fieldName to value)
        return this
    }

    fun findFirst(): E? = Realm.objects(clazz).values.map { clazz.cast(it) }.firstOrNull { found ->
        conditions.all { (name, value) -> Realm.field(clazz, name).get(found) == value }
    }
}
