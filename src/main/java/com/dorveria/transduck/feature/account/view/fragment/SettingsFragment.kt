/*
 * Shows the account settings list and reacts to taps and results that arrive over RxBus.
 * initSubscription ties four bus event types to handlers, each bound to the fragment: list row
 * taps, Weixin authorization replies filtered by pageId, an account-changed signal, and an avatar
 * source choice. Several handlers end by calling refresh(). refreshData loads the profile on the
 * io scheduler, stores it in UserSession, redraws the adapter and records whether the load
 * succeeded, and onResume reads that flag to decide whether to reload. The title, logout and
 * policy text views are looked up in initView and set back to null in clearView.
 */
package com.dorveria.transduck.feature.account.view.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorveria.transduck.R
import com.dorveria.transduck.client.RetrofitClient
import com.dorveria.transduck.client.api.AccountApi
import com.dorveria.transduck.client.api.AuthApi
import com.dorveria.transduck.client.model.AccountInfo
import com.dorveria.transduck.client.model.AccountProfileRequest
import com.dorveria.transduck.client.model.ApiResult
import com.dorveria.transduck.client.model.WeixinAccessToken
import com.dorveria.transduck.client.model.WeixinBindRequest
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.constants.AppConstants
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.action.SafeAction1
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.event.navigation.CodedMessage
import com.dorveria.transduck.common.media.CameraPhotoPicker
import com.dorveria.transduck.common.media.StoragePhotoPicker
import com.dorveria.transduck.common.view.fragment.FDSwipeRefreshListFragment
import com.dorveria.transduck.feature.account.model.CameraConfig
import com.dorveria.transduck.feature.account.model.EmptyAccountBean
import com.dorveria.transduck.feature.account.model.TitledContent
import com.dorveria.transduck.feature.account.view.adapter.AccountSettingsAdapter
import com.dorveria.transduck.feature.account.view.dialogfragment.ChooseAvatarDialogFragment
import com.dorveria.transduck.feature.login.view.fragment.BrowserFragment
import com.dorveria.transduck.feature.account.error.ToastErrorHandler
import com.dorveria.transduck.feature.account.session.UserSession
import com.dorveria.transduck.feature.wechat.login.WeixinLoginHelper
import com.dorveria.transduck.feature.wrapper.RequestWrapper
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers

class SettingsFragment : FDSwipeRefreshListFragment<AccountSettingsAdapter>() {


    /**
     * These are null until initView or initTitleBar runs and null again after clearView, so every
     * use goes through a safe call.
     */
    private var text_view_title : TextView?=null
    private var text_view_logout : TextView?=null
    private var text_view_privacy_policy : TextView?=null
    private var text_view_use_policy : TextView?=null
    companion object{
        @JvmStatic
        fun newInstance(): SettingsFragment = SettingsFragment()
        /**
         * Pages opened in BrowserFragment by the two policy text views and by the feedback row.
         */
        private const val USER_POLICY = "https://docs.example/help/agreement"
        private const val PRIVACY_POLICY = "https://docs.example/help/privacy"
        private const val FEEDBACK_URL = "https://jinshuju.net/f/feedback"
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        // Sets the page name reported through SA_APP_VIEW_SCREEN_HELPER for this screen.
        SA_APP_VIEW_SCREEN_HELPER.pageName =  "设置"
    }

    override fun initSubscription() {
        super.initSubscription()
        // Every bus subscription below has the same shape: RxBus.toObservable for one event class,
        // wrapped by bindFragment and kept with addSubscription, with a SafeAction1 handler and
        // IgnoreThrowableAction for errors.
        addSubscription(bindFragment(RxBus.toObservable(TitledContent::class.java))
            .subscribe(object : SafeAction1<TitledContent>() {
                override fun doAction(t: TitledContent) {
                    handleClick(t)
                }

            }, IgnoreThrowableAction()))
        addSubscription(bindFragment(RxBus.toObservable(CodedMessage::class.java))
            .filter(object : Func1<CodedMessage, Boolean> {
                override fun call(weixinOAuthBackEvent: CodedMessage): Boolean {
                    // Lets through only replies whose statusCode equals this fragment's pageId,
                    // which is the same id handed to WeixinLoginHelper.login in handleClick, so
                    // replies to a login started with another id are dropped.
                    return weixinOAuthBackEvent.statusCode == pageId
                }

            })
            .subscribe(object : SafeAction1<CodedMessage>() {
                override fun doAction(weixinOAuthBackEvent: CodedMessage) {
                    // On the success code, statusMessage is passed on as the authorization code
                    // for binding. On any other code, the reply's text is shown as a toast
                    // instead.
                    if (weixinOAuthBackEvent.code == AppConstants.Codes.success()) {
                        bindingWechat(weixinOAuthBackEvent.statusMessage)
                    } else {
                        showShortToast(weixinOAuthBackEvent.text)
                    }
                }
            }, IgnoreThrowableAction()))

        addSubscription(bindFragment(RxBus.toObservable(EmptyAccountBean::class.java))
            .subscribe(object : SafeAction1<EmptyAccountBean>() {
                override fun doAction(b: EmptyAccountBean) {
                    // An EmptyAccountBean on the bus only triggers a reload of the settings list.
                    refresh()
                }

            }, IgnoreThrowableAction()))
        addSubscription(bindFragment(RxBus.toObservable(CameraConfig::class.java))
            .subscribe(object : SafeAction1<CameraConfig>() {
                override fun doAction(t: CameraConfig) {
                    // CameraConfig carries whether the avatar should come from the camera or from
                    // storage; see handleChannelChose.
                    handleChannelChose(t)
                }
            }, IgnoreThrowableAction()))



    }


    /**
     * Two steps run in sequence: the code is exchanged for an access token, then the bind request
     * is posted. Errors from either step go to ToastErrorHandler, and only a successful bind
     * result reloads the list.
     */
    private fun bindingWechat(code: String) {
        addSubscription(bindFragment(
            WeixinLoginHelper.getInstance()
                .getAccessToken(code)
                .flatMap(object :
                    Func1<RequestWrapper, Observable<ApiResult>> {
                    override fun call(request: RequestWrapper): Observable<ApiResult> {
                        return getWeChatBindingObservable(request)
                    }
                })
        ).subscribe(object : Action1<ApiResult?> {
            override fun call(result: ApiResult?) {
                // Comparing with true makes a null result, or a result that is not successful,
                // leave the list unchanged.
                if (true == result?.isSuccess()) {
                    refresh()
                }
            }
        }, ToastErrorHandler(activity)))
    }

    /**
     * The request is subscribed on Schedulers.io, so the network call runs off the calling thread.
     */
    private fun getWeChatBindingObservable(token: WeixinAccessToken): Observable<ApiResult> {
        return RetrofitClient
            .getInstance()
            .createService(AuthApi::class.java)
            .bindWeixin(null,
                getAuthentication(token)
            )
            .subscribeOn(Schedulers.io())
    }
    /**
     * Only accessToken and openId are copied from the token into a new request; no other field is
     * set.
     */
    private fun getAuthentication(token: WeixinAccessToken): WeixinBindRequest {
        val authentication = WeixinBindRequest()
        authentication.accessToken = token.accessToken
        authentication.openId = token.openId
        return authentication
    }
    /**
     * Dispatches on the row's title text, so a title must match one of these literals exactly. Any
     * other title, and the phone number row, does nothing.
     */
    private fun handleClick(c: TitledContent) {
        when(c.title){
            "微信账号"->{
                // Login starts only while the row still shows the unauthorized prompt text, and it
                // passes pageId so that the filter in initSubscription accepts the reply.
                if (c.content =="点击授权")WeixinLoginHelper.getInstance().login(pageId)
            }
            "手机号"->{

            }
            "个人介绍"->{
                // The placeholder intro text is turned into null, so the editor opens empty rather
                // than prefilled with the placeholder. Any other intro is passed through for
                // editing.
                ProfileModifyFragment.newInstance(ProfileModifyFragment.TITLE_INTRO,if (c.content == "这个人很懒，什么都没有留下")null else c.content,ProfileModifyFragment.MAX_LENGTH_INTRO).show()
            }
            "昵称"->{
                // Unlike the intro editor, the nickname editor also receives TIPS_NICKNAME.
                ProfileModifyFragment.newInstance(ProfileModifyFragment.TITLE_NICKNAME,c.content,ProfileModifyFragment.MAX_LENGTH_NICKNAME,ProfileModifyFragment.TIPS_NICKNAME).show()
            }
            "头像"->{
                ChooseAvatarDialogFragment.create().show()
            }
            "向产品经理反馈"->{
                val browser = BrowserFragment.newInstance(null, FEEDBACK_URL, false)
                browser.show()
                // The page name is set on the instance just created, after show().
                browser.sA_APP_VIEW_SCREEN_HELPER.pageName =  "反馈"
            }
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        setRecyclerViewBackgroundResource(R.color.color_fafafa)
        initTitleBar()
        text_view_logout = findViewById<TextView>(R.id.text_view_logout)
        text_view_privacy_policy=findViewById<TextView>(R.id.text_view_privacy_policy)
        text_view_use_policy = findViewById<TextView>(R.id.text_view_use_policy)
        // All three text views share gkOnclickListener, which tells them apart by view id.
        text_view_logout?.setOnClickListener (gkOnclickListener)
        text_view_privacy_policy?.setOnClickListener (gkOnclickListener)
        text_view_use_policy?.setOnClickListener (gkOnclickListener)
    }

    override fun createRecyclerAdapter(): AccountSettingsAdapter = AccountSettingsAdapter()

    override fun getViewLayoutId()= R.layout.fragment_settings


    private fun initTitleBar() {
        text_view_title=findViewById<TextView>(R.id.text_view_title)
        text_view_title?.setTypeface(null, Typeface.BOLD)
        text_view_title?.setText("设置")
    }

    override fun onResume() {
        super.onResume()
        // Any value other than true, including null, counts as not loaded. For example, resuming
        // after a failed load schedules refresh() about 300 ms later on a timer bound to the
        // fragment.
        if (isRefreshDataSuccessfully() != true) {
            addSubscription(
                bindFragment(Observable.timer(300, TimeUnit.MILLISECONDS))
                    .subscribe(object : Action1<Long?> {
                        override fun call(t: Long?) {
                            refresh()
                        }
                    }, ErrorLoggingAction)
            )
        }
    }
    /**
     * Completion marks the data as loaded and an error marks it as not loaded. doOnTerminate runs
     * on either outcome, so the refresh and load-more indicators always stop. A null AccountInfo
     * is skipped. Otherwise the user is stored in UserSession before the adapter is refreshed.
     */
    override fun refreshData() {
        addSubscription(
            bindFragment(getAccountObservable())
                .doOnCompleted(object: Action0 {
                    override fun call() {
                        setRefreshDataSuccessfully(true)
                    }
                }).doOnError(object : Action1<Throwable?> {
                    override fun call(e: Throwable?) {
                        setRefreshDataSuccessfully(false)
                    }
                }).doOnTerminate(object: Action0  {
                    override fun call() {
                        stopRefreshingAndLoadingMore()
                    }
                }).subscribe(object : Action1<AccountInfo?> {
                    override fun call(accountInfo: AccountInfo?) {
                        if (accountInfo != null) {
                            UserSession.getInstance().setUser(accountInfo)
                            updateRecyclerView()
                        }
                    }
                }, RefreshErrorAction)
        )
    }

    private fun getAccountObservable(): Observable<AccountInfo> {
        return RetrofitClient
            .getInstance()
            .createService(AccountApi::class.java)
            .getProfile(null)
            .subscribeOn(Schedulers.io())
    }

    /**
     * Both pickers are asked for a 640 by 640 image. Whichever observable is chosen, the String it
     * emits goes to putAccountProfile.
     */
    private fun handleChannelChose(config: CameraConfig) {
        putAccountProfile(
            if (config.camera) CameraPhotoPicker.pickPhotoWithCamera(
                activity,
                640,
                640,
                null
            ) else StoragePhotoPicker.pickPhoto(activity, 640, 640, null)
        )

    }
    /**
     * Each emitted string becomes an updateProfile call that sets only the avatar. A null or empty
     * string becomes an IllegalArgumentException, which goes to IgnoreErrorAction like every other
     * error here, so no message is shown.
     */
    private fun putAccountProfile(observable: Observable<String>){
        addSubscription(bindFragment(observable
            .flatMap(object : Func1<String?, Observable<ApiResult>> {
                override fun call(url: String?): Observable<ApiResult> {
                    return if (!url.isNullOrEmpty()) getUpdateAccountProfile(
                        AccountProfileRequest().also { it.avatar = url }
                    )
                    else Observable.error(IllegalArgumentException("url chose is empty"))
                }
            })).subscribe(object : Action1<ApiResult> {
            override fun call(result: ApiResult) {
                // On success the list is reloaded and a confirmation toast appears. A result that
                // is not successful shows nothing.
                if (true == result.isSuccess()) {
                    refresh()
                    showShortToast("修改成功")
                }
            }
        }, IgnoreErrorAction))
    }

    private fun getUpdateAccountProfile(request: AccountProfileRequest): Observable<ApiResult> {
        return RetrofitClient
            .getInstance()
            .createService(AccountApi::class.java)
            .updateProfile(
                null,
                request
            )
            .subscribeOn(Schedulers.io())
    }
    /**
     * Redraws only when both the recycler view and the adapter exist. Otherwise the new profile is
     * kept only in UserSession.
     */
    private fun updateRecyclerView() {
        if (null != recyclerView && null != recyclerAdapter) {
            recyclerAdapter?.refresh()
        }
    }

    /**
     * Releases the view references taken in initView and initTitleBar after the base class clears
     * its own views.
     */
    override fun clearView() {
        super.clearView()
        text_view_logout = null
        text_view_use_policy = null
        text_view_privacy_policy = null
        text_view_title = null
    }
    /**
     * GKOnClickListener passes the clicked view's id. Ids not listed here are ignored.
     */
    private val gkOnclickListener=object : GKOnClickListener(){
        override fun onViewClick(id: Int, v: View?) {
           when(id){
               R.id.text_view_logout            ->handleLogout()
               R.id.text_view_use_policy        ->{
                   val browser = BrowserFragment.newInstance(null, USER_POLICY, false)
                   browser.show()
                   browser.sA_APP_VIEW_SCREEN_HELPER.pageName =  "用户协议"
               }
               R.id.text_view_privacy_policy    ->{
                   val browser = BrowserFragment.newInstance(null, PRIVACY_POLICY, false)
                   browser.show()
                   browser.sA_APP_VIEW_SCREEN_HELPER.pageName =  "隐私条款"
               }
           }

        }

    }
    /**
     * The session is ended before backHome is called.
     */
    private fun handleLogout(){
        UserSession.getInstance().logout()
        backHome()
    }

}
