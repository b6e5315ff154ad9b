// Stand-in for the ShippedShield SDK's fee quote (see com.mineno.shippedshield.ShippedShield).
package com.mineno.shippedshield.model

import java.math.BigDecimal

class ShieldOffer(val shieldFee: BigDecimal)
