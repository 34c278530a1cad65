package tv.belsario.tplay.analytics

/**
 * Listener interface for analytics events.
 */
interface BelsarioTPlayAnalyticsListener {
    /**
     * Called when an analytics event occurs.
     *
     * @param event The analytics event that occurred
     */
    fun onEvent(event: BelsarioTPlayAnalyticsEvent)
}
