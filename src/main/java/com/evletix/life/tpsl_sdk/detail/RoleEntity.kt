package com.evletix.life.tpsl_sdk.detail

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class RoleEntity(val role: Int, val certiCode: String): Parcelable {
    // Two entities are the same when their certificate codes match.
    override fun equals(other: Any?): Boolean {
        // Role is ignored, so entities that differ only by role compare equal.
        return other is RoleEntity && certiCode == other.certiCode
    }

    /**
     * Hashes certiCode alone to stay consistent with equals.
     */
    override fun hashCode(): Int {
        return certiCode.hashCode()
    }
}
