// Stand-in for Realm's annotation (the served Realm needs its Gradle bytecode transformer and
// Android-only native libraries, so it can't run on the JVM): marks the field that keys an object.
package io.realm.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class PrimaryKey
