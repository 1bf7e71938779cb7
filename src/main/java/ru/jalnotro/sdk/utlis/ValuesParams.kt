package ru.jalnotro.sdk.utlis

object ValuesParams {
    /** Максимальная длина ID аккаунта игрока  */
    const val MAX_LENGTH_OBFUSCATION_ACCOUNT_ID: Int = 64

    /** Максимальная длина ID профиля игрока  */
    const val MAX_LENGTH_OBFUSCATION_PROFILE_ID: Int = 64
}
