/*
 * Returns the UI to Home when the terminal screen is showing but no tabs remain.
 */
package com.telvovel.ezcrt.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telvovel.ezcrt.service.Tab

suspend fun rootTabsEmptyEffect(tabs: State<List<Tab>>, screen: MutableState<Screen>) {
    if (tabs.value.isEmpty() && screen.value == Screen.Terminal) screen.value = Screen.Home
}
