package app.asdk

/**
 * Fetch mode: retry, normal, or status correction.
 */
enum class FetchMode {
    Retry,      // 重试模式
    Normal,     // 正常模式
    StatusCorrect  // 状态修正模式
}
