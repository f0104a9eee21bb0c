/*
 * Lets the user pick a take-away category through two CategoryListFragment panes: one lists the
 * gadget's categories, the other lists the subcategories of whichever category is tapped. A
 * fragment launches it through start with startActivityForResult. Tapping a subcategory returns
 * that item under CATEGORY_ARG with RESULT_OK and closes the activity. When an item is passed in,
 * its root category is preselected and its subcategories are loaded straight away.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.chooser

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

import com.lannoren.appmakerstorenative.BaseAppActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.view.ActionBarUtils

class ChooseCategoryActivity : BaseAppActivity() {
    private var mGadgetId: Long = 0L
    private var mSubcategoryTakeAwayGadgetItem: RealmTakeAwayItem? = null
    private var categoryFragment: CategoryListFragment? = null
    private var subcategoryFragment: CategoryListFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_category)
        initToolbar()
        ActionBarUtils.setTitle(this, getString(R.string.choose_category))
        // Both casts are to a non-null type, so startup throws if activity_choose_category lacks
        // either fragment id.
        categoryFragment = supportFragmentManager.findFragmentById(R.id.categoryFragment) as CategoryListFragment
        subcategoryFragment = supportFragmentManager.findFragmentById(R.id.subcategoryFragment) as CategoryListFragment
        adjustFragments()
    }

    private fun adjustFragments() {
        // The gadget id falls back to 0 when the extra is absent.
        mGadgetId = intent.getLongExtra("gadget_id", 0)
        mSubcategoryTakeAwayGadgetItem = intent.getParcelableExtra(SUBCATEGORY_ITEM_ARG)
        categoryFragment?.setItemLayout(R.layout.fragment_take_away_category_item)
        subcategoryFragment?.setItemLayout(R.layout.fragment_take_away_subcategory_item)
        categoryFragment?.fetchCategories(mGadgetId)
        // With no incoming item, the subcategory pane shows a prompt instead of a list.
        if (mSubcategoryTakeAwayGadgetItem == null) {
            subcategoryFragment?.setMessage(R.string.choose_category)
        } else {
            // Preselect the root category of the given item and show its subcategories
            val item = mSubcategoryTakeAwayGadgetItem?.rootItem ?: mSubcategoryTakeAwayGadgetItem
            if (item != null) {
                val id = item.id
                subcategoryFragment?.fetchSubcategories(item, id, mGadgetId)
                // The same id drives both the subcategory fetch and the category highlight, so the
                // highlighted row matches the subcategories shown.
                categoryFragment?.setSelectionId(id)
            }
        }
        // Each category tap reloads the subcategory pane for the tapped item.
        categoryFragment?.setOnItemClickListener {
            subcategoryFragment?.fetchSubcategories(it, it.id, mGadgetId)
        }
        // The caller reads the chosen item from CATEGORY_ARG in onActivityResult under
        // CATEGORY_CHOOSER_REQUEST_CODE.
        subcategoryFragment?.setOnItemClickListener {
            val data = Intent()
            data.putExtra(CATEGORY_ARG, it)
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    companion object {
        val CATEGORY_CHOOSER_REQUEST_CODE = 22
        val CATEGORY_ARG = "category_arg"
        val SUBCATEGORY_ITEM_ARG = "category_id_arg"

        /**
         * The request goes through the Fragment, so the result reaches that fragment's
         * onActivityResult.
         */
        fun start(context: Fragment, item: RealmTakeAwayItem?, gadgetId: Long) {
            val intent = Intent(context.activity, ChooseCategoryActivity::class.java)
            intent.putExtra(SUBCATEGORY_ITEM_ARG, item)
            intent.putExtra("gadget_id", gadgetId)
            context.startActivityForResult(intent, CATEGORY_CHOOSER_REQUEST_CODE)
        }
    }
}
