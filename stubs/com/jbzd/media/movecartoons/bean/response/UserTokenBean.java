package com.jbzd.media.movecartoons.bean.response;

/**
 * Stand-in for the sign-in service's token: sign-in is not part of this project, so only a
 * caller's own MyApp.setToken fills it.
 */
public class UserTokenBean {
    public String user_id;

    public UserTokenBean(String userId) {
        this.user_id = userId;
    }
}
