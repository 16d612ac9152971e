/*
 * Registration analytics event; userId and account are passed to AbstractEvent under
 * USER_REGISTER.
 */
package app.engagement

import com.drarelia.analyticssdk.entity.AbstractEvent
import com.drarelia.analyticssdk.enums.EventType
import org.json.JSONException
import org.json.JSONObject

/**
 * 用户注册事件
 */
class UserRegisterEvent(
    val userId: String,
    val account: String,
) : AbstractEvent(EventType.USER_REGISTER.event, listOf(userId, account)) {

    /**
     * The same two values form the payload under keys user_id and account.
     */
    @Throws(JSONException::class)
    override fun buildPayload(): JSONObject = JSONObject()
        .put("user_id", userId)
        .put("account", account)
}
