package app.privetor.android

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/** Выбор темы в профиле; [label] показывается в строке «Тема». */
enum class AppTheme(val label: String) {
    SYSTEM("Как в системе"),
    LIGHT("Светлая"),
    DARK("Тёмная"),
}

/** Цвета приложения. Все экраны берут цвета отсюда, через [palette]. */
@Immutable
class Palette(
    val accent: Color,
    val background: Color,
    val destructive: Color,
    /** Полупрозрачная подложка кнопок поверх видео и фона звонка. */
    val glass: Color,
    val surface: Color,
    val surfaceSoft: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    /** Вторичный текст на [surfaceSoft]. */
    val textSecondaryOnSoft: Color,
    val warning: Color,
)

val lightPalette = Palette(
    accent = Color(0xFF00708A),
    background = Color(0xFFF3F5F6),
    destructive = Color(0xFFC62828),
    glass = Color.Black.copy(alpha = 0.07f),
    surface = Color(0xFFFFFFFF),
    surfaceSoft = Color(0xFFE9EDEF),
    textPrimary = Color(0xFF15191B),
    textSecondary = Color(0xFF596266),
    textSecondaryOnSoft = Color(0xFF525B5F),
    warning = Color(0xFF9A5B00),
)

val darkPalette = Palette(
    accent = Color(0xFF2E8FA8),
    background = Color(0xFF0E1112),
    destructive = Color(0xFFDE4B45),
    glass = Color.White.copy(alpha = 0.14f),
    surface = Color(0xFF181C1E),
    surfaceSoft = Color(0xFF23292C),
    textPrimary = Color(0xFFECF0F1),
    textSecondary = Color(0xFFA2ACB0),
    textSecondaryOnSoft = Color(0xFFA9B3B7),
    warning = Color(0xFFF2B24A),
)

val LocalPalette = staticCompositionLocalOf { lightPalette }

/** Палитра текущей темы. */
val palette: Palette
    @Composable @ReadOnlyComposable get() = LocalPalette.current

/** Тёмная палитра для DARK, а для SYSTEM — когда тёмная тема включена в системе. */
@Composable
fun PrivetorTheme(theme: AppTheme, content: @Composable () -> Unit) {
    val dark = theme == AppTheme.DARK || (theme == AppTheme.SYSTEM && isSystemInDarkTheme())
    val p = if (dark) darkPalette else lightPalette
    val colors = if (dark) {
        darkColorScheme(
            primary = p.accent, onPrimary = Color.White,
            secondaryContainer = p.surfaceSoft, onSecondaryContainer = p.accent,
            background = p.background, onBackground = p.textPrimary,
            surface = p.surface, onSurface = p.textPrimary,
            surfaceVariant = p.surfaceSoft, onSurfaceVariant = p.textSecondary,
            surfaceContainer = p.surface, surfaceContainerLow = p.surface, surfaceContainerHigh = p.surface,
            error = p.destructive, onError = Color.White,
        )
    } else {
        lightColorScheme(
            primary = p.accent, onPrimary = Color.White,
            secondaryContainer = p.surfaceSoft, onSecondaryContainer = p.accent,
            background = p.background, onBackground = p.textPrimary,
            surface = p.surface, onSurface = p.textPrimary,
            surfaceVariant = p.surfaceSoft, onSurfaceVariant = p.textSecondary,
            surfaceContainer = p.surface, surfaceContainerLow = p.surface, surfaceContainerHigh = p.surface,
            error = p.destructive, onError = Color.White,
        )
    }
    CompositionLocalProvider(LocalPalette provides p) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}

/** Цифры одинаковой ширины, чтобы время и даты не прыгали. */
val tabularDigits = TextStyle(fontFeatureSettings = "tnum")

/** Форма полей ввода. */
val FieldShape: Shape = RoundedCornerShape(16.dp)

/** Форма строки в сегментированной группе: внешние углы 20dp, внутренние 4dp. */
fun segmentShape(index: Int, count: Int): Shape {
    val outer = 20.dp
    val inner = 4.dp
    val top = if (index == 0) outer else inner
    val bottom = if (index >= count - 1) outer else inner
    return RoundedCornerShape(topStart = top, topEnd = top, bottomStart = bottom, bottomEnd = bottom)
}
