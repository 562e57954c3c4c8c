/*
 * Fills one recycled policy-detail row in a RecyclerView, in one of two layouts chosen by the
 * item's isCustomerService flag. Each bind path clears the dynamic containers before refilling
 * them, because a recycled holder still carries the children left by its previous item. The
 * customer-service path also fills and shows an extra section with the policy number, products and
 * underwriting date. The new-policy path empties and hides that section. Both paths list products
 * with duplicate "type-name" pairs removed and add one InsuredView per insured, wiring the
 * optional listener as each view's callback.
 */
package com.evletix.life.tpsl_sdk.detail.adapter

import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.detail.ui.InsuredView
import com.evletix.life.tpsl_sdk.detail.ui.PolicyDetailSingleItemView
import com.evletix.life.tpsl_sdk.extensions.WRAP_CONTENT
import com.evletix.life.tpsl_sdk.extensions.addItemView
import com.evletix.life.tpsl_sdk.extensions.showVisibility
import com.evletix.life.tpsl_sdk.service.model.Insured
import com.evletix.life.tpsl_sdk.service.model.PolicyDetailItem
import com.evletix.life.tpsl_sdk.utils.DisplayUtils
import com.evletix.life.tpsl_sdk.utils.StringUtils

/**
 * The child views are looked up once, when the holder is built, and are reused on every bind.
 */
class PolicyDetailItemHolder(private val view: View) : RecyclerView.ViewHolder(view) {

    val tvPolicyNum = view.findViewById<TextView>(R.id.tv_policy_num_tpsl)
    val llProductName = view.findViewById<LinearLayout>(R.id.ll_product_name_tpsl)
    val rlPolicyDate = view.findViewById<PolicyDetailSingleItemView>(R.id.rl_policy_date_tpsl)
    val llInsured = view.findViewById<LinearLayout>(R.id.ll_insured_tpsl)
    val llIdPic = view.findViewById<LinearLayout>(R.id.ll_idPic_tpsl)
    val rlTakePic = view.findViewById<RelativeLayout>(R.id.rl_take_pic_tpsl)
    val tvSerialNum = view.findViewById<TextView>(R.id.tv_serial_num_tpsl)
    val ivRemovePolicy = view.findViewById<ImageView>(R.id.iv_remove_policy_tpsl)
    val llCustomerService = view.findViewById<LinearLayout>(R.id.ll_customer_service_tpsl)
    val tvPolicyCategory = view.findViewById<TextView>(R.id.tv_policy_category_tpsl)
    val tvProductName = view.findViewById<TextView>(R.id.tv_product_name_tpsl)

    /**
     * Both branches write the category label, number, product title, product list, insured list
     * and date row. No value from the previous layout is left showing after a recycle.
     */
    fun bind(item: PolicyDetailItem, listener: ((Insured) -> Unit)? = null) {
        if (item.isCustomerService) {
            bindCustomerService(item, listener)
        } else {
            bindNewPolicy(item, listener)
        }
    }

    private fun bindCustomerService(item: PolicyDetailItem, listener: ((Insured) -> Unit)? = null) {
        llCustomerService.showVisibility()
        // Clearing before adding stops the children from piling up each time the holder is
        // rebound.
        llCustomerService.removeAllViews()
        val policyNoView = PolicyDetailSingleItemView(llCustomerService.context)
        policyNoView.setProperty("保单号", StringUtils.addSpace(item.content.policyNo, 4), 20f, Color.parseColor("#1FC3F9"))
        llCustomerService.addItemView(policyNoView)
        llCustomerService.addView(
            generateTextView("保单产品", textColor = llCustomerService.resources.getColor(R.color.footer_text_color_tpsl)),
            WRAP_CONTENT
        )

        // Products are split by isNewRiskY. Products without the flag go into this section and
        // flagged ones go into llProductName below. Deduplication is by the combined string, so
        // two entries "A-X" and "A-X" give one row, while "A-X" and "B-X" give two.
        val productSet = HashSet<String>()
        for (product in item.content.products.filter { !it.isNewRiskY() }) {
            val productName = "${product.type}-${product.name}"
            if (!productSet.contains(productName)) {
                productSet.add(productName)
                llCustomerService.addView(generateTextView(productName), WRAP_CONTENT)
            }
        }

        val aptDateView = PolicyDetailSingleItemView(llCustomerService.context)
        aptDateView.setProperty("承保日期", StringUtils.split4First(item.content.aptDateTime))
        llCustomerService.addItemView(aptDateView)
        tvPolicyCategory.text = "保全申请号"
        // The header number shows posNo here, while bindNewPolicy shows prtNo in the same view.
        tvPolicyNum.text = StringUtils.addSpace(item.content.posNo, 4)
        tvProductName.text = "保全产品"

        llProductName.removeAllViews()
        val productSet1 = HashSet<String>()
        for (product in item.content.products.filter { it.isNewRiskY() }) {
            val productName = "${product.type}-${product.name}"
            if (!productSet1.contains(productName)) {
                productSet1.add(productName)
                llProductName.addView(generateTextView(productName), WRAP_CONTENT)
            }
        }

        llInsured.removeAllViews()
        // When item.map is null, no insured views are added and llInsured stays empty after the
        // clear above.
        val insuredSet: Set<Insured>? = item.map?.keys
        insuredSet?.forEach { insured ->
            val insuredView = InsuredView(itemView.context)
            // The looked-up value is passed through as is, which may be null, rather than skipped.
            item.map?.get(insured).let {
                if (listener == null) {
                    insuredView.setInsured(insured, it)
                } else {
                    // With a listener, InsuredView gets a callback that reports this specific
                    // insured. Without one, no callback is set.
                    insuredView.setInsured(insured, it) {
                        listener.invoke(insured)
                    }
                }
            }
            // indexOf walks the key set in iteration order, so only the first key has index 0. For
            // three insured the top margins are 0, 10dp and 10dp.
            val index = insuredSet.indexOf(insured)
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            if (index != 0) {
                params.topMargin = DisplayUtils.dip2px(itemView.context, 10f)
            }
            llInsured.addView(insuredView, params)
        }

        // The shared date row is relabelled and given posDateTime, while bindNewPolicy uses
        // policyDateTime in the same row.
        rlPolicyDate.setProperty("申请日期", StringUtils.split4First(item.content.posDateTime))
    }

    /**
     * This path shows no customer-service section, and flagged products are left out of the
     * product list.
     */
    private fun bindNewPolicy(item: PolicyDetailItem, listener: ((Insured) -> Unit)? = null) {
        // The section is emptied as well as hidden, so stale children from a customer-service bind
        // do not reappear if the view is later shown.
        llCustomerService.removeAllViews()
        llCustomerService.showVisibility(false)
        tvPolicyCategory.text = "投保单号"
        tvPolicyNum.text = StringUtils.addSpace(item.content.prtNo, 4)
        tvProductName.text = "产品名称"

        llProductName.removeAllViews()
        val productSet = HashSet<String>()
        for (product in item.content.products.filter { !it.isNewRiskY() }) {
            val productName = "${product.type}-${product.name}"
            if (!productSet.contains(productName)) {
                productSet.add(productName)
                llProductName.addView(generateTextView(productName), WRAP_CONTENT)
            }
        }

        llInsured.removeAllViews()
        val insuredSet: Set<Insured>? = item.map?.keys
        insuredSet?.forEach { insured ->
            val insuredView = InsuredView(itemView.context)
            item.map?.get(insured).let {
                if (listener == null) {
                    insuredView.setInsured(insured, it)
                } else {
                    insuredView.setInsured(insured, it) {
                        listener.invoke(insured)
                    }
                }
            }
            val index = insuredSet.indexOf(insured)
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            if (index != 0) {
                params.topMargin = DisplayUtils.dip2px(itemView.context, 10f)
            }
            llInsured.addView(insuredView, params)
        }

        rlPolicyDate.setProperty("投保日期", StringUtils.split4First(item.content.policyDateTime))
    }

    /**
     * Builds one product or heading row: a single line ellipsized at the end, 14sp text, 10dp top
     * padding and bottom gravity, with a black text colour unless a colour is passed in.
     */
    private fun generateTextView(message: String, @ColorInt textColor: Int = Color.parseColor("#000000")): TextView {
        return TextView(itemView.context).also {
            it.setPadding(0, DisplayUtils.dip2px(itemView.context, 10f), 0, 0)
            it.gravity = Gravity.BOTTOM
            it.setLines(1)
            it.ellipsize = TextUtils.TruncateAt.END
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            it.setTextColor(textColor)
            it.text = message
        }
    }
}
