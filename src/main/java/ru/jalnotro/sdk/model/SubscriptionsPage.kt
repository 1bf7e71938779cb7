package ru.jalnotro.sdk.model

/**
 * Страница с подписками.
 *
 * @param results список подписок на текущей странице.
 * @param prevCursor курсор предыдущей страницы.
 * @param nextCursor курсор следующей страницы.
 */
data class SubscriptionsPage(val results: List<MarketSubscription>?,
                             val prevCursor: String?,
                             val nextCursor: String?)
