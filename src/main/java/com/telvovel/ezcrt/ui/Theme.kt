/*
 * Supplies the app's dark Material 3 theme: brand colors build one private dark color scheme,
 * which EzTheme applies to whatever composable content it wraps, alongside a tagline and host-name
 * color values.
 */
package com.telvovel.ezcrt.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

const val TAGLINE = "No fluff. Just EZ."
val EzTeal = Color(0xFF2DD4BF)   // primary
val EzDeep = Color(0xFF0B1220)   // page background
val EzRed = Color(0xFFEF4444)   // error
/**
 * Not used in the color scheme below.
 */
val EzAmber = Color(0xFFF59E0B)

/**
 * Roles not set here keep darkColorScheme's default values.
 */
private val scheme = darkColorScheme(
    primary = EzTeal, onPrimary = Color(0xFF00201C),
    secondary = Color(0xFF93C5FD),
    background = EzDeep, onBackground = Color(0xFFE5E7EB),
    surface = Color(0xFF111827), onSurface = Color(0xFFE5E7EB),
    surfaceVariant = Color(0xFF1F2937), onSurfaceVariant = Color(0xFF9CA3AF),
    error = EzRed,
    surfaceContainer = Color(0xFF151E2E),
    surfaceContainerHigh = Color(0xFF1B2537),
    surfaceContainerHighest = Color(0xFF223047),
)

/**
 * Content reads these colors through MaterialTheme.colorScheme; no light scheme is offered.
 */
@Composable
fun EzTheme(content: @Composable () -> Unit) = MaterialTheme(colorScheme = scheme, content = content)

// Palette for host names.
val HOST_COLORS = listOf(
    0xFF0F766E,
    0xFF2563EB,
    0xFF7C3AED,
    0xFFDC2626,
    0xFFEA580C,
    0xFFCA8A04,
    0xFF16A34A,
    0xFF475569,
)
