/*
 * Screen that lets the user pick a bank from a server-provided list and returns the choice to its
 * caller as an activity result. onCreate builds the list widget, then asks the presenter to load
 * banks, and the presenter reports back through onGetBankSucc or onGetBankFail. Tapping a row
 * returns the bank code and name with RESULT_OK and closes the screen.
 */
package com.evletix.life.tpsl_sdk.bank.select

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evletix.life.tpsl_sdk.R
import com.evletix.life.tpsl_sdk.bank.select.adapter.BankAdapter
import com.evletix.life.tpsl_sdk.bank.select.contract.BankSelectPresenter
import com.evletix.life.tpsl_sdk.bank.select.contract.IBankSelectPresenter
import com.evletix.life.tpsl_sdk.bank.select.contract.IBankSelectView
import com.evletix.life.tpsl_sdk.bank.service.model.BankItem
import com.evletix.life.tpsl_sdk.base.BaseMVPActivity

class BankSelectActivity : BaseMVPActivity<IBankSelectView, IBankSelectPresenter>(),
        IBankSelectView {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_select_tpsl)
        initWidget()
        // Must come after initWidget: onGetBankSucc feeds the adapter through a safe call, so a
        // list delivered before the adapter exists would be silently dropped.
        presenter.getBankList()
    }

    override fun createPresenter(): IBankSelectPresenter {
        return BankSelectPresenter(this)
    }

    override fun onGetBankSucc(banks: java.util.ArrayList<BankItem>) {
        adapter?.setBankList(banks)
    }

    override fun onGetBankFail(msg: String) {
        showMessage(msg)
    }

    /**
     * Null until initWidget runs; initWidget and onGetBankSucc both use it.
     */
    private var adapter: BankAdapter? = null
    private fun initWidget() {
        initToolbar()

        adapter = BankAdapter(this)
        adapter?.setItemClickListener(object : BankAdapter.OnItemClickListener {
            override fun onItemClick(item: BankItem) {
                // Callers read the choice from the extras "bank_code" and "bank_name".
                val data = Intent()
                data.putExtra("bank_code", item.bankCode)
                data.putExtra("bank_name", item.bankName)
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        })
        val recyclerView = findViewById<RecyclerView>(R.id.rv_tpsl)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
    }


    private fun initToolbar() {
        findViewById<ImageView>(R.id.iv_back_tpsl).setOnClickListener {
            onBackPressed()
        }
        findViewById<ImageView>(R.id.iv_center_tpsl).visibility = View.GONE

        val title = findViewById<TextView>(R.id.tv_title_tpsl)
        title.visibility = View.VISIBLE
        // Only the back button and title are shown; the center and right toolbar icons are hidden.
        title.text = "选择银行"

        findViewById<ImageView>(R.id.iv_right_tpsl).visibility = View.GONE
    }
}
