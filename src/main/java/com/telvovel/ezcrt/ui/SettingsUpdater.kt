/*
 * Exposes the store's settings update as a function value taking a transform.
 */
package com.telvovel.ezcrt.ui

import com.telvovel.ezcrt.data.AppSettings
import com.telvovel.ezcrt.data.Store

fun settingsUpdater(store: Store): ((AppSettings) -> AppSettings) -> Unit = store::updateSettings
