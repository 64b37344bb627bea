package jetbrains.youtrack.notifications.main

/** Thrown while rendering a notification once its size or render-time limit is passed. */
class TemplateRenderTimedOutException(message: String) : RuntimeException(message)
