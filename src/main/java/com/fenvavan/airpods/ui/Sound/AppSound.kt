package com.fenvavan.airpods.ui.Sound

/**
 * File-private, so it does not clash with SoundFragment's TAG in the same package.
 */
private const val TAG = "Realm"
