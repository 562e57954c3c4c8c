/*
 * Feeds a RecyclerView of policy rows. The rows sit between a pull-to-refresh header at position 0
 * and a footer after the last item; when the list is empty, a single empty or error row follows
 * the header instead. The caller supplies the header through setRefreshHeader before the first
 * layout, then pushes data and an optional error code through setPolicyList, which rebinds every
 * row. getItemViewType picks each row's type from the list size and the error code. Binding sends
 * row clicks, copy taps and retry or re-login taps to the one OnItemClickListener.
 */
package com.evletix.life.tpsl_sdk.main.ui.pullrefreshrecyclerview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.service.model.PolicyListItem
import com.evletix.life.tpsl_sdk.utils.ListException

/**
 * Only the value "pending" for from makes whole rows clickable in onBindViewHolder.
 */
class PullRefreshAdapter(private val context: Context, private val from: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Must be set through setRefreshHeader before the first header row is created; otherwise
     * reading it throws UninitializedPropertyAccessException.
     */
    private lateinit var refreshHeader: IPullRefreshHeader
    /**
     * Null means nothing has been loaded yet, which getItemCount turns into zero rows; an empty
     * list still yields the header plus one empty or error row.
     */
    private var policyList: ArrayList<PolicyListItem>? = null
    /**
     * A non-null code turns the second row of an empty list into an error row and selects its
     * icon, hint and action in EmptyHolder.bind.
     */
    private var exceptionType: Int? = null
    private var errorMessage: String? = null

    private var onItemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val viewHolder = when(viewType){
            // The header holder wraps the view the refresh header supplies rather than a freshly
            // inflated one.
            TYPE_HEADER -> HeaderHolder(refreshHeader.getHeaderView())
            TYPE_FOOTER -> FooterHolder(LayoutInflater.from(context).inflate(R.layout.layout_footer_holder_tpsl,parent,false))
            TYPE_EMPTY -> EmptyHolder(LayoutInflater.from(context).inflate(R.layout.layout_empty_holder_tpsl,parent,false))
            // Error rows share the empty layout and holder and differ only in what
            // EmptyHolder.bind fills in.
            TYPE_EXCEPTION -> EmptyHolder(LayoutInflater.from(context).inflate(R.layout.layout_empty_holder_tpsl,parent,false))
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.layout_policy_list_item_tpsl,parent,false)
                PolicyListItemHolder(view)
            }
        }
        return viewHolder
    }

    /**
     * Keeps the given list reference and overwrites both error fields, so omitting them clears a
     * previous error.
     */
    fun setPolicyList(
        data: ArrayList<PolicyListItem>,
        exceptionType: Int? = null,
        errorMessage: String? = null
    ) {
        policyList = data
        this.exceptionType = exceptionType
        this.errorMessage = errorMessage
        notifyDataSetChanged()
    }

    fun setRefreshHeader(refreshHeader: IPullRefreshHeader) {
        this.refreshHeader = refreshHeader
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    // No list yet: no rows; otherwise header + items + footer
    override fun getItemCount(): Int = policyList?.let { if (it.size > 0) it.size + 2 else 2 } ?: 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder){
            is PolicyListItemHolder -> {
                // Positions are shifted by one for the header, so position 1 reads list index 0.
                val dataItem = policyList!![position-1]
                holder.bind(dataItem)
                // In "pending" mode the item is stored as the row's tag, which the shared
                // onClickListener casts back to dispatch onItemClick.
                if(from == "pending") {
                    holder.itemView.setTag(dataItem)
                    holder.itemView.setOnClickListener(onClickListener)
                }
                holder.tvCopy.setOnClickListener {
                    // Customer-service items copy policyNo and posNo separated by two spaces;
                    // other items copy prtNo alone.
                    val c = if(dataItem.isCustomerService) "${dataItem.policyNo}  ${dataItem.posNo}" else  dataItem.prtNo
                    onItemClickListener?.onPolicyNumCopy(c)
                }
            }
            is EmptyHolder -> {
                // A plain empty row keeps the layout's default content, because bind runs only
                // when an error code is set.
                exceptionType?.let {
                    holder.bind()
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Example: with three items itemCount is 5, so position 0 is the header, 1 to 3 are data
        // and 4 is the footer. With an empty list, position 1 is the only other row.
        val type = if(policyList?.size == 0) {
            when(position){
                0 -> TYPE_HEADER
                else -> if(exceptionType != null) TYPE_EXCEPTION else TYPE_EMPTY
            }
        }else {
            when(position){
                0 -> TYPE_HEADER
                itemCount - 1 -> TYPE_FOOTER
                else -> TYPE_DATA
            }
        }
        return type
    }

    inner class EmptyHolder(private val view: View) : RecyclerView.ViewHolder(view) {

        val ivEmptyPolicy = view.findViewById(R.id.iv_empty_list_tpsl) as ImageView
        val tvHint = view.findViewById(R.id.tv_empty_list_hint_tpsl) as TextView
        val tvRefresh = view.findViewById(R.id.tv_empty_list_tpsl) as TextView

        /**
         * Codes other than the listed ListException values leave the views as inflated. A supplied
         * errorMessage takes precedence over the default hint string.
         */
        fun bind() {
            when (exceptionType) {
                // An expired token offers re-login, reported through onExit; the other branches
                // offer a reload that calls onRefresh.
                ListException.TOKEN_OVERDUE -> {
                    ivEmptyPolicy.setImageResource(R.drawable.icon_token_overdue_tpsl)
                    tvHint.text = errorMessage ?: view.context.resources.getString(R.string.re_login_tpsl)
                    tvRefresh.showVisibility()
                    tvRefresh.text = "重新登录"
                    tvRefresh.setOnClickListener {
                        onItemClickListener?.onExit()
                    }
                }
                ListException.SERVER_BUSY, ListException.QUERY_ERROR -> {
                    ivEmptyPolicy.setImageResource(R.drawable.icon_query_error_tpsl)
                    tvHint.text = errorMessage ?: view.context.resources.getString(R.string.data_abnormal_list_tpsl)
                    tvRefresh.showVisibility()
                    tvRefresh.text = "重新加载"
                    tvRefresh.setOnClickListener {
                        onItemClickListener?.onRefresh()
                    }
                }
                ListException.OTHER_EXCEPTION -> {
                    ivEmptyPolicy.setImageResource(R.drawable.icon_query_error_tpsl)
                    tvHint.text = errorMessage ?: view.context.resources.getString(R.string.data_abnormal_list_tpsl)
                    tvRefresh.showVisibility()
                    tvRefresh.text = "重新加载"
                    tvRefresh.setOnClickListener {
                        onItemClickListener?.onRefresh()
                    }
                }
            }
        }
    }

    interface OnItemClickListener{
        fun onItemClick(item: PolicyListItem)
        fun onPolicyNumCopy(policyNum: String?)
        fun onRefresh()
        fun onExit()
    }

    /**
     * Relies on onBindViewHolder having set a PolicyListItem tag; otherwise the cast throws.
     */
    private val onClickListener = View.OnClickListener{
        val item = it.tag as PolicyListItem
        onItemClickListener?.onItemClick(item)
    }

    companion object{
        /**
         * 下拉头部
         */
        const val TYPE_HEADER = 0

        /**
         * TYPE_DATA
         */
        const val TYPE_DATA = 1

        /**
         * 上拉加载更多
         */
        const val TYPE_FOOTER = 2

        /**
         * Empty
         */
        const val TYPE_EMPTY = 3

        /**
         * Exception
         */
        const val TYPE_EXCEPTION = 4
    }
}
