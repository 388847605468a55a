// Stand-in for Realm's base class of stored objects (see Realm.kt in this folder).
package io.realm

abstract class RealmObject
