package com.fenvavan.airpods

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

// pkgName: 패키지명, 링톤 허용 여부, 실제 유즈 여부, 링톤 시작, 끝, 미디어 시작, 끝
open class ToSave(@PrimaryKey var pkgName: String="", var isUse: Boolean=false, var isHeadSet: Boolean=false, var startRingtone: Int=0,
var endRingtone: Int=0, var startMedia: Int=0, var endMedia: Int=0): RealmObject()
