/*
 * Holds a QR code's id and content, with Parcel writing and reading generated by @Parcelize.
 */
package com.evletix.life.tpsl_sdk.service.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class QRCode(
        val qrcodeId: String,
        val qrcodeContent: String
) : Parcelable
