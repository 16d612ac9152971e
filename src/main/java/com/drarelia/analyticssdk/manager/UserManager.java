package com.drarelia.analyticssdk.manager;

import com.drarelia.analyticssdk.utils.AnalyticsUtils;

/**
 * The user type that events carry: the one set explicitly, otherwise inferred from the uid.
 */
public final class UserManager {

    private static volatile String userType;

    private UserManager() {
    }

    /**
     * The explicit type when set; otherwise "guest" without a uid and "member" with one.
     */
    public static String getUserType() {
        String type = userType;
        if (type != null && !type.isEmpty()) return type;
        return AnalyticsUtils.getUid().isEmpty() ? "guest" : "member";
    }

    /**
     * Null (or empty) goes back to inferring the type from the uid.
     */
    public static void updateUserType(String type) {
        userType = type;
    }

    public static void logoutUser() {
        AnalyticsUtils.setUid("");
        userType = null;
    }
}
