// Stand-in for the ShippedShield SDK's error (see com.mineno.shippedshield.ShippedShield).
package com.mineno.shippedshield.exception

class ShieldException(message: String) : Exception(message)
