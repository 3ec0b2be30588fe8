/*
 * Holds home-screen icon and button-label content as top-level composable lambdas, created once
 * and reused wherever they are passed. The four RowScope lambdas lay out an icon, a fixed-width
 * Spacer and a Text from left to right. That suits any composable whose content slot runs in a
 * RowScope, such as a Material 3 button. None of them keeps state; they read only theme colors and
 * constant text and sizes.
 */
package com.velravia.paytmsync.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velravia.paytmsync.ui.theme.redError
import com.velravia.paytmsync.ui.theme.textSecondary

/**
 * This icon carries its own content description, so accessibility services announce it even though
 * no text sits beside it.
 */
internal val pairingSettingsIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector      = Icons.Default.Settings,
                contentDescription = "Pairing Settings",
                modifier         = Modifier.size(20.dp),
                tint             = textSecondary,
            )
        }

/**
 * The icon passes a null description because the Text next to it already names the action; the
 * icon, 8dp gap and 14sp bold label make the primary-sized layout.
 */
internal val dashboardButtonContent: @Composable RowScope.() -> Unit =
        { Icon(Icons.Default.Dashboard, null, Modifier.size(18.dp))
          Spacer(Modifier.width(8.dp))
          Text(
              "Open Paytm Dashboard",
              fontSize   = 14.sp,
              fontWeight = FontWeight.Bold,
          )
        }

/**
 * Compact variant with a 14dp icon, 4dp gap and 11sp label; softWrap false and maxLines 1 keep the
 * label on one line in a narrow row.
 */
internal val reLoginButtonContent: @Composable RowScope.() -> Unit =
        { Icon(
              imageVector      = Icons.AutoMirrored.Filled.Login,
              contentDescription = null,
              modifier         = Modifier.size(14.dp),
              tint             = textSecondary,
          )
          Spacer(Modifier.width(4.dp))
          Text("Re-Login", fontSize = 11.sp, fontWeight = FontWeight.SemiBold, softWrap = false, maxLines = 1)
        }

/**
 * Same compact layout as re-login, but the redError tint sets the icon apart.
 */
internal val logoutButtonContent: @Composable RowScope.() -> Unit =
        { Icon(
              imageVector      = Icons.Default.PowerSettingsNew,
              contentDescription = null,
              modifier         = Modifier.size(14.dp),
              tint             = redError,
          )
          Spacer(Modifier.width(4.dp))
          Text("Logout", fontSize = 11.sp, fontWeight = FontWeight.SemiBold, softWrap = false, maxLines = 1)
        }

/**
 * No tint is given, so Icon falls back to LocalContentColor and matches the enclosing content's
 * text color.
 */
internal val loginButtonContent: @Composable RowScope.() -> Unit =
        { Icon(
              imageVector      = Icons.AutoMirrored.Filled.Login,
              contentDescription = null,
              modifier         = Modifier.size(18.dp),
          )
          Spacer(Modifier.width(8.dp))
          Text(
              "Login to Paytm for Business",
              fontSize   = 14.sp,
              fontWeight = FontWeight.Bold,
          )
        }
