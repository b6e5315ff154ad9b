// Stand-in for play-services-wallet's wallet fragment (not served, not rebuilt here): an empty
// fragment where Google Wallet would show the masked wallet's details.
package com.google.android.gms.wallet.fragment

import androidx.fragment.app.Fragment
import com.google.android.gms.wallet.MaskedWallet

/**
 * In this stub the style's setters and the builder's setFragmentStyle and setTheme drop their
 * values, and newInstance ignores its options, whereas Play services keeps them and builds the
 * fragment from the options.
 */
class WalletFragmentStyle {
    fun setMaskedWalletDetailsLogoImageType(type: Int) = this
    fun setMaskedWalletDetailsTextAppearance(resId: Int) = this
    fun setMaskedWalletDetailsBackgroundColor(color: Int) = this
    fun setMaskedWalletDetailsHeaderTextAppearance(resId: Int) = this
}

class WalletFragmentOptions private constructor(val environment: Int, val mode: Int) {
    class Builder {
        private var environment = 0
        private var mode = 0
        fun setEnvironment(environment: Int) = apply { this.environment = environment }
        fun setFragmentStyle(style: WalletFragmentStyle) = this
        fun setTheme(theme: Int) = this
        fun setMode(mode: Int) = apply { this.mode = mode }
        fun build() = WalletFragmentOptions(environment, mode)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class WalletFragmentInitParams private constructor(val maskedWallet: MaskedWallet?, val requestCode: Int, val accountName: String?) {
    class Builder {
        private var wallet: MaskedWallet? = null
        private var code = 0
        private var account: String? = null
        fun setMaskedWallet(wallet: MaskedWallet?) = apply { this.wallet = wallet }
        fun setMaskedWalletRequestCode(code: Int) = apply { this.code = code }
        fun setAccountName(account: String?) = apply { this.account = account }
        fun build() = WalletFragmentInitParams(wallet, code, account)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class SupportWalletFragment : Fragment() {
    var initParams: WalletFragmentInitParams? = null
        private set

    fun initialize(params: WalletFragmentInitParams) {
        initParams = params
    }

    companion object {
        @JvmStatic
        fun newInstance(options: WalletFragmentOptions) = SupportWalletFragment()
    }
}
