// Stand-in for play-services-wallet (Google Pay / Google Wallet; not served, a payment service, not
// rebuilt here). It answers unpaid: the client is not ready to pay and a payment sheet ends cancelled,
// unless a test's own call sets `PaymentsClient.approvingPayer`; then the sheet answers with that
// payer's shipping address and card, tokenized for the Stripe gateway. A full-wallet request gets no answer.
package com.google.android.gms.wallet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.os.IBinder
import android.os.IInterface
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.internal.ClientSettings
import com.google.android.gms.common.internal.GmsClient
import com.google.android.gms.common.api.Status
import com.google.android.gms.identity.intents.model.UserAddress
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

object WalletConstants {
    const val ENVIRONMENT_PRODUCTION = 1
    const val ENVIRONMENT_TEST = 3
    const val PAYMENT_METHOD_CARD = 1
    const val PAYMENT_METHOD_TOKENIZED_CARD = 2
    const val ERROR_CODE_SPENDING_LIMIT_EXCEEDED = 406
    const val EXTRA_ERROR_CODE = "com.google.android.gms.wallet.EXTRA_ERROR_CODE"
    const val EXTRA_FULL_WALLET = "com.google.android.gms.wallet.EXTRA_FULL_WALLET"
    const val EXTRA_MASKED_WALLET = "com.google.android.gms.wallet.EXTRA_MASKED_WALLET"
}

object Wallet {
    /** Declared as Play services declares its APIs; the client binds the Wallet service, which is not on this host. */
    @JvmField
    val API: Api<WalletOptions> = Api("Wallet.API", object : Api.AbstractClientBuilder<WalletClient, WalletOptions>() {
        override fun buildClient(context: Context, looper: Looper, settings: ClientSettings, options: WalletOptions,
                                 callbacks: GoogleApiClient.ConnectionCallbacks, failed: GoogleApiClient.OnConnectionFailedListener) =
            WalletClient(context, looper, settings, callbacks, failed)
    }, Api.ClientKey())

    class WalletClient(context: Context, looper: Looper, settings: ClientSettings,
                       callbacks: GoogleApiClient.ConnectionCallbacks, failed: GoogleApiClient.OnConnectionFailedListener) :
        GmsClient<IInterface>(context, looper, 4, settings, callbacks, failed) {
        override fun getServiceDescriptor() = "com.google.android.gms.wallet.internal.IOwService"
        override fun getStartServiceAction() = "com.google.android.gms.wallet.service.BIND"
        override fun createServiceInterface(binder: IBinder): IInterface? = null
    }

    class WalletOptions private constructor(val environment: Int) : Api.ApiOptions.HasOptions {
        class Builder {
            private var environment = WalletConstants.ENVIRONMENT_PRODUCTION
            fun setEnvironment(environment: Int) = apply { this.environment = environment }
            fun build() = WalletOptions(environment)
        }
    }

    /**
     * The options, and with them the test or production environment, are ignored; the library's
     * client works in the environment they name.
     */
    @JvmStatic
    fun getPaymentsClient(context: Context, options: WalletOptions) = PaymentsClient()

    /**
     * Since loadFullWallet does nothing, no onActivityResult follows; the library's call answers
     * the activity with EXTRA_FULL_WALLET, or EXTRA_ERROR_CODE on failure.
     */
    object Payments {
        /** No Google Wallet answers here: the request gets no full wallet. */
        @JvmStatic
        fun loadFullWallet(client: GoogleApiClient?, request: FullWalletRequest, requestCode: Int) {
        }
    }
}

/** The Google account that approves a payment sheet: its card (with billing address) and its shipping address. */
class GooglePayer(val card: com.stripe.android.model.Card, val shippingAddress: UserAddress)

class PaymentsClient internal constructor() {
    /**
     * The request is not read: this is true whenever a payer is set, where the library asks Play
     * services whether the user can pay with the allowed methods.
     */
    fun isReadyToPay(request: IsReadyToPayRequest): Task<Boolean> = Tasks.forResult(approvingPayer != null)

    /** The payment data of API version 2 for the request, with the card tokenized as a Stripe token. */
    fun loadPaymentData(request: PaymentDataRequest): Task<PaymentData> {
        val payer = approvingPayer ?: return Tasks.forCanceled()
        val card = payer.card
        val token = com.stripe.android.model.Token.forCard(card).toJson()
        val address = payer.shippingAddress
        // The shipping address is always added, and the card's brand and last digits sit only in
        // description; Google Pay adds shippingAddress only when the request sets
        // shippingAddressRequired, and gives cardNetwork and cardDetails in paymentMethodData's
        // info.
        val data = JSONObject().put("apiVersion", JSONObject(request.toJson()).getInt("apiVersion"))
            .put("paymentMethodData", JSONObject().put("type", "CARD").put("description", "${card.brand} ${card.last4}")
                .put("tokenizationData", JSONObject().put("type", "PAYMENT_GATEWAY").put("token", token.toString())))
            .put("shippingAddress", JSONObject().put("name", address.name).put("address1", address.address1).put("address2", "")
                .put("locality", address.locality).put("administrativeArea", address.administrativeArea).put("postalCode", address.postalCode)
                .put("countryCode", address.countryCode).put("phoneNumber", address.phoneNumber))
        return Tasks.forResult(PaymentData.fromJson(data.toString()))
    }

    companion object {
        /** Set only by a test's own call. */
        @JvmStatic
        var approvingPayer: GooglePayer? = null
    }
}

class IsReadyToPayRequest private constructor(val allowedPaymentMethods: List<Int>) {
    class Builder {
        private val methods = mutableListOf<Int>()
        fun addAllowedPaymentMethod(method: Int) = apply { methods.add(method) }
        fun build() = IsReadyToPayRequest(methods)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class PaymentDataRequest private constructor(private val json: String) {
    fun toJson() = json

    companion object {
        @JvmStatic
        fun fromJson(json: String) = PaymentDataRequest(json)
    }
}

class PaymentData private constructor(private val json: String) {
    fun toJson() = json

    companion object {
        const val EXTRA = "com.google.android.gms.wallet.PaymentData"

        @JvmStatic
        fun fromJson(json: String) = PaymentData(json)

        @JvmStatic
        fun getFromIntent(data: Intent?): PaymentData? = data?.getStringExtra(EXTRA)?.let(::PaymentData)
    }
}

object AutoResolveHelper {
    const val RESULT_ERROR = 1

    /** Delivers the task's outcome to the activity's onActivityResult, as the Play services sheet would. */
    @JvmStatic
    fun resolveTask(task: Task<PaymentData>, activity: Activity, requestCode: Int) {
        task.addOnCompleteListener { done ->
            when {
                done.isSuccessful -> deliver(activity, requestCode, Activity.RESULT_OK,
                    Intent().putExtra(PaymentData.EXTRA, done.result!!.toJson()))
                done.isCanceled -> deliver(activity, requestCode, Activity.RESULT_CANCELED, null)
                else -> deliver(activity, requestCode, RESULT_ERROR, Intent())
            }
        }
    }

    /**
     * Always null, even after RESULT_ERROR; the library returns the Status it put in the result
     * intent.
     */
    @JvmStatic
    fun getStatusFromIntent(data: Intent?): Status? = null

    internal fun deliver(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        Handler(Looper.getMainLooper()).post {
            val method = Activity::class.java.getDeclaredMethod("onActivityResult",
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Intent::class.java)
            method.isAccessible = true
            method.invoke(activity, requestCode, resultCode, data)
        }
    }
}

class PaymentMethodToken(val token: String)

class MaskedWallet(
    val googleTransactionId: String?, val buyerBillingAddress: UserAddress?, val buyerShippingAddress: UserAddress?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(googleTransactionId)
        dest.writeParcelable(buyerBillingAddress, flags)
        dest.writeParcelable(buyerShippingAddress, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MaskedWallet> {
            override fun createFromParcel(p: Parcel) = MaskedWallet(p.readString(),
                p.readParcelable(UserAddress::class.java.classLoader), p.readParcelable(UserAddress::class.java.classLoader))

            override fun newArray(size: Int) = arrayOfNulls<MaskedWallet>(size)
        }
    }
}

class FullWallet(
    val paymentMethodToken: PaymentMethodToken, val buyerBillingAddress: UserAddress?,
    val buyerShippingAddress: UserAddress?, val paymentDescriptions: Array<String>
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(paymentMethodToken.token)
        dest.writeParcelable(buyerBillingAddress, flags)
        dest.writeParcelable(buyerShippingAddress, flags)
        dest.writeStringArray(paymentDescriptions)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FullWallet> {
            override fun createFromParcel(p: Parcel) = FullWallet(PaymentMethodToken(p.readString()!!),
                p.readParcelable(UserAddress::class.java.classLoader), p.readParcelable(UserAddress::class.java.classLoader),
                p.createStringArray()!!)

            override fun newArray(size: Int) = arrayOfNulls<FullWallet>(size)
        }
    }
}

class LineItem private constructor(val description: String?, val totalPrice: String?, val role: Int) {
    object Role {
        const val REGULAR = 0
        const val TAX = 1
        const val SHIPPING = 2
    }

    class Builder {
        private var description: String? = null
        private var totalPrice: String? = null
        private var role = Role.REGULAR
        /**
         * Currency, quantity and unit price are dropped here; the library's LineItem keeps them
         * for its getters.
         */
        fun setCurrencyCode(code: String) = this
        fun setDescription(description: String?) = apply { this.description = description }
        fun setQuantity(quantity: String) = this
        fun setUnitPrice(price: String?) = this
        fun setTotalPrice(price: String?) = apply { totalPrice = price }
        fun setRole(role: Int) = apply { this.role = role }
        fun build() = LineItem(description, totalPrice, role)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class Cart private constructor(val lineItems: List<LineItem>, val totalPrice: String?) {
    class Builder {
        private val items = mutableListOf<LineItem>()
        private var total: String? = null
        fun addLineItem(item: LineItem) = apply { items.add(item) }
        /**
         * The currency code is dropped; the library's Cart keeps it.
         */
        fun setCurrencyCode(code: String) = this
        fun setTotalPrice(price: String?) = apply { total = price }
        fun build() = Cart(items, total)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class FullWalletRequest private constructor(val googleTransactionId: String?, val cart: Cart?) {
    class Builder {
        private var id: String? = null
        private var cart: Cart? = null
        fun setGoogleTransactionId(id: String?) = apply { this.id = id }
        fun setCart(cart: Cart) = apply { this.cart = cart }
        fun build() = FullWalletRequest(id, cart)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
