/*
 * Shows a Material alert dialog with an optional title, an optional subtitle and a single confirm
 * button. Each slot renders only when its text is supplied.
 */
package com.mirivan.paywall.component.components

import androidx.compose.material.AlertDialog
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun CustomAlertDialog(
    title: String?,
    subtitle: String?,
    confirmText: String?,
    onConfirm: (() -> Unit)? = null,
) {

    // onDismissRequest is an empty lambda, so tapping outside or pressing back does not close the
    // dialog; only the caller can hide it.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            if (confirmText != null) {
                // The confirm button appears only when both confirmText and onConfirm are
                // non-null. With onConfirm left at its null default, the slot stays empty.
                onConfirm?.let {
                    TextButton(onClick = it) {
                        Text(
                            text = confirmText,
                            color = MaterialTheme.colors.onBackground,
                            style = MaterialTheme.typography.button
                        )
                    }
                }
            }
        },
        title = {
            if (title != null) {
                Text(text = title, style = MaterialTheme.typography.h6)
            }
        },
        text = {
            if (subtitle != null) {
                Text(text = subtitle, style = MaterialTheme.typography.subtitle2)
            }
        },
    )
}
