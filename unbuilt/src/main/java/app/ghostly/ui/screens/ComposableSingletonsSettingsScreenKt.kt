/*
 * Holds ready-made composable lambdas as fields of one singleton object, so each is created once
 * and the same instance can be reused wherever a settings row, list item or dialog needs slot
 * content. Most fields draw Chevron in a row slot, a few draw nothing, one adds vertical space in
 * a lazy list, and the rest show Russian text passed through tr.
 */
package app.ghostly.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ghostly.i18n.tr

/**
 * Every field is a val of an object, so repeated reads always return the same lambda instance.
 */
internal object `ComposableSingletons$SettingsScreenKt` {
        val `lambda$1244366506`: @Composable RowScope.() -> Unit = { Chevron() }
        val `lambda$-1129107245`: @Composable RowScope.() -> Unit = { Chevron() }
        val `lambda$2128849650`: @Composable RowScope.() -> Unit = { Chevron() }
        val `lambda$1091839249`: @Composable RowScope.() -> Unit = { Chevron() }
        val `lambda$-25630706`: @Composable RowScope.() -> Unit = { Chevron() }
        val `lambda$170891159`: @Composable RowScope.() -> Unit = { Chevron() }
        val `lambda$790166036`: @Composable RowScope.() -> Unit = { Chevron() }
        val `lambda$-1869783946`: @Composable RowScope.() -> Unit = { Chevron() }
        val `lambda$384508245`: @Composable RowScope.() -> Unit = { Chevron() }
        val `lambda$1956639900`: @Composable RowScope.() -> Unit = { Chevron() }
        /**
         * An empty row lambda fills a required slot but emits no UI.
         */
        val `lambda$1484949639`: @Composable RowScope.() -> Unit = { }
        val `lambda$1193229688`: @Composable RowScope.() -> Unit = { Chevron() }
        val `lambda$-2108083064`: @Composable RowScope.() -> Unit = { Chevron() }
        val `lambda$-344057935`: @Composable RowScope.() -> Unit = { Chevron() }
        val `lambda$2104483113`: @Composable RowScope.() -> Unit = { }
        /**
         * The LazyItemScope receiver means this body fits a lazy list item, where it adds a fixed
         * 24 dp gap.
         */
        val `lambda$1971509105`: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
        /**
         * The Russian literal is the argument tr receives, so the shown text depends on tr's
         * result for it.
         */
        val `lambda$834440848`: @Composable RowScope.() -> Unit = { Text(tr("Добавить")) }
        val `lambda$1696274450`: @Composable RowScope.() -> Unit = { Text(tr("Отмена")) }
        /**
         * These two lambdas take no RowScope receiver, so they suit slots typed as a plain
         * composable.
         */
        val `lambda$-834784238`: @Composable () -> Unit = { Text(tr("Укажи полный путь к существующему файлу .exe.")) }
        val `lambda$1055364008`: @Composable () -> Unit = { Text(tr("Путь к файлу .exe")) }
        val `lambda$-1506363829`: @Composable RowScope.() -> Unit = { Text(tr("Выбрать файл")) }
        val `lambda$206557896`: @Composable RowScope.() -> Unit = { Chevron() }
        val `lambda$-1616629367`: @Composable RowScope.() -> Unit = { }
        val `lambda$1995920567`: @Composable RowScope.() -> Unit = { Chevron() }
        val `lambda$-1013984200`: @Composable RowScope.() -> Unit = { Chevron() }
        val `lambda$574933723`: @Composable RowScope.() -> Unit = { Chevron() }
        val `lambda$271078329`: @Composable RowScope.() -> Unit = { Chevron() }
        val `lambda$1556140858`: @Composable RowScope.() -> Unit = { Chevron() }
        val `lambda$-1582942514`: @Composable RowScope.() -> Unit = { Chevron() }
        /**
         * Any field here can change without affecting the others, since no field refers to
         * another.
         */
        val `lambda$1144267283`: @Composable RowScope.() -> Unit = { Chevron() }
}
