/*
 * Gson target shared by getFollowing and getFollowers; a list missing from the reply stays null.
 */
package com.elnovik.features.follow;

import com.elnovik.model.LoginIdentity;

import java.util.List;

public class GetFollowingFollowersResponse {
    public List<LoginIdentity> following;
    public List<LoginIdentity> followers;
}
