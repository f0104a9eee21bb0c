/*
 * Image field that keeps a file path. Its button hands this form to chooseImage, loadImage records
 * a chosen path and previews it, and restoreValue does the same for a saved path. fillRequestField
 * sends the image as Base64 JPEG text, and the field is valid whenever a non-empty path is held.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor.generator

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.utils.BitmapUtils
import com.lannoren.appmakerstorenative.utils.Glider

import java.io.ByteArrayOutputStream
import java.io.File

class ImageSelectForm(item: RealmFormEditorItem, context: Context, private val chooseImage: (ImageSelectForm) -> Unit) : BaseForm(item, context) {

    private var tvPath: TextView? = null
    private var ivPicture: ImageView? = null

    private var picturePath: String? = null

    override fun getLayoutResId(): Int = R.layout.fragment_gadget_formeditor_image

    override fun init(rootView: View) {
        tvPath = rootView.findViewById(R.id.text_view_path)
        ivPicture = rootView.findViewById(R.id.imageView)
        rootView.findViewById<View>(R.id.button).setOnClickListener { chooseImage(this) }
    }

    override fun restoreValue(value: String) {
        // The path is kept even when the file is missing, so isValid still passes and
        // fillRequestField later depends on what BitmapUtils.resizeAndCrop returns for it.
        picturePath = value

        val file = File(value)
        if (file.exists()) {
            tvPath?.text = value
            Glider.show(context, file, ivPicture)
        } else {
            Log.e(context.packageName, "Keep image file not find!")
        }
    }


    override fun isValid(): Boolean = !TextUtils.isEmpty(picturePath)

    override fun getValueToSave(): String? = picturePath

    override fun fillRequestField(fieldString: String, fields: MutableMap<String, String?>) {
        val bitmap = getValueToSave()?.let { BitmapUtils.resizeAndCrop(it, 512, 512) }
        // When no path is set or no bitmap comes back, the key is left out of fields. JPEG quality
        // is 90, and Base64.DEFAULT wraps lines.
        if (bitmap != null) {
            val byteArrayBitmapStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayBitmapStream)
            val byteArray = byteArrayBitmapStream.toByteArray()

            fields.put(fieldString, Base64.encodeToString(byteArray, Base64.DEFAULT))
        }
    }

    fun loadImage(picturePath: String) {
        this.picturePath = picturePath
        tvPath?.text = picturePath

        // Guards only the preview; picturePath is set and the tvPath safe call runs even before
        // init.
        if (ivPicture != null) {
            Glider.show(context, File(picturePath), ivPicture)
        }
    }

}
