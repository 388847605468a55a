/*
 * Mutable pair of drawable and string resource ids for one menu row.
 */
package com.fenvavan.airpods.ui.Setting

class MenuData(var iconId : Int, var textId: Int)
