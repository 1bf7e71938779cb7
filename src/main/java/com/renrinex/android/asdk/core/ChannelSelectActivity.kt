/*
 * Shows a full-window dialog where the user picks a payment channel for one product. onCreate
 * decodes the product and the channel list from JSON intent extras and fills the grid adapter.
 * updateLayout then sizes the root view for the current orientation, fills the product header and
 * binds the buttons. The choice goes back through the companion's onSelectResult callback: -1 on
 * close, the adapter's selected index on pay now, or 0 when the extras can't be shown. When the
 * companion's finished flag is set, onCreate closes the activity at once.
 */
package com.renrinex.android.asdk.core

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.renrinex.android.asdk.core.log.LoggerFactory
import com.renrinex.android.asdk.core.net.entity.PayChannelInfo
import com.renrinex.android.asdk.core.net.entity.Product
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import app.asdk.ActivityLifecycleRegistry
import app.asdk.ImageLoader
import app.asdk.JsonMapUtil

class ChannelSelectActivity : Activity() {

    companion object {

        /**
         * Receives -1 from close, the selected row from pay now, or 0 when the data is unusable;
         * the activity does not finish itself after the close or pay-now calls.
         */
        var onSelectResult: ((Int) -> Unit)? = null
        /**
         * Set in onCreate after the finished check; onDestroy clears it only while it still points
         * to the dying activity, so an older instance can't wipe a newer one.
         */
        var instance: ChannelSelectActivity? = null
        val logger = LoggerFactory.getLogger("ChannelSelectActivityLog")
        var finished = false

        @JvmStatic
        fun onCloseClicked(view: View) {
            logger.debug("click close channel dialog.")
            onSelectResult?.invoke(-1)
        }

        @JvmStatic
        fun onPayNowClicked(activity: ChannelSelectActivity, view: View) {
            val adapter = activity.recyclerView.adapter
            // Falls back to row 0 when no adapter is set or it is some other adapter type.
            val selectedIndex = (adapter as? ChannelSelectAdapter)?.selectedIndex ?: 0
            logger.debug("点击pay now, 选中的位置是: $selectedIndex")
            onSelectResult?.invoke(selectedIndex)
        }
    }

    private val rootView: View by lazy { findViewById(R.id.channel_select_root) }
    private val closeButton: View by lazy { findViewById(R.id.channel_select_close) }
    private val productIcon: ImageView by lazy { findViewById(R.id.channel_select_product_icon) }
    private val productName: TextView by lazy { findViewById(R.id.channel_select_product_name) }
    private val productPrice: TextView by lazy { findViewById(R.id.channel_select_product_price) }
    private val recyclerView: RecyclerView by lazy { findViewById(R.id.channel_select_product_recycler_view) }
    private val payNowButton: TextView by lazy { findViewById(R.id.channel_select_play) }

    /**
     * Owned by this activity and handed to the adapter by reference; cleared before refilling.
     */
    private val payChannels: ArrayList<PayChannelInfo> = ArrayList()

    private var product: Product? = null
    /**
     * Recomputed by updateOrientation on every layout pass; a square display counts as portrait.
     */
    private var isLandscape = true

    private fun bindClickListeners() {
        closeButton.setOnClickListener { onCloseClicked(it) }
        payNowButton.setOnClickListener { onPayNowClicked(this, it) }
    }

    /**
     * super is not called, so Back only logs and the dialog stays open; leaving goes through the
     * close button and the callback.
     */
    override fun onBackPressed() {
        logger.debug("onBackPressed")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        logger.debug("onConfigurationChanged")
        // Re-applies margins, grid span count and header text for the new display size.
        updateLayout()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.debug("onCreate")

        // A start that arrives after the flow was marked finished closes at once, without setting
        // instance or calling the callback.
        if (finished) {
            finish()
            return
        }
        instance = this
        setContentView(R.layout.channel_select_portrait_activity)

        updateOrientation()

        val productStr = intent.getStringExtra("key_product") ?: ""
        val payChannelInfosStr = intent.getStringExtra("key_channels") ?: ""

        logger.debug("productStr: $productStr, payChannelInfosStr: $payChannelInfosStr")

        // Missing extras become "" and fail to decode; runCatching turns any decode error into
        // null, so bad JSON takes the fallback branch instead of crashing.
        product = runCatching { JsonMapUtil.json.decodeFromString(Product.serializer().nullable, productStr) }.getOrNull()
        val payChannelInfos = runCatching { JsonMapUtil.json.decodeFromString(
            ListSerializer(PayChannelInfo.serializer()),
            payChannelInfosStr
        ) }.getOrNull()

        logger.debug("product: ${product?.id}, payChannelInfos: ${payChannelInfos?.size}")

        // isNullOrEmpty already covers the null case; either a missing product or no channels
        // counts as unusable data.
        val activityDataNull = product == null ||
                payChannelInfos == null ||
                payChannelInfos.isNullOrEmpty()
        if (activityDataNull) {
            logger.info("select activity data is error, ${product == null}, ${payChannelInfos == null || payChannelInfos.isNullOrEmpty()}")
            // The purchase goes on with the first channel; there is nothing to show.
            onSelectResult?.invoke(0)
            finish()
            return
        } else {
            payChannels.clear()
            payChannels.addAll(payChannelInfos)
            recyclerView.adapter = ChannelSelectAdapter(payChannels)
        }

        updateLayout()

        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        ActivityLifecycleRegistry.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        logger.debug("onDestroy")
        if (instance === this) instance = null
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        logger.debug("onNewIntent")
    }

    override fun onPause() {
        super.onPause()
        logger.debug("onPause")
    }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume")
    }

    private fun updateLayout() {
        updateOrientation()

        if (isLandscape) {
            val layoutParams = rootView.layoutParams as FrameLayout.LayoutParams
            // dp to px with rounding; at density 2.0, 100dp gives (200 + 0.5).toInt() = 200 px and
            // 26dp gives 52 px, so a 2400x1080 display yields a 2000x976 root.
            val sideMargin = (100 * resources.displayMetrics.density + 0.5f).toInt()
            val topBottomMargin = (26 * resources.displayMetrics.density + 0.5f).toInt()
            layoutParams.height = windowManager.defaultDisplay.height - topBottomMargin - topBottomMargin
            layoutParams.width = windowManager.defaultDisplay.width - sideMargin - sideMargin
            layoutParams.setMargins(sideMargin, topBottomMargin, sideMargin, topBottomMargin)
            rootView.layoutParams = layoutParams
        } else {
            val layoutParams = rootView.layoutParams as FrameLayout.LayoutParams
            // In portrait the root spans the full width and half the display height, with no
            // margins.
            layoutParams.height = windowManager.defaultDisplay.height / 2
            layoutParams.width = windowManager.defaultDisplay.width
            layoutParams.setMargins(0, 0, 0, 0)
            rootView.layoutParams = layoutParams
        }

        // Two columns in landscape, one in portrait; a new layout manager is set on every call.
        recyclerView.layoutManager = GridLayoutManager(this, if (isLandscape) 2 else 1)

        // product is non-null here because onCreate returns before the first updateLayout when it
        // is null.
        logger.info("ProductInfo: ${product!!.name}, ${product!!.symbol}, ${product!!.price}, logo:${product!!.logo}")
        ImageLoader.load(
            this,
            product!!.logo,
            productIcon,
            RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.default_placeholder).error(R.drawable.default_placeholder)
        )

        productName.text = product!!.name
        // The symbol is joined to the price with no space, e.g. "$" and "4.99" give "$4.99".
        productPrice.text = product!!.symbol + product!!.price

        // setOnClickListener replaces the previous listener, so repeated layout passes don't stack
        // handlers.
        bindClickListeners()
    }

    private fun updateOrientation() {
        val display = windowManager.defaultDisplay
        val width = display.width
        val height = display.height
        logger.debug("width: $width, height: $height")
        isLandscape = width > height
    }
}
