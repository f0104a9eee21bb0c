package com.lannoren.appmakerstorenative.gadgets.about_us

/**
 * Turns a contact value into the link that opens it, by contact item_type.
 */
enum class ContactsValueNormalizer {
    phone {
        // Keeps digits and plus signs only, e.g. "+1 (234) 56-78" gives "tel:+12345678".
        override fun normalize(value: String) = "tel:" + value.filter { it.isDigit() || it == '+' }
    },
    email {
        // Stripping an existing prefix avoids "mailto:mailto:".
        override fun normalize(value: String) = "mailto:" + value.trim().removePrefix("mailto:")
    },
    link {
        override fun normalize(value: String) = value.trim()
    };

    abstract fun normalize(value: String): String
}
