/*
 * A tag name with a mutable checked flag that can be parcelled and is ordered by name ignoring
 * case, so "apple" sorts before "Banana".
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.os.Parcel
import android.os.Parcelable

/**
 * One tag of the information filter and whether the user ticked it; sorted by name.
 */
class TagInfoHolder(val name: String, var isChecked: Boolean) : Parcelable, Comparable<TagInfoHolder> {

    override fun compareTo(other: TagInfoHolder) = name.compareTo(other.name, ignoreCase = true)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        // The flag is written as byte 1 or 0 after the name, and createFromParcel reads them back
        // in that order, with any nonzero byte meaning true. A null name read back becomes "".
        dest.writeByte(if (isChecked) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TagInfoHolder> {
            override fun createFromParcel(source: Parcel) = TagInfoHolder(source.readString() ?: "", source.readByte().toInt() != 0)

            override fun newArray(size: Int) = arrayOfNulls<TagInfoHolder>(size)
        }
    }
}
