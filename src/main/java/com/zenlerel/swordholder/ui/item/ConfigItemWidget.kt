/*
 * Renders one editable configuration entry from a ConfigItem, choosing a text field, slider,
 * dropdown selector or switch by the item's type string and putting the description text
 * underneath. The widgets hold no value of their own: the caller passes the current value as a
 * String and gets each edit back through onValueChange together with the item, so the caller must
 * store that string and pass it in again for the display to change. Slider bounds, decimal places
 * and selector options are read from the item's extensionProperty JSON. A preview builds one item
 * of each type, each backed by its own remembered state.
 */
package com.zenlerel.swordholder.ui.item

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlerel.swordholder.model.config.ConfigItem
import com.zenlerel.swordholder.tools.normallyToBoolean
import com.zenlerel.swordholder.tools.toJsonObject
import com.zenlerel.swordholder.ui.theme.SwordHolderTheme
import kotlin.math.roundToInt

// 配置项默认文本样式
private val defaultConfigItemTextStyle: TextStyle
    /**
     * The getter is composable because it reads MaterialTheme, so it is evaluated on each use
     * inside a composition and follows the current theme; that is also why it can serve as a
     * default parameter value of the composable functions below.
     */
    @Composable
    get() = MaterialTheme.typography.bodyMedium.copy(
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = 15.sp
    )

@Composable
fun ConfigItemWidget(
    modifier: Modifier = Modifier,
    configItem: ConfigItem,
    style: TextStyle = defaultConfigItemTextStyle,
    value: String = "", // 值
    onValueChange: (configItem: ConfigItem, value: String) -> Unit = { _, _ -> }
) {
    // The modifier is applied to this Column only; the widget chosen inside it gets a plain one.
    Column(
        modifier = modifier
    ) {

        // The type is matched as an exact string, so any other value, including a different letter
        // case, falls to the else branch, which shows only the name with no input at all.
        when (configItem.type) {
            "textInput" -> {
                // Each branch forwards value and onValueChange unchanged, so the string format of
                // a value is decided by the chosen widget: free text here, a rounded number for
                // the slider, an option string for the selector, and "true" or "false" for the
                // switch.
                TextItemWidget(
                    Modifier,
                    configItem,
                    style,
                    value,
                    onValueChange = onValueChange
                )
            }

            "floatNumberSlider" -> {
                // The description Text below is drawn in every branch, including the fallback.
                FloatNumberItemWidget(
                    Modifier, configItem, style, value, onValueChange
                )
            }

            "selector" -> {
                // The selector keeps its own open or closed state with remember, so that state
                // belongs to this position in the composition and not to the item.
                SelectorItemWidget(
                    Modifier, configItem, style, value, onValueChange
                )
            }

            "checkbox" -> {
                // The switch's checked state is derived from value on every recomposition, so it
                // changes only when the caller stores the new string.
                CheckboxItemWidget(
                    Modifier, configItem, style, value, onValueChange
                )
            }

            else -> {
                // 显示配置项名称
                Text(
                    text = configItem.name
                )
            }
        }
        // 配置项描述文本
        Text(
            text = configItem.description,
            modifier = Modifier.padding(start = 10.dp, end = 10.dp),
            style = style.copy(
                MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontFamily = MaterialTheme.typography.bodySmall.fontFamily
            ),
            textAlign = TextAlign.Start
        )
    }
}

/**
 * Shows a bold name, the current value centred, and a Slider flanked by labels for the minimum and
 * maximum, all formatted to the same number of decimal places.
 */
@Composable
private fun FloatNumberItemWidget(
    modifier: Modifier = Modifier,
    configItem: ConfigItem,
    style: TextStyle = defaultConfigItemTextStyle,
    value: String = "",
    onValueChange: (configItem: ConfigItem, value: String) -> Unit = { _, _ -> }
) {
    // 从configItem的extensionProperty中获取maxVaLue和minValue，
    // extensionProperty是JsonStr，需要转成JSONObject
    val extensionJson = configItem.extensionProperty.toJsonObject()
    // A missing key or an unparseable extensionProperty gives defaults of 0 to 100 with 2 decimal
    // places; minValue must not exceed maxValue, since both coerceIn and the slider range below
    // need a non-empty range.
    val maxValue = extensionJson?.getFloat("maxValue") ?: 100.0f
    val minValue = extensionJson?.getFloat("minValue") ?: 0.0f
    // With 0 places the numbers are shown and emitted as whole values.
    val decimalPlaces = extensionJson?.getInteger("decimalPlaces") ?: 2

    // 创建当前值的显示文本
    val currentValue = try {
        // An empty or non-numeric value throws NumberFormatException and lands in the fallback
        // below.
        value.toFloat()
    } catch (_: NumberFormatException) {
        // The fallback tries the item's defaultValue first and uses minValue only if that is not a
        // number either; the fallback is only displayed and is not reported back to the caller.
        configItem.defaultValue.toFloatOrNull() ?: minValue
    }

    // Clamping keeps an out-of-range stored value inside what the slider can show, e.g. "5" with a
    // range of -2 to 2 is shown and placed as 2.
    val valueInRange = currentValue.coerceIn(minValue, maxValue)
    // The format pattern is built from decimalPlaces, e.g. 2 places turns 1.5 into "1.50", as in
    // the preview item.
    val formattedValue = String.format("%.${decimalPlaces}f", valueInRange)

    // The modifier passed in applies to this Column only; inner rows use their own.
    Column(
        modifier = modifier,
    ) {
        // 显示配置项名称
        Text(
            text = configItem.name,
            modifier = Modifier.padding(start = 10.dp, top = 10.dp),
            style = style.copy(
                fontWeight = FontWeight.Bold
            ),
            textAlign = TextAlign.Start
        )

        // 显示当前值
        Text(
            text = formattedValue,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 5.dp)
                .align(Alignment.CenterHorizontally),
            style = style.copy(
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold
            ),
            textAlign = TextAlign.Center
        )

        // 滑块组件
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, end = 10.dp, bottom = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 最小值标签
            Text(
                text = String.format("%.${decimalPlaces}f", minValue),
                style = style.copy(
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            )

            // Dragging does not move the thumb by itself: the value is reported, and the thumb
            // follows only after the caller feeds the new string back.
            Slider(
                value = valueInRange,
                onValueChange = { newValue ->
                    // 根据小数位数进行舍入
                    val roundedValue = if (decimalPlaces == 0) {
                        // roundToInt rounds halves up, so 0.5 becomes 1.0.
                        newValue.roundToInt().toFloat()
                    } else {
                        // Scales, rounds and scales back, e.g. 2 places and 1.2345: multiplier
                        // 100, 123.45 rounds to 123, giving 1.23; a negative decimalPlaces makes
                        // the multiplier 1, so the value rounds to a whole number.
                        val multiplier = 10.0f.pow(decimalPlaces)
                        (newValue * multiplier).roundToInt() / multiplier
                    }
                    onValueChange(configItem, roundedValue.toString())
                },
                modifier = Modifier.weight(1f),
                valueRange = minValue..maxValue
            )

            // 最大值标签
            Text(
                text = String.format("%.${decimalPlaces}f", maxValue),
                style = style.copy(
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            )
        }
    }
}

/**
 * Shows the name, a bordered box with the current value and an expand icon, and a dropdown listing
 * the options from extensionProperty; picking one reports it and closes the menu.
 */
@Composable
private fun SelectorItemWidget(
    modifier: Modifier = Modifier,
    configItem: ConfigItem,
    style: TextStyle = defaultConfigItemTextStyle,
    value: String = "", // 值
    onValueChange: (configItem: ConfigItem, value: String) -> Unit = { _, _ -> }
) {
    // Same JSON source as the slider, but here only the "options" array is read.
    val extensionJson = configItem.extensionProperty.toJsonObject()
    // Every entry is turned into a string with toString, so numbers or other values in the array
    // become plain text options; a missing array gives an empty menu.
    val selectorOptions = extensionJson?.getJSONArray("options")?.map { it.toString() } ?: emptyList()

    // Toggled by tapping the box and cleared on dismissal or selection; remember keeps it across
    // recompositions.
    var expanded by remember { mutableStateOf(false) }
    // Held in pixels, filled in by the onSizeChanged of the Box below; it stays 0 until that Box
    // has been measured.
    var dropdownWidth by remember { mutableStateOf(0) }

    Column(
        modifier = modifier,
    ) {
        // 显示配置项名称
        Text(
            text = configItem.name,
            modifier = Modifier.padding(start = 10.dp, top = 10.dp),
            style = style.copy(
                fontWeight = FontWeight.Bold
            ),
            textAlign = TextAlign.Start
        )
        // 选择框样式
        Box(modifier = Modifier.padding(start = 10.dp, top = 10.dp, end = 10.dp)) {

            // 显示选中的值
            val displayText = value.ifEmpty { "请选择" }
            // An empty value shows the placeholder at 60% opacity; a non-empty value is shown as
            // given even if it matches none of the options.
            val textColor =
                if (value.isEmpty()) style.color.copy(alpha = 0.6f) else style.color

            // 选择框的样式和点击事件
            val selectBoxModifier =
                Modifier
                    .fillMaxWidth()
                    .background(
                        MaterialTheme.colorScheme.background,
                        MaterialTheme.shapes.small
                    )
                    .border(
                        1.dp,
                        MaterialTheme.colorScheme.outline,
                        MaterialTheme.shapes.small
                    )
                    .padding(5.dp)
                    .height(25.dp)

            // 选择框主体
            Row(
                modifier = selectBoxModifier
                    .clickable { expanded = !expanded },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets the text take all width left over by the icon, keeping the icon
                // at the right edge.
                Text(
                    text = displayText,
                    modifier = Modifier.weight(1f),
                    style = style.copy(color = textColor),
                )
                // 下拉图标
                Icon(
                    imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = "展开菜单",
                    modifier = Modifier.padding(start = 4.dp),
                    tint = MaterialTheme.colorScheme.onBackground
                )
            }
        }

        // 下拉菜单
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, end = 10.dp, bottom = 10.dp)
                .onSizeChanged { size ->
                    dropdownWidth = size.width
                },
        ) {
            // The menu is anchored in its own Box under the selection box, and its width is set
            // from that Box's measured width, converted from pixels to dp with the current
            // density, so the list lines up with the padded row width.
            DropdownMenu(
                expanded= expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier.width(with(LocalDensity.current) { dropdownWidth.toDp() })
            ) {
                // Options are listed in array order; duplicate entries appear as separate items
                // reporting the same string.
                selectorOptions.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(text = option) },
                        onClick = {
                            onValueChange(configItem, option)
                            expanded = false
                        }
                    )
                }
            }
        }
    }
}

/**
 * Shows the name above a bordered, single-line BasicTextField whose contents are exactly the value
 * passed in.
 */
@Composable
private fun TextItemWidget(
    modifier: Modifier = Modifier,
    configItem: ConfigItem,
    style: TextStyle = defaultConfigItemTextStyle,
    value: String = "", // 值
    onValueChange: (configItem: ConfigItem, value: String) -> Unit = { _, _ -> }
) {
    // Nothing is validated or trimmed here; each keystroke forwards the whole new text.
    Column(
        modifier = modifier
    ) {
        // 显示配置项名称
        Text(
            text = configItem.name,
            modifier = Modifier.padding(start = 10.dp, top = 10.dp),
            style = style.copy(
                fontWeight = FontWeight.Bold
            ),
            textAlign = TextAlign.Start
        )
        // The padding sits outside the drawn border, so the field is inset 10dp from the item's
        // edges.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(10.dp)
        ) {
            // Background and border come before the inner padding, so they surround the 5dp gap
            // around the text; the height is fixed at 25dp, which suits the single-line setting
            // below.
            val textFieldModifier = Modifier
                .background(
                    MaterialTheme.colorScheme.background,
                    MaterialTheme.shapes.small
                )
                .border(
                    1.dp,
                    MaterialTheme.colorScheme.outline,
                    MaterialTheme.shapes.small
                )
                .fillMaxWidth()
                .padding(5.dp)
                .height(25.dp)

            // 仅输入框（无标签）
            BasicTextField(
                value = value,
                onValueChange = { newValue ->
                    onValueChange(configItem, newValue)
                },
                modifier = textFieldModifier,
                textStyle = style.copy(
                    color = MaterialTheme.colorScheme.onBackground,
                    textAlign = TextAlign.Start
                ),
                singleLine = true,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.onBackground)
            )
        }
    }
}

/**
 * Shows the name on the left and a scaled-down Switch on the right; tapping either the row or the
 * switch reports the opposite state as "true" or "false".
 */
@Composable
private fun CheckboxItemWidget(
    modifier: Modifier = Modifier,
    configItem: ConfigItem,
    style: TextStyle = defaultConfigItemTextStyle,
    value: String = "", // 值
    onValueChange: (configItem: ConfigItem, value: String) -> Unit = { _, _ -> }
) {
    // The string is read through normallyToBoolean, so what counts as checked is decided there.
    val isChecked = value.normallyToBoolean()

    Row(
        modifier = modifier.clickable {
            onValueChange(configItem, isChecked.not().toString())
        },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The name is not weighted; the spacer Box below takes the remaining width.
        Text(
            text = configItem.name,
            modifier = Modifier.padding(start = 10.dp),
            style = style.copy(
                fontWeight = FontWeight.Bold
            ),
            textAlign = TextAlign.Start
        )
        // The empty weighted Box fills the space between name and switch, pushing the switch to
        // the end.
        Box(
            modifier = Modifier.weight(1f)
        )
        // The switch reports the state it was tapped into, which for a single tap equals what the
        // row click would send.
        Switch(
            checked = isChecked,
            onCheckedChange = {
                onValueChange(configItem, it.toString())
            },
            modifier = Modifier
                .padding(end = 10.dp)
                .scale(0.8f),
        )
    }
}

/**
 * Draws one item of each handled type inside the app theme, each wired to its own remembered
 * string so the controls respond in the preview.
 */
@Preview(showBackground = true)
@Composable
fun ConfigItemScreenPreview() {
    // Its extensionProperty "test" is not JSON, but checkbox items do not read that property.
    val checkboxPreviewItem = ConfigItem(
        key = "test",
        type = "checkbox",
        name = "测试配置项",
        defaultValue = "true",
        description = "test",
        extensionProperty = "test"
    )
    // Its extensionProperty is not read by the text widget either.
    val textInputPreviewItem = ConfigItem(
        key = "test",
        type = "textInput",
        name = "模型地址",
        defaultValue = "https://www.ww.ww",
        description = "在此输入模型地址。",
        extensionProperty = "test"
    )
    // The options JSON holds a single entry, so the menu shows one item.
    val selectorPreviewItem = ConfigItem(
        key = "test",
        type = "selector",
        name = "模型选择",
        defaultValue = "deepseek",
        description = "在此输入模型地址。",
        extensionProperty = "{\"options\":[\"deepseek\"]}"
    )
    // The range -2 to 2 with 2 places makes the slider emit values such as "1.23".
    val sliderPreviewItem = ConfigItem(
        key = "volume",
        type = "floatNumberSlider",  // 使用数字类型，实际项目中可根据需要调整
        name = "音量大小",
        defaultValue = "0.5",
        description = "通过拖曳滑块调整音量大小",
        extensionProperty = """{"minValue": -2.0, "maxValue": 2.0, "decimalPlaces": 2}"""
    )
    // The states are created inside the theme block so that all of them are remembered within the
    // same composition.
    SwordHolderTheme {
        // 定义当前状态
        var checkboxValue by remember { mutableStateOf("true") }
        // Initial values mirror each item's defaultValue, except the slider.
        var textInputValue by remember { mutableStateOf("https://www.ww.ww") }
        // Must be one of the options for the selector to show a known choice, though any string
        // would be displayed.
        var selectorValue by remember { mutableStateOf("deepseek") }
        // Starts away from the default 0.5, so the slider opens showing "1.50".
        var sliderValue by remember { mutableStateOf("1.5") }

        // Each ConfigItemWidget below writes its reported string back into its own state, which
        // recomposes it with the new value.
        Column(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.background)
                .fillMaxSize()
        ) {
            // 复选框配置项
            ConfigItemWidget(
                configItem = checkboxPreviewItem,
                value = checkboxValue,
                onValueChange = { item, value ->
                    checkboxValue = value
                }
            )

            // 文本输入配置项
            ConfigItemWidget(
                configItem = textInputPreviewItem,
                value = textInputValue,
                onValueChange = { item, value ->
                    textInputValue = value
                }
            )

            // 选择器配置项
            ConfigItemWidget(
                configItem = selectorPreviewItem,
                value = selectorValue,
                onValueChange = { item, value ->
                    selectorValue = value
                }
            )
            // 滑块配置项
            ConfigItemWidget(
                configItem = sliderPreviewItem,
                value = sliderValue,
                onValueChange = { item, value ->
                    sliderValue = value
                }
            )

        }
    }
}

// 整数次幂（n 不大于 0 时结果为 1）
private fun Float.pow(n: Int): Float {
    // Starting from 1 means a zero or negative n leaves the result at 1.
    var result = 1.0f
    // Multiplies n times, e.g. 10f with n = 2 gives 1 × 10 × 10 = 100.
    for (i in 0 until n) {
        result *= this
    }
    // Large n can overflow to Infinity, as with any repeated Float product.
    return result
}
