/*
 * Builds the account settings rows from the current UserSession user and maps each row to a view
 * holder by its type. buildItems makes six rows in a fixed order: avatar, nickname, WeChat
 * account, phone, intro and a feedback row labeled for the product manager. getItemViewType turns
 * each row's type into its enum ordinal, onCreateViewHolder maps that ordinal back to pick a
 * layout and holder, and onBindViewHolder casts the holder to the class chosen for that type.
 * refresh rebuilds the rows from the session, so the list only shows user changes after a call to
 * it.
 */
package com.dorveria.transduck.feature.account.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.dorveria.transduck.R
import com.dorveria.transduck.client.model.AccountInfo
import com.dorveria.transduck.common.view.util.ViewInflater
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.common.view.viewholder.EmptyViewHolder
import com.dorveria.transduck.feature.account.util.PhoneFormatter
import com.dorveria.transduck.feature.account.session.UserSession
import com.dorveria.transduck.feature.account.view.viewholder.ArrowItemViewHolder
import com.dorveria.transduck.feature.account.view.viewholder.AvatarViewHolder
import com.dorveria.transduck.feature.account.view.viewholder.TextItemViewHolder

class AccountSettingsAdapter : RecyclerView.Adapter<BaseViewHolder>() {
    companion object {}

    enum class ItemType {
        AVATAR,
        ITEM,
        SUB_ITEM,
        INTRO;

        companion object {
            /**
             * Maps a view-type int back to the enum, giving null outside the range 0 to 3; for
             * example, 4 or -1 gives null.
             */
            fun fromOrdinal(ordinal: Int): ItemType? {
                val values: Array<ItemType> = values()
                return if (ordinal < 0 || ordinal >= values.size) {
                    null
                } else values[ordinal]
            }
        }
    }

    /**
     * Replaced as a whole list by buildItems and never changed in place.
     */
    private var items: List<ItemData>

    init {
        items = emptyList()
        // Runs during construction, so UserSession must already hold a user when the adapter is
        // created.
        buildItems()
    }

    private fun buildItems() {
        // Rows are collected in a local list and swapped in at the end, so the adapter never sees
        // a half-built list.
        val items = ArrayList<ItemData>()

        val accountHelper = UserSession.getInstance()
        // getUser is typed as non-null here, so the null branches in the helper methods below are
        // never taken for these calls.
        val accountInfo: AccountInfo = accountHelper.getUser()

        val avatar = accountInfo.avatar
        items.add(ItemData(ItemType.AVATAR)
                    .withTitle("头像")
                    .withContent(avatar))

        val nickname = getNickname(accountInfo)
        items.add(ItemData(ItemType.ITEM)
                .withTitle("昵称")
                .withContent(nickname))

        val account = getWechatAccount(accountInfo)
        items.add(ItemData(ItemType.SUB_ITEM)
                .withTitle("微信账号")
                .withContent(account))

        // "--" is shown when PhoneFormatter returns null.
        val phone = PhoneFormatter.format(accountInfo.getPhone()) ?: "--"
        items.add(ItemData(ItemType.SUB_ITEM)
                .withTitle("手机号")
                .withContent(phone))

        val intro = getIntro(accountInfo)
        items.add(ItemData(ItemType.INTRO)
                .withTitle("个人介绍")
                .withContent(intro))

        // The feedback row has no content, so its holder is bound with a null content.
        items.add(ItemData(ItemType.ITEM)
                .withTitle("向产品经理反馈"))

        this.items = items

    }

    fun refresh() {
        buildItems()
        // A full reset is used because every row's content may have changed.
        notifyDataSetChanged()
    }

    private fun getNickname(accountInfo: AccountInfo?): String {
        return accountInfo?.nickname ?: "--"
    }

    private fun getWechatAccount(accountInfo: AccountInfo?): String {
        val wechatId = accountInfo?.wechatId
        // A missing or empty wechatId means no WeChat account is linked, so the row shows a
        // tap-to-authorize prompt. Otherwise it shows wechatName, or "--" when that is null.
        if (wechatId == null || wechatId.isEmpty()) {
            return "点击授权"
        }

        return accountInfo?.wechatName ?: "--"
    }

    private fun getIntro(accountInfo: AccountInfo?): String {
        // The fallback text is a default line shown when the user has no intro.
        return accountInfo?.intro ?: "这个人很懒，什么都没有留下"
    }

    override fun getItemViewType(position: Int): Int {
        // The ordinal is decoded again by fromOrdinal, so the order of the enum constants is what
        // links these ints to the layouts.
        return items[position].type.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val itemType = ItemType.fromOrdinal(viewType)
        if (itemType != null) {
            when (itemType) {
                ItemType.AVATAR -> return AvatarViewHolder(
                    ViewInflater.inflate(R.layout.item_settings_avatar, parent, false)
                )
                ItemType.ITEM -> return ArrowItemViewHolder(
                    ViewInflater.inflate(R.layout.item_settings, parent, false)
                )
                ItemType.SUB_ITEM -> return TextItemViewHolder(
                    ViewInflater.inflate(R.layout.item_sub_settings, parent, false)
                )
                // INTRO reuses the arrow holder with its own layout, which is why binding treats
                // INTRO the same as ITEM.
                ItemType.INTRO -> return ArrowItemViewHolder(
                    ViewInflater.inflate(R.layout.item_settings_intro, parent, false)
                )
            }
        }

        // Only reached for a view type outside the enum's range.
        return EmptyViewHolder(
                ViewInflater.inflate(R.layout.item_gk_empty, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val itemType = ItemType.fromOrdinal(holder.itemViewType)
        val itemData = items[position]
        if (itemType != null) {
            when (itemType) {
                ItemType.AVATAR -> {
                    // The cast matches the holder class that onCreateViewHolder creates for the
                    // type, so a change there must be made here too.
                    val avatarHolder = holder as AvatarViewHolder
                    // Every row in buildItems gets a title, so title!! holds; a row added without
                    // withTitle would throw here.
                    avatarHolder.bind(itemData.title!!, itemData.content)
                }
                ItemType.ITEM, ItemType.INTRO -> {
                    val arrowHolder = holder as ArrowItemViewHolder
                    arrowHolder.bind(itemData.title!!, itemData.content)
                }
                ItemType.SUB_ITEM -> {
                    val textHolder = holder as TextItemViewHolder
                    textHolder.bind(itemData.title!!, itemData.content)
                }
            }
        }
    }

    /**
     * A mutable row record filled in by chained calls: the type is fixed in the constructor, and
     * withTitle and withContent each return the same instance.
     */
    private class ItemData {
        val type: ItemType
        var title: String? = null
        var content: String? = null

        constructor(type: ItemType) {
            this.type = type
        }

        fun withTitle(title: String): ItemData {
            this.title = title
            return this
        }

        fun withContent(content: String?): ItemData {
            this.content = content
            return this
        }

    }
}
