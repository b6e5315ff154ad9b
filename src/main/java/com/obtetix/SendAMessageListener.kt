/*
 * Receives the subject and body that a message form submits.
 */
package com.obtetix

interface SendAMessageListener {
    fun submitMessage(subject: String, message: String)
}
