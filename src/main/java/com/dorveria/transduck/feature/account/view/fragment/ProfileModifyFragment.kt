/*
 * Edits either the nickname or the personal intro in one screen, with the mode chosen by comparing
 * the title argument with TITLE_NICKNAME or TITLE_INTRO. Arguments from newInstance are read in
 * initData, and initView then wires the edit box, length filter, counter, clear button and Done
 * button. Each text change updates contentModified, whose setter enables Done only when the text
 * is non-empty and differs from the original. Tapping Done builds an AccountProfileRequest with
 * just the edited field, sends it on the io scheduler, and on success posts EmptyAccountBean,
 * shows a toast and goes back.
 */
package com.dorveria.transduck.feature.account.view.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.dorveria.transduck.R
import com.dorveria.transduck.client.RetrofitClient
import com.dorveria.transduck.client.api.AccountApi
import com.dorveria.transduck.client.model.AccountProfileRequest
import com.dorveria.transduck.client.model.ApiResult
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.util.KeyboardUtils
import com.dorveria.transduck.common.view.util.ResourceUtils
import com.dorveria.transduck.common.view.fragment.FDFragment
import com.dorveria.transduck.feature.account.model.EmptyAccountBean
import com.dorveria.transduck.feature.account.error.ToastErrorHandler
import com.dorveria.transduck.feature.account.view.WidthLengthFilter
import rx.Observable
import rx.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Transduck
 *
 * desc：修改昵称和个人介绍
 *
 */
class ProfileModifyFragment : FDFragment() {

    private var title: String? = null                           //标题
    private var content: String? = null                         //旧内容
    /**
     * Every assignment re-evaluates the Done button, including the first one in initData and each
     * edit from the TextWatcher.
     */
    private var contentModified: String? = null                 //新内容
        set(value) {
            field = value
            updateCompletionButton()
        }
    /**
     * Read with Bundle.getInt, so a missing key gives 0. The value is null only when the fragment
     * has no arguments.
     */
    private var contentMaxLength: Int ? = null                  //最大长度
    private var tips: String? = null                            //提示

    private var text_view_title: TextView? = null               //标题
    private var text_view_action: TextView? = null              //完成按钮
    private var edit_text_content: EditText? = null             //可编辑内容编辑框
    private var image_view_clear: ImageView? = null             //上层清除按钮
    private var text_view_text_num: TextView? = null            //字段个数
    private var text_view_tips: TextView? = null                //提示文字

    companion object {
        // 编辑空字段
        private const val EMPTY_VALUE = ""
        // 标题
        const val TITLE_INTRO: String = "设置个人介绍"
        const val TITLE_NICKNAME: String = "设置昵称"
        // 提示语
        const val TIPS_NICKNAME: String = "每年只允许改一次"
        // 数据绑定名
        private const val ARG_TITLE = "title"
        private const val ARG_CONTENT = "content"
        private const val ARG_CONTENT_MAX_LENGTH = "max_length"
        private const val ARG_TIPS = "tips"
        // 最大长度
        const val MAX_LENGTH_NICKNAME: Int = 20
        const val MAX_LENGTH_INTRO: Int = 40

        /**
         * The values go into the arguments bundle, so they are restored with the fragment instead
         * of living only in fields.
         */
        fun newInstance(
                title: String? = null,
                content: String?,
                maxLength: Int,
                tips: String? = null): ProfileModifyFragment {
            val args = Bundle()
            args.putString(ARG_TITLE, title)
            args.putString(ARG_CONTENT, content)
            args.putInt(ARG_CONTENT_MAX_LENGTH, maxLength)
            args.putString(ARG_TIPS, tips)
            val fragment = ProfileModifyFragment()
            fragment.arguments = args
            return fragment
        }
    }


    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        title = arguments?.getString(ARG_TITLE)
        content = arguments?.getString(ARG_CONTENT)
        contentMaxLength = arguments?.getInt(ARG_CONTENT_MAX_LENGTH)
        // Starting equal to content keeps Done disabled until the user changes the text.
        contentModified = content
        tips = arguments?.getString(ARG_TIPS)
        trackPageName()
    }

    /**
     * 埋点
     */
    private fun trackPageName() {
        // Any title other than the two constants leaves the tracked page name null.
        SA_APP_VIEW_SCREEN_HELPER.pageName = when(title ){
            TITLE_NICKNAME ->  TITLE_NICKNAME
            TITLE_INTRO ->  TITLE_INTRO
            else -> null
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        // 标题
        initTitleBar()

        // 设置可编辑编辑框文本与限制
        edit_text_content = findViewById(R.id.edit_text_content)
        // Nickname mode uses WidthLengthFilter and intro mode a plain character-count
        // LengthFilter, both with contentMaxLength.
        edit_text_content?.filters = arrayOf(getLengthFilter())
        edit_text_content?.setText(content ?: EMPTY_VALUE)
        // afterTextChanged sees the final text, so the Done state, clear icon and counter all
        // reflect the same value.
        edit_text_content?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                contentModified = editable?.toString()
                updateClearButton()
                updateContentNum()
            }
        })
        image_view_clear = findViewById(R.id.image_view_clear)
        image_view_clear?.setOnClickListener(gkOnclickListener)
        // Sets the icon for the prefilled text, since setText ran before this view was looked up.
        updateClearButton()

        text_view_text_num = findViewById(R.id.text_view_text_num)
        // Shows the initial count for the prefilled text before any edit.
        updateContentNum()

        text_view_tips = findViewById(R.id.text_view_tips)
        text_view_tips?.setText(tips)
    }

    /**
     * 标题Bar
     */
    private fun initTitleBar() {
        text_view_title = findViewById(R.id.text_view_title)
        text_view_action = findViewById(R.id.text_view_action)
        text_view_title?.setTypeface(null, Typeface.BOLD)
        text_view_title?.setText(title)

        text_view_action?.paint?.color = ResourceUtils.getColor(context!!, R.color.color_da5536)
        text_view_action?.setTypeface(null, Typeface.BOLD)
        text_view_action?.setText("完成")
        text_view_action?.visibility = View.VISIBLE
        text_view_action?.setOnClickListener(gkOnclickListener)
        // Applies the enabled state now that the action view exists; earlier setter calls found it
        // null.
        updateCompletionButton()
    }

    /**
     * 过滤长度
     */
    private fun getLengthFilter(): InputFilter? {
        return when (title) {
            TITLE_NICKNAME -> WidthLengthFilter(contentMaxLength!!)
            TITLE_INTRO -> InputFilter.LengthFilter(contentMaxLength!!)
            else -> null
        }
    }

    /**
     * 更新完成按钮
     */
    private fun updateCompletionButton() {
        // For an original "Duck": "Duck" or "" leaves Done disabled, while "Ducky" enables it.
        val enabled = !contentModified.isNullOrEmpty() && (content != contentModified)
        text_view_action?.isEnabled = enabled
        text_view_action?.setTextColor(
                ResourceUtils.getColor(context!!, if (enabled) R.color.color_da5536 else R.color.color_d8d8d8))
    }

    /**
     * 更新清除按钮
     */
    private fun updateClearButton() {
        image_view_clear?.visibility = if (edit_text_content?.text?.toString().isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * 当前字数/最大长度
     */
    private fun updateContentNum() {
        var etText = edit_text_content?.text?.toString() ?: EMPTY_VALUE
        // The counter uses the same width rule as getStringLength, for example "ab鸭" in nickname
        // mode shows "4/20".
        text_view_text_num?.setText("${getStringLength(etText)}/$contentMaxLength")
    }

    /**
     * 获取字段显示长度
     */
    private fun getStringLength(content: String?): Int {
        // Nickname mode counts chars below 128 as 1 and all others as 2, so "Hi鸭" is 4. Intro mode
        // uses the plain String length. Any other title yields 0.
        var length = 0
        when (title) {
            ProfileModifyFragment.TITLE_NICKNAME -> {
                if (!content.isNullOrEmpty()) {
                    // Iteration is over UTF-16 chars, so a character made of a surrogate pair
                    // counts as 4.
                    for (s in content!!) {
                        if (s.toInt() < 128) {
                            length++
                        } else {
                            length += 2
                        }
                    }
                }
            }
            ProfileModifyFragment.TITLE_INTRO -> {
                if (content != null) {
                    length = content.length
                }
            }
        }
        return length
    }

    override fun onResume() {
        super.onResume()
        // The 300 ms delay lets the view settle before focus moves, the cursor goes to the end of
        // the text and the keyboard opens.
        addSubscription(bindFragment(Observable.timer(300, TimeUnit.MILLISECONDS))
                .subscribe({
                    edit_text_content?.requestFocus()
                    val length = edit_text_content?.text?.toString()?.length ?: 0
                    edit_text_content?.setSelection(length)
                    KeyboardUtils.showKeyboard(activity, edit_text_content)
                }, IgnoreThrowableAction()))
    }

    /**
     * Drops the view references so the view hierarchy is not held after it is torn down.
     */
    override fun clearView() {
        super.clearView()
        text_view_title = null
        text_view_action = null
        edit_text_content = null
        image_view_clear = null
    }

    /**
     * 点击事件处理
     */
    private val gkOnclickListener = object : GKOnClickListener() {
        override fun onViewClick(viewId: Int, view: View?) {

            // Clicks are routed by view id, so one listener serves both the clear icon and the
            // Done button.
            when (viewId) {
                R.id.image_view_clear -> clearEditText()
                R.id.text_view_action -> putUserInfo()
            }
        }
    }

    /**
     * 请求修改用户信息
     */
    private fun putUserInfo() {
        // A null request, for a title that matches neither mode, sends nothing.
        getUpdateAccountProfile()?.let {
            addSubscription(bindFragment(getUpdateAccountProfile(it))
                    .subscribe({
                        // A result without success == true is ignored silently. Stream errors go
                        // to ToastErrorHandler instead.
                        if (it.success == true) {
                            showShortToast("修改成功")
                            // The posted EmptyAccountBean lets subscribers on RxBus react to the
                            // changed profile before this screen closes.
                            RxBus.post(EmptyAccountBean())
                            back()
                        }
                    }, ToastErrorHandler((this@ProfileModifyFragment))))
        }
    }

    /**
     * 获取更新用户数据
     */
    private fun getUpdateAccountProfile(): AccountProfileRequest? {
        // Reads the edit box directly rather than contentModified; both hold the same text after
        // afterTextChanged.
        val content = edit_text_content?.text?.toString()
        var profileRequest: AccountProfileRequest? = null
        when (title) {
            ProfileModifyFragment.TITLE_NICKNAME -> {
                profileRequest = AccountProfileRequest()
                profileRequest.nickname = content
            }
            ProfileModifyFragment.TITLE_INTRO -> {
                profileRequest = AccountProfileRequest()
                profileRequest.intro = content
            }
        }
        return profileRequest
    }

    /**
     * The returned observable subscribes on the io scheduler, and observation stays where
     * bindFragment puts it.
     */
    private fun getUpdateAccountProfile(profileRequest: AccountProfileRequest): Observable<ApiResult> {
        return RetrofitClient.getInstance()
                .createService(AccountApi::class.java)
                .updateProfile(null, profileRequest)
                .subscribeOn(Schedulers.io())
    }

    /**
     * 重置内容
     */
    private fun clearEditText() {
        // setText fires the TextWatcher, so contentModified, the clear icon and the counter update
        // without extra calls.
        edit_text_content?.setText(EMPTY_VALUE)
    }

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_profile_modify
    }
}
