/*
 * Shows a modal bottom sheet with a heading, an explanation and the Google sign-in button. On
 * success the sheet calls the caller's onSignedIn first and then onDismiss. A swipe or outside tap
 * calls only onDismiss.
 */
package ru.renvetia.ui.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.renvetia.ui.theme.surface
import ru.renvetia.ui.theme.textPrimary
import ru.renvetia.ui.theme.textSecondary

/** Bottom sheet asking the user to sign in before marking. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SignInSheet(onDismiss: () -> Unit, onSignedIn: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = surface) {
        Column(Modifier.padding(16.dp).padding(bottom = 16.dp)) {
            Text("Войдите, чтобы отмечать", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(
                "Отметки наличия и добавление АЗС доступны после входа — это помогает отсеивать накрутки.",
                color = textSecondary,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(16.dp))
            // The sheet closes only if onDismiss removes it from composition; a failed attempt
            // calls neither callback, so the sheet and its error line stay up.
            GoogleSignInButton(onSignedIn = {
                onSignedIn()
                onDismiss()
            })
        }
    }
}
