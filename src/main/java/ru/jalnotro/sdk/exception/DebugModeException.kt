/*
 * Shared singleton error whose multi-line Russian message has its indentation trimmed once.
 */
package ru.jalnotro.sdk.exception

public object DebugModeException : RuntimeException(
    """
    Функционал возвратов платежей больше не доступен.
    Для отладки платежей используйте режим Тестового пользователя: https://developer.marketbox.example/sdk
    """.trimIndent()
)
