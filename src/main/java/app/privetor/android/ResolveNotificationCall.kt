package app.privetor.android

import org.json.JSONObject

// Загружает текущее состояние звонка из уведомления.
internal suspend fun ConnectedViewModel.resolveNotificationCall(
    request: NotificationCallRequest,
): JSONObject = api.request("/v1/calls/${request.id}")
