/*
 * The app's single-line text field: an outlined Material field with the control radius, an
 * optional grey hint below it that an error replaces in red, and masking for secrets.
 */
package app.ghostly.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import app.ghostly.ui.theme.Ghost

/**
 * Label, placeholder and supporting text are each left out when their string is null. secret masks
 * the text and forces the password keyboard, overriding keyboard.
 */
@Composable
fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String? = null,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    hint: String? = null,
    error: String? = null,
    secret: Boolean = false,
    keyboard: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    onImeAction: (() -> Unit)? = null,
) {
    // Focused and unfocused supporting text both use ink3, so a hint keeps its grey whether or not
    // the field has focus.
    val c = Ghost.colors
    // An error beats the hint: with both set, only the error shows, and isError turns the border,
    // label and that text to c.bad. Passing error = null brings the grey hint back.
    val below = error ?: hint
    // When onImeAction is set it runs through onAny, so it fires for whatever action the keyboard
    // sends, not only the chosen imeAction. Without it the default keyboard actions apply.
    // singleLine keeps Enter from adding a newline.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it) } },
        supportingText = below?.let { { Text(it) } },
        isError = error != null,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (secret) KeyboardType.Password else keyboard,
            imeAction = imeAction,
        ),
        keyboardActions = if (onImeAction != null) KeyboardActions(onAny = { onImeAction() }) else KeyboardActions.Default,
        singleLine = true,
        shape = RoundedCornerShape(Radius.control),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = c.accent,
            unfocusedBorderColor = c.line,
            focusedLabelColor = c.accent,
            unfocusedLabelColor = c.ink3,
            cursorColor = c.accent,
            focusedSupportingTextColor = c.ink3,
            unfocusedSupportingTextColor = c.ink3,
            errorBorderColor = c.bad,
            errorLabelColor = c.bad,
            errorSupportingTextColor = c.bad,
        ),
    )
}
