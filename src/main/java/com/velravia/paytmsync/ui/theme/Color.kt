/*
 * Two shared colors: redError for failures and any status other than connected, and textSecondary
 * for secondary text.
 */
package com.velravia.paytmsync.ui.theme

import androidx.compose.ui.graphics.Color

val redError = Color(0xFFC62828)
val textSecondary = Color(0xFF5F6368)
