package com.lannoren.appmakerstorenative

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.realm.Realm

/**
 * Base of the app's screens: a Realm instance and a request manager that live as long as the
 * fragment, and a progress indicator.
 */
open class BaseAppFragment : Fragment() {

    /**
     * Null until first use, and null again after onDestroy. A Realm instance belongs to the thread
     * that opened it, so use it on the main thread only.
     */
    private var mRealm: Realm? = null
    private val mSpiceManager = AppSpiceManager()
    private val mDisposables = CompositeDisposable()
    private var mLoading = false

    /**
     * The default Realm, opened on first use and closed in onDestroy.
     */
    val realm: Realm
        get() = mRealm ?: Realm.getDefaultInstance().also { mRealm = it }

    /**
     * Kotlin callers that use the getter form; Java sees the property getter getRealm().
     */
    @JvmName("realmOfFragment")
    fun getRealm(): Realm = realm

    /**
     * Started in onCreate with the app's API and stopped in onDestroy, which drops pending
     * callbacks.
     */
    open val spiceManager: AppSpiceManager
        get() = mSpiceManager

    /**
     * Kotlin callers that use the getter form (gadget fragments reach the base one through
     * super.getSpiceManager()); Java sees the property getter getSpiceManager().
     */
    @JvmName("spiceManagerOfFragment")
    fun getSpiceManager(): AppSpiceManager = mSpiceManager

    /**
     * Only while attached; without an activity the cast throws.
     */
    val supportActivity: AppCompatActivity
        get() = activity as AppCompatActivity

    /**
     * The fragment's view, which must exist (between onCreateView and onDestroyView).
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is attached during onCreate, so activity is not null here. Starting before
        // subclass code runs lets their onCreate send requests.
        mSpiceManager.start(AMSApplication[activity!!].apiComponent.api)
    }

    /**
     * True between startProgress and stopProgress.
     */
    fun isLoadingEnabled(): Boolean = mLoading

    open fun startProgress() {
        mLoading = true
        progressView()?.visibility = View.VISIBLE
        // The "no data" view is hidden while loading so it never shows beside the spinner.
        view?.findViewById<View>(android.R.id.empty)?.visibility = View.GONE
    }

    /**
     * May be called more than once and after the view is gone. With isEmptyData the screen's
     * "no data" view, if it has one, is shown.
     */
    open fun stopProgress(isEmptyData: Boolean) {
        mLoading = false
        progressView()?.visibility = View.GONE
        // Called with false, it also hides a "no data" view left over from an earlier empty
        // result.
        view?.findViewById<View>(android.R.id.empty)?.visibility = if (isEmptyData) View.VISIBLE else View.GONE
    }

    /**
     * The screen's own progress view, else the host activity's.
     */
    private fun progressView(): View? =
            view?.findViewById(android.R.id.progress) ?: activity?.findViewById(android.R.id.progress)

    fun addDisposable(disposable: Disposable) {
        // Disposed in onDestroy.
        mDisposables.add(disposable)
    }

    override fun onDestroy() {
        // clear, not dispose, so the composite still accepts later additions. Subscriptions and
        // requests stop before the Realm closes, so no callback reads a closed instance.
        mDisposables.clear()
        mSpiceManager.shouldStop()
        mRealm?.close()
        mRealm = null
        // Last, once the fragment's own resources are released.
        super.onDestroy()
    }
}
