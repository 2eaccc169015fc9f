/*
 * Draws a row of two buttons whose clicks only set showGen or showImport to true, leaving any
 * response to whatever reads those states.
 */
package com.telvovel.ezcrt.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telvovel.ezcrt.R

// Generate and Import buttons; both are disabled while an operation is running.
class KeyActionButtons(
    private val busy: Boolean,
    private val showGen: MutableState<Boolean>,
    private val showImport: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Buttons sit 10 dp apart, aligned at their top edges if heights differ.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The filled style gives generation more emphasis than the outlined import button.
            Button(
                onClick = { showGen.value = true },
                enabled = !busy,
            ) { Text(stringResource(R.string.gen_action)) }
            // Nothing here resets showImport to false, so something else must clear it before a
            // later tap can change it again.
            OutlinedButton(onClick = { showImport.value = true }, enabled = !busy) { Text(stringResource(R.string.import_action)) }
        }
    }
}
