/*
 * Bundles a docsignId, a QRCode, a signer list and a trailReplayUrl into one data class, with
 * equality and copy generated from all four.
 */
package com.evletix.life.tpsl_sdk.service.model

data class QRCodeResponse(val docsignId: String,
                          val qrcode: QRCode,
                          val signers: ArrayList<SignerResponse>,
                          val trailReplayUrl: String)
