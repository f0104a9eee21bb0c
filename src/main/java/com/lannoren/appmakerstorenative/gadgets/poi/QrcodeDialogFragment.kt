package com.lannoren.appmakerstorenative.gadgets.poi

import android.support.v4.app.DialogFragment
import com.lannoren.appmakerstorenative.gadgets.employees.EmployeesQrcodeDialogFragment

/**
 * A point's QR code, shown in the same dialog as an employee's.
 */
object QrcodeDialogFragment {
    /**
     * A null url becomes an empty string, because the employees dialog takes a non-null one.
     */
    @JvmStatic
    fun newInstance(url: String?): DialogFragment = EmployeesQrcodeDialogFragment.newInstance(url ?: "")
}
