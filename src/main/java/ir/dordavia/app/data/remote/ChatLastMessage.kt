package ir.dordavia.app.data.remote

import kotlinx.serialization.Serializable

/** آخرین پیام (متن/تصویر + نویسنده + زمان). */
@Serializable
data class ChatLastMessage(
    val id: Int = 0,
    val author: String = "",
    val body: String = "",
    val has_image: Boolean = false,
    val created_at: String = ""
) {
    /** متن پیش‌نمایشی: خودِ متن، یا «تصویر» اگر فقط عکس بوده. */
    val preview: String get() = body.ifBlank { if (has_image) "تصویر" else "" }
}
