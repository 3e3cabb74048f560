package com.dorveria.transduck.feature.account.error

import android.app.Activity
import android.support.v4.app.Fragment
import android.widget.Toast
import com.google.gson.Gson
import com.dorveria.transduck.client.model.ApiError
import com.dorveria.transduck.common.view.listener.ToastHelper
import retrofit2.HttpException
import rx.functions.Action1
import java.io.IOException
import java.lang.ref.WeakReference

/**
 * Error action for subscriptions: an HttpException goes to [onHttpError] with its body parsed as
 * [ApiError], anything else to [onGenericError]. Both toast by default while the host activity or
 * fragment is still shown; subclasses override them to handle particular error codes.
 *
 * @param showHttpError whether the default [onHttpError] toasts
 * @param showGenericError whether the default [onGenericError] toasts
 */
open class ToastErrorHandler private constructor(
        activity: Activity?,
        fragment: Fragment?,
        private val showHttpError: Boolean,
        private val showGenericError: Boolean
) : Action1<Throwable> {

    /**
     * Weak references, so a subscription that outlives its screen does not keep that screen in
     * memory.
     */
    private val activityRef = WeakReference(activity)

    private val fragmentRef = WeakReference(fragment)

    /**
     * With the one-argument constructors, both kinds of error toast.
     */
    constructor(activity: Activity?) : this(activity, null, true, true)

    constructor(fragment: Fragment?) : this(null, fragment, true, true)

    constructor(activity: Activity?, showHttpError: Boolean, showGenericError: Boolean)
            : this(activity, null, showHttpError, showGenericError)

    constructor(fragment: Fragment?, showHttpError: Boolean, showGenericError: Boolean)
            : this(null, fragment, showHttpError, showGenericError)

    override fun call(t: Throwable?) {
        when (t) {
            // A null throwable is ignored.
            null -> return
            is HttpException -> onHttpError(t.code(), parseError(t))
            else -> onGenericError(t)
        }
    }

    /**
     * @param error the parsed error body, or null when it is missing or not JSON
     */
    protected open fun onHttpError(code: Int, error: ApiError?) {
        if (showHttpError) {
            // With no message in the body, the status shows instead. For example, a 502 without a
            // body shows "请求失败（502）". An empty message is not replaced and shows nothing.
            showToast(error?.message ?: "请求失败（$code）")
        }
    }

    protected open fun onGenericError(t: Throwable) {
        if (showGenericError) {
            // IOException covers network failures such as timeouts, and every other error gets the
            // general text.
            showToast(if (t is IOException) "网络不给力，请稍后再试" else "出错了，请稍后再试")
        }
    }

    /**
     * Shows a short toast unless the host is gone or the message is empty.
     */
    protected fun showToast(message: CharSequence?) {
        if (message.isNullOrEmpty() || !isHostShown()) {
            return
        }
        ToastHelper.show(message, Toast.LENGTH_SHORT)
    }

    private fun isHostShown(): Boolean {
        val fragment = fragmentRef.get()
        // When a fragment is given, it alone decides: it must be added and its activity must not
        // be finishing.
        if (fragment != null) {
            // A detached fragment has no activity, and comparing with false turns that null into
            // "not shown".
            return fragment.isAdded && fragment.activity?.isFinishing == false
        }
        // With neither host given, nothing is ever toasted.
        val activity = activityRef.get()
        return activity != null && !activity.isFinishing
    }

    private fun parseError(e: HttpException): ApiError? {
        return try {
            // string() consumes the error body, so it can be read only once.
            e.response()?.errorBody()?.string()?.let { Gson().fromJson(it, ApiError::class.java) }
        } catch (ex: Exception) {
            null
        }
    }
}
