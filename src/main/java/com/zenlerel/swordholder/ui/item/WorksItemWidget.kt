/*
 * Draws one list row for a Book, with a fixed 60 by 80 dp cover slot on the left and a column of
 * text on the right. The cover slot loads the book's image through Coil, and shows a themed icon
 * instead when the image source is blank or loading fails. The text column stacks the title, the
 * caller's content slot and the subtitle. A preview shows the row with two colour buttons passed
 * as that content.
 */
package com.zenlerel.swordholder.ui.item

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Book
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zenlerel.swordholder.SwordHolderApplication
import com.zenlerel.swordholder.data.dao.Book
import com.zenlerel.swordholder.ui.theme.SwordHolderTheme

/**
 * The caller's modifier applies only to the outer Row, and the inner pieces build their own. The
 * content slot defaults to empty, while the subtitle Text is always composed and keeps its 5 dp
 * padding even when the subtitle is an empty string.
 */
@Composable
fun WorksItemWidget(
    modifier: Modifier,
    book: Book,
    subtitle:String="",
    note: String = "",
    content: @Composable () -> Unit = {}
) {
    // One shape is shared by the image clip and the placeholder border, so both get the same 8 dp
    // corners.
    val coverShape = RoundedCornerShape(8.dp)
    Row (
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ){
        // The fixed 60 by 80 dp size keeps the text column at the same offset whether an image or
        // an icon is shown.
        Box (modifier = Modifier
            .padding(start = 15.dp)
            .height(80.dp)
            .width(60.dp), contentAlignment = Alignment.TopStart){
            val imageSrc = book.bookImageSrc
            // The flag starts false, and the AsyncImage onError callback sets it to true, which
            // recomposes the Box into the icon branch.
            var error by remember { mutableStateOf(false) }
            // Falls back to an icon when there is no cover or it failed to load
            if (imageSrc.isNotBlank() && !error) {
                AsyncImage(
                    model = imageSrc, contentDescription = "Book cover",
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(coverShape), onError = { error = true }
                )
            }
            else {
                // A book with singlePassage set gets the article icon, and any other book gets the
                // book icon.
                val icon = if (book.singlePassage) {
                    Icons.AutoMirrored.Filled.Article
                } else {
                    Icons.Filled.Book
                }
                Icon(
                    imageVector = icon,
                    contentDescription = "Book placeholder",
                    modifier = Modifier
                        .fillMaxSize()
                        .border(2.dp, Color.Gray, coverShape)
                        .clip(coverShape),
                    tint = MaterialTheme.colorScheme.primary)
            }
        }
        Column (
            modifier = Modifier.padding(start = 15.dp),
            verticalArrangement = Arrangement.Top
        ){
            // softWrap false together with maxLines 1 keeps a long title on one line ending in an
            // ellipsis, so the row height does not grow.
            Text(
                text = book.bookName,
                modifier = Modifier.padding(5.dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            // Anything the slot emits is placed vertically between the title and the subtitle,
            // because it runs inside the Column.
            content()
            Text(
                text = subtitle,
                modifier = Modifier.padding(5.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}

@Preview
@Composable
fun WorksItemWidgetPreview()
{
    // The preview's composition context is stored before the theme is composed.
    SwordHolderApplication.previewContext = LocalContext.current

    SwordHolderTheme {
        // One colour model is built here and shared by both preview buttons.
        val previewColorModel = BookColorModel(
            ForeColor = Color(0x0FFFFFFFF),
            BackColor = Color(0x0FFFFFF)
        )
        WorksItemWidget(
            modifier = Modifier,
            book = Book(
                bookName = "Example Book",
            ),
            subtitle = "This a showcase"
        ) {
            // This trailing lambda is the content slot of WorksItemWidget, so the Row appears
            // between the title and the subtitle.
            Row(modifier = Modifier.padding(end = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                BookColorIconSmallButton(modifier = Modifier.background(Color.Blue), colorModel = previewColorModel ) { }
                BookColorIconSmallButton(modifier = Modifier.background(Color.Blue), colorModel = previewColorModel ) { }
            }
        }

    }
}
