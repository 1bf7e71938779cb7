package ru.jalnotro.sdk.model

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class TrialPeriodInfo(
    val days: Int,
    val cost: Cost,
) : Parcelable
